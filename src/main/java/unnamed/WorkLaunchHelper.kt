package unnamed

import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher

object WorkLaunchHelper {
    @JvmStatic
    fun startWork(launcher: WorkLauncher, workSpecId: StartStopToken) {
        launcher.startWork(workSpecId, null)
    }
    @JvmStatic
    fun stopWork(launcher: WorkLauncher, workSpecId: StartStopToken) {
        // Without an explicit reason, stops with the fixed reason -512.
        launcher.stopWork(workSpecId, -512)
    }
    @JvmStatic
    fun stopWorkWithReason(launcher: WorkLauncher, workSpecId: StartStopToken, reason: Int) {
        launcher.stopWork(workSpecId, reason)
    }
}
