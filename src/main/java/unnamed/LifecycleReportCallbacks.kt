package unnamed

import android.app.Activity
import android.os.Bundle

import androidx.lifecycle.ReportFragment

/**
 * Activity callbacks that pass each created activity to ReportFragmentInjector.
 */
class LifecycleReportCallbacks : ActivityCallbacks() {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        val reportFragmentFlag = ReportFragment.c
        // This runs for every activity created, whether or not a saved bundle exists.
        ReportFragmentInjector.injectInto(activity)
    }
}
