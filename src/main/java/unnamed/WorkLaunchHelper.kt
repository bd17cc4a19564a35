package unnamed

import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher

object WorkLaunchHelper {
    @JvmStatic
    fun startWork(launcher: WorkLauncher, startStopToken: StartStopToken) {
        launcher.startWork(startStopToken, null)
    }
    @JvmStatic
    fun stopWork(launcher: WorkLauncher, startStopToken: StartStopToken) {
        // Without an explicit reason, stops with the fixed reason -512.
        launcher.stopWork(startStopToken, -512)
    }
    @JvmStatic
    fun stopWorkWithReason(launcher: WorkLauncher, startStopToken: StartStopToken, reason: Int) {
        launcher.stopWork(startStopToken, reason)
    }
}
