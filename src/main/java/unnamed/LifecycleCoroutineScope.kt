/*
 * Ties a coroutine context to a lifecycle. The context is cancelled at construction if the
 * lifecycle is already destroyed, or later when a state change finds it destroyed.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Coroutine scope bound to a lifecycle; its context is cancelled once the lifecycle is destroyed.
 */
class LifecycleCoroutineScope(
    val lifecycle: Lifecycle,
    override val coroutineContext: CoroutineContext
) : LifecycleEventObserver, CoroutineScope {
    init {
        // The cast requires the lifecycle to be a LifecycleRegistry; any other Lifecycle throws
        // ClassCastException here.
        if ((lifecycle as LifecycleRegistry).currentState == Lifecycle.State.DESTROYED) {
            coroutineContext.cancel()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest Lifecycle.State, so this holds only once destroyed. The observer
        // is detached before cancelling, so no further events reach it.
        if ((lifecycle as LifecycleRegistry).currentState <= Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}
