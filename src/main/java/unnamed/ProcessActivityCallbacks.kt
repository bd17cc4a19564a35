package unnamed

import android.app.Activity

class ProcessActivityCallbacks(private val owner: rC) : Ui() {
    override fun onActivityPostResumed(activity: Activity) {
        owner.a()
    }

    override fun onActivityPostStarted(activity: Activity) {
        // Fires ON_START only for the first started activity and only while the flag is set; the
        // flag is then cleared.
        if (++owner.b == 1 && owner.e) {
            owner.g.e(ls.ON_START)
            owner.e = false
        }
    }
}
