/*
 * Checks under Robolectric that the main activity opens on Home. It also checks that selecting
 * each bottom navigation item shows its screen and leaves that item selected.
 */
package com.app.chromux

import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnHomeAndEachNavigationItemShowsItsScreen() {
        val activity = launchMain()
        assertTrue(activity.shownFragment() is HomeFragment)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Home comes last, and mapOf keeps insertion order, so the loop also checks the way back
        // to Home from another screen.
        val screens = mapOf(
            R.id.nav_news to NewsFeatureFragment::class.java,
            R.id.nav_media to MediaFragment::class.java,
            R.id.nav_downloads to DownloadsFragment::class.java,
            R.id.nav_home to HomeFragment::class.java
        )
        for ((item, screen) in screens) {
            navigation.selectedItemId = item
            // waitFor polls until the fragment switch has settled, and only then is the selected
            // item compared.
            waitFor { screen.isInstance(activity.shownFragment()) }
            assertEquals(item, navigation.selectedItemId)
        }
    }
}
