/*
 * Robolectric tests of browser tabs through MainActivity and TabManager. They cover opening tabs
 * from Home, switching and closing tabs in the bottom-sheet switcher, and the tab counts in the
 * top bar and on Home. They also cover background pages updating their own tab, previews and saved
 * page state in the cache, and restoring tabs from the tab_manager preferences. openTwoTabs
 * searches twice from Home and returns the manager's two tabs. row lays out the switcher's list so
 * that a tab's row can be tapped. Persistence is checked by building a fresh TabManager and
 * waiting for its initializationJob, retried inside waitFor until the saved state matches.
 */
package com.app.chromux

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /** Opens the tab switcher from the top bar; its list is laid out so that its rows exist. */
    private fun MainActivity.openSwitcher(): BottomSheetDialog {
        click(R.id.btn_top_tabs)
        // Lets the sheet show before it is read as the latest dialog.
        idle()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun BottomSheetDialog.row(tabId: String): View {
        val list = findViewById<RecyclerView>(R.id.recycler_tabs)!!
        // The position comes from the adapter's current list. It is -1 for an unknown id, which
        // makes the `!!` below fail.
        val position = (list.adapter as TabSwitcherAdapter).currentList.indexOfFirst { it.id == tabId }
        // An exact 2000 px square gives the list room to bind the row, whatever the window's size.
        val size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 2000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The top bar's tab button shows the open tab count as its text.
     */
    private fun MainActivity.topCount() = findViewById<TextView>(R.id.btn_top_tabs).text.toString()

    private fun MainActivity.homeCount() = (shownFragment() as HomeFragment).binding.textHomeTabCount.text.toString()

    /** A tab for each address, opened from Home; the second one is shown, with its page committed. */
    private fun MainActivity.openTwoTabs(): Pair<TabManager.BrowserTab, TabManager.BrowserTab> {
        searchFromHome("https://one.test/")
        // Returning to Home before the second search makes it open a second tab. Only one exists
        // at this point.
        backToHome()
        assertEquals("1", homeCount())
        // Only the second page is pushed into history. The first tab's page stays uncommitted,
        // which the switching test relies on.
        searchFromHome("https://two.test/").shadow.pushEntryToHistory("https://two.test/")
        // Destructuring takes the first two tabs in the manager's order.
        val (first, second) = tabManager!!.getAllTabs()
        return first to second
    }

    private fun MainActivity.shownTab() = shownFragment() as? WebFragment

    @Test
    fun twoTabsSwitchBackCloseOneCountFollowsAndTabsAreRestored() {
        val activity = launchBrowser()
        val (first, second) = activity.openTwoTabs()
        assertEquals(listOf("https://one.test/", "https://two.test/"), listOf(first.url, second.url))
        assertEquals("2", activity.topCount())
        // Tapping a row switches to that tab.
        activity.openSwitcher().row(first.id).performClick()
        waitFor { activity.shownTab()?.tabId == first.id }
        // Its page had not committed when it was left, so its address loads again
        assertEquals("https://one.test/", activity.shownTab()!!.shadow.lastLoadedUrl)
        // The manager's active tab follows the switch.
        assertEquals(first.id, activity.tabManager!!.getActiveTab()!!.id)
        val switcher = activity.openSwitcher()
        // Closes the shown first tab, so the second one must be shown again.
        switcher.row(first.id).findViewById<View>(R.id.btn_close_tab).performClick()
        waitFor { activity.shownTab()?.tabId == second.id }
        // The second tab's WebView still reports its committed address.
        assertEquals("https://two.test/", activity.shownTab()!!.binding.webView.url)
        // The switcher's own count and the top bar both drop to 1.
        assertEquals("1", switcher.findViewById<TextView>(R.id.txt_tab_count)!!.text.toString())
        assertEquals("1", activity.topCount())
        switcher.findViewById<View>(R.id.btn_close_dialog)!!.performClick()
        activity.backToHome()
        assertEquals("1", activity.homeCount())
        // The next start finds the open tab, and it is the active one
        waitFor {
            // A new manager reads the saved state. The inner wait covers its loading, and the
            // outer one retries until a save holds only the second tab, marked active.
            val restored = TabManager(activity)
            waitFor { restored.initializationJob.isCompleted }
            restored.getAllTabs().map { it.id to it.url } == listOf(second.id to second.url) && restored.getActiveTab()?.id == second.id
        }
    }

    @Test
    fun backgroundTabLoadUpdatesItsOwnTabAndHiddenTabLeavesAPreview() {
        val activity = launchBrowser()
        val (first, second) = activity.openTwoTabs()
        // The stand-in engine takes no size (WebView.setFrame goes to it): the page gets the one a real one has
        (activity.shownFragment() as WebFragment).binding.webView.apply { right = 320; bottom = 400 }
        activity.openSwitcher().row(first.id).performClick()
        waitFor { activity.shownTab()?.tabId == first.id }
        // Each web fragment is tagged "web_" plus its tab id, so the hidden one can be found.
        val background = activity.supportFragmentManager.findFragmentByTag("web_${second.id}") as WebFragment
        assertTrue(background.isHidden)
        // A page finishing in the hidden tab updates only that tab's URL. The active first tab
        // keeps its own.
        background.shadow.webViewClient.onPageFinished(background.binding.webView, "https://two.test/next")
        val manager = activity.tabManager!!
        assertEquals("https://two.test/next", manager.getTab(second.id)!!.url)
        assertEquals("https://one.test/", manager.getActiveTab()!!.url)
        // Hiding the second tab saved its preview, which the switcher shows
        val preview = File(context.cacheDir, "tab_previews/preview_${second.id}.jpg")
        // The preview is written after the hide, so the test waits until the file has content.
        waitFor { preview.length() > 0 }
        val switcher = activity.openSwitcher()
        assertEquals(View.VISIBLE, switcher.row(second.id).findViewById<View>(R.id.img_tab_preview).visibility)
        // Closing the tab drops its preview and saved page
        switcher.row(second.id).findViewById<View>(R.id.btn_close_tab).performClick()
        idle()
        // Closing the tab deletes its web_state_ file and its preview, and the first tab stays
        // shown.
        assertFalse(File(context.cacheDir, "web_state_${second.id}.bin").exists())
        assertFalse(preview.exists())
        assertEquals(first.id, activity.shownTab()!!.tabId)
    }

    @Test
    fun newTabIsAHomeTabThatTheNextSearchFillsAndCloseAllEmptiesTheList() {
        val activity = launchBrowser()
        activity.searchFromHome("https://one.test/")
        // New Tab opens Home, and the manager's active tab holds HOME_URL.
        activity.openSwitcher().findViewById<View>(R.id.btn_new_tab)!!.performClick()
        waitFor { activity.shownFragment() is HomeFragment }
        val manager = activity.tabManager!!
        assertEquals(MainActivity.HOME_URL, manager.getActiveTab()!!.url)
        assertEquals("2", activity.homeCount())
        // The search fills the home tab rather than adding a third, so the list stays at two.
        activity.searchFromHome("https://two.test/")
        assertEquals(listOf("https://one.test/", "https://two.test/"), manager.getAllTabs().map { it.url })
        // The switcher's search box narrows the list by title or address
        val switcher = activity.openSwitcher()
        switcher.findViewById<EditText>(R.id.et_search_tabs)!!.setText("two.test")
        val shown = (switcher.findViewById<RecyclerView>(R.id.recycler_tabs)!!.adapter as TabSwitcherAdapter)
        // The filtered list updates after the text change, so the test polls for it.
        waitFor { shown.currentList.map { it.url } == listOf("https://two.test/") }
        // Close All leaves zero tabs in the manager, in both counts, and among saved page files.
        switcher.findViewById<View>(R.id.btn_close_all)!!.performClick()
        waitFor { activity.shownFragment() is HomeFragment }
        assertEquals(0, manager.getTabCount())
        assertEquals("0", activity.topCount())
        assertEquals("0", activity.homeCount())
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("web_state_") })
    }

    @Test
    fun savedActiveIdNamingNoTabFallsBackToTheFlaggedTab() {
        val prefs = context.getSharedPreferences("tab_manager", Context.MODE_PRIVATE)
        // Tab b is flagged active, but the saved active id names no tab. commit writes
        // synchronously before the manager reads.
        prefs.edit().putString("tabs_json", """[{"id":"a","url":"https://a.test/","timestamp":2},""" +
            """{"id":"b","url":"https://b.test/","isActive":true,"timestamp":1}]""").putString("active_tab_id", "gone").commit()
        val stale = TabManager(context)
        waitFor { stale.initializationJob.isCompleted }
        // The stale id falls back to the tab flagged isActive.
        assertEquals("b", stale.getActiveTab()!!.id)
        // A saved tab without a title is given "New Tab".
        assertEquals("New Tab", stale.getTab("a")!!.title)
    }

    @Test
    fun tabAddedWhileSavedTabsLoadStaysAndObserversMayLeaveOnASwitch() {
        val prefs = context.getSharedPreferences("tab_manager", Context.MODE_PRIVATE)
        prefs.edit().putString("tabs_json", """[{"id":"a","url":"https://a.test/","isActive":true}]""").putString("active_tab_id", "a").commit()
        val manager = TabManager(context)
        // addTab is called before the saved tabs finish loading. Once loading ends, the saved tab
        // comes first and the added one follows and stays active.
        val added = manager.addTab("https://new.test/")
        waitFor { manager.initializationJob.isCompleted }
        assertEquals(listOf("a", added.id), manager.getAllTabs().map { it.id })
        assertEquals(added.id, manager.getActiveTab()!!.id)
        // Retries until a fresh manager finds both tabs saved in this order.
        waitFor {
            val restored = TabManager(context)
            waitFor { restored.initializationJob.isCompleted }
            restored.getAllTabs().map { it.id } == listOf("a", added.id)
        }
        // An observer that leaves when told of a switch, before another one is told
        val told = mutableListOf<String>()
        // The first observer removes itself inside its switch callback. The second must still be
        // told, exactly once.
        manager.addObserver(object : TabChangeListener {
            override fun onTabsChanged(tabs: List<TabManager.BrowserTab>, activeTabId: String?) {}
            override fun onTabSwitched(tab: TabManager.BrowserTab) { manager.removeObserver(this) }
        })
        manager.addObserver(object : TabChangeListener {
            override fun onTabsChanged(tabs: List<TabManager.BrowserTab>, activeTabId: String?) {}
            override fun onTabSwitched(tab: TabManager.BrowserTab) { told += tab.id }
        })
        // switchToTab returns true for a known id.
        assertTrue(manager.switchToTab("a"))
        assertEquals(listOf("a"), told)
    }
}
