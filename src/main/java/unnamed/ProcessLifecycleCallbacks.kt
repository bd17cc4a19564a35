package unnamed

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ReportFragment

internal class ProcessLifecycleCallbacks(private val owner: ProcessLifecycleOwner) : ActivityCallbacks() {
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Registered before creation so the per-activity callbacks observe this activity's events.
        LifecycleCallbacksCompat.registerActivityLifecycleCallbacks(activity, ProcessActivityCallbacks(owner))
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Below API 29 the listener is attached through the injected report fragment
        if (Build.VERSION.SDK_INT < 29) {
            val fragment = activity.fragmentManager
                .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") as ReportFragment
            fragment.processListener = owner.initializationListener
        }
    }
    override fun onActivityStopped(activity: Activity) {
        // ON_STOP is sent only when the last started activity stops after the pause was already
        // sent.
        owner.startedCounter--
        if (owner.startedCounter == 0 && owner.pauseSent) {
            owner.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP)
            owner.stopSent = true
        }
    }
    override fun onActivityPaused(activity: Activity) {
        owner.resumedCounter--
        if (owner.resumedCounter == 0) {
            // The pause runs 700 ms later, not at once. This throws if handler is null.
            owner.handler!!.postDelayed(owner.delayedPauseRunnable, 700L)
        }
    }
}
