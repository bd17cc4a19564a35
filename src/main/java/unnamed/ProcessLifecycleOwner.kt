package unnamed

import android.os.Handler

/**
 * Lifecycle owner for the whole application process.
 */
object ProcessLifecycleOwner : LifecycleOwner {
    var startedCount = 0
    var resumedCount = 0
    var handler: Handler? = null
    var pendingResume = true
    var pendingPause = true

    override val lifecycle = LifecycleRegistry(this)
    val delayedPauseTask = IndexedRunnable(this, 8)
    val initializationListener = InitializationListener(this)

    fun onActivityResumed() {
        resumedCount++
        if (resumedCount == 1) {
            // Only the first resumed activity counts. The very first resume sends ON_RESUME; later
            // first resumes cancel a pending delayed pause instead.
            if (pendingResume) {
                lifecycle.handleLifecycleEvent(LifecycleEvent.ON_RESUME)
                pendingResume = false
                return
            }
            // handler must be set by now; a null handler throws here.
            handler!!.removeCallbacks(delayedPauseTask)
        }
    }
}
