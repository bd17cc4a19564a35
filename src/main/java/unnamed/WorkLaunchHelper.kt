/*
 * Forwards start and stop requests to a WorkLauncher as static methods, so Java callers can reach
 * them without the object instance.
 */
package unnamed

import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher

object WorkLaunchHelper {
    @JvmStatic
    fun startWork(launcher: WorkLauncher, startStopToken: StartStopToken) {
        // Starts the work with null runtime extras.
        launcher.startWork(startStopToken, null)
    }
    @JvmStatic
    fun stopWork(launcher: WorkLauncher, startStopToken: StartStopToken) {
        // Without an explicit reason, stops with STOP_REASON_UNKNOWN.
        launcher.stopWork(startStopToken, WorkInfo.STOP_REASON_UNKNOWN)
    }
    @JvmStatic
    fun stopWorkWithReason(launcher: WorkLauncher, startStopToken: StartStopToken, reason: Int) {
        // The caller's reason is passed through unchanged.
        launcher.stopWork(startStopToken, reason)
    }
}
