/*
 * Map a lifecycle state to the event that moves it one step down or up, or null at either end; for
 * example, STARTED goes down with ON_STOP and up with ON_RESUME.
 */
package unnamed

import androidx.lifecycle.Lifecycle

fun getDownEvent(state: Lifecycle.State): Lifecycle.Event? = when (state) {
    Lifecycle.State.RESUMED -> Lifecycle.Event.ON_PAUSE
    Lifecycle.State.STARTED -> Lifecycle.Event.ON_STOP
    Lifecycle.State.CREATED -> Lifecycle.Event.ON_DESTROY
    else -> null
}

fun getUpEvent(state: Lifecycle.State): Lifecycle.Event? = when (state) {
    Lifecycle.State.INITIALIZED -> Lifecycle.Event.ON_CREATE
    Lifecycle.State.CREATED -> Lifecycle.Event.ON_START
    Lifecycle.State.STARTED -> Lifecycle.Event.ON_RESUME
    else -> null
}
