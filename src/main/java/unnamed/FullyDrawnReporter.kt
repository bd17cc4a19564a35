/*
 * Under a lock, runPendingCallbacks marks the report done, runs each queued callback while still
 * holding the lock, then clears the queue.
 */
package unnamed

import java.util.concurrent.Executor

class FullyDrawnReporter(private val executor: Executor, private val reportFullyDrawn: () -> Unit) {
    private val lock = Any()
    private var reported = false
    private val callbacks = ArrayList<() -> Unit>()
    fun runPendingCallbacks() {
        synchronized(lock) {
            reported = true
            callbacks.forEach { it() }
            callbacks.clear()
        }
    }
}
