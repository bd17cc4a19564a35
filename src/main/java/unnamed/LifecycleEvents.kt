package unnamed

import androidx.lifecycle.Lifecycle.Event as LifecycleEvent

/**
 * Returns the event that leaves the given state going down; DESTROYED and INITIALIZED have none,
 * so null.
 */
fun getDownEvent(state: LifecycleState): LifecycleEvent? = when (state) {
    LifecycleState.RESUMED -> LifecycleEvent.ON_PAUSE
    LifecycleState.STARTED -> LifecycleEvent.ON_STOP
    LifecycleState.CREATED -> LifecycleEvent.ON_DESTROY
    else -> null
}

/**
 * Returns the event that reaches the next higher state; RESUMED and DESTROYED have none, so null.
 */
fun getUpEvent(state: LifecycleState): LifecycleEvent? = when (state) {
    LifecycleState.INITIALIZED -> LifecycleEvent.ON_CREATE
    LifecycleState.CREATED -> LifecycleEvent.ON_START
    LifecycleState.STARTED -> LifecycleEvent.ON_RESUME
    else -> null
}
