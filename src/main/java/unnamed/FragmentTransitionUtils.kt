package unnamed

import android.view.View

object FragmentTransitionUtils {
    val transitionSupport: FragmentTransitionNone
    val transitionImpl: FragmentTransitionBase?

    fun setViewsVisibility(visibility: Int, views: ArrayList<View>) {
        for (i in views.indices) {
            views[i].visibility = visibility
        }
    }

    /**
     * transitionSupport is always set; transitionImpl is null when reflective creation fails.
     */
    init {
        var impl: FragmentTransitionBase? = null
        // Created reflectively; stays null when the class cannot be instantiated
        try {
            // Any exception, including a failed cast, is swallowed, leaving transitionImpl null.
            impl = FragmentTransitionCompat::class.java.getDeclaredConstructor().newInstance() as FragmentTransitionBase
        } catch (e: Exception) {
        }
        transitionImpl = impl
        transitionSupport = FragmentTransitionNone()
    }
}
