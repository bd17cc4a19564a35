package com.app.chromux

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the tests: start the app as the launcher does, and wait for its work. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** MainActivity started from [intent] (the launcher intent by default), with its first work done. */
    fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        intent.setClass(context, MainActivity::class.java)
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** Runs what is queued on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until [condition] holds (work on Dispatchers.IO runs on real threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** The fragment shown in the activity's container. */
    fun MainActivity.shownFragment(): Fragment? =
        supportFragmentManager.fragments.lastOrNull { it.id == R.id.fragment_container && it.isAdded && !it.isHidden }
}
