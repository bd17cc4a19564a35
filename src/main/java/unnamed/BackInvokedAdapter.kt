package unnamed

import android.window.OnBackInvokedCallback

import com.google.android.material.motion.MaterialBackHandler

/** Forwards a back invocation to [target]; [kind] tells what sort of target it is. */
class BackInvokedAdapter(@JvmField val target: Any?, @JvmField val kind: Int) : OnBackInvokedCallback {

    /**
     * A kind value outside 0 to 2 is treated as a MaterialBackHandler, and a target of any other
     * type fails the cast.
     */
    override fun onBackInvoked() {
        when (kind) {
            0 -> (target as () -> Unit).invoke()
            1 -> (target as BackCallback).handleBack()
            2 -> (target as Runnable).run()
            else -> (target as MaterialBackHandler).handleBackInvoked()
        }
    }
}
