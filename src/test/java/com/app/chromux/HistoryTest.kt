/*
 * Robolectric tests of the browsing history that compare the URLs stored by HistoryManager with
 * the URLs the History screen's RecyclerView adapter shows. A page counts as visited once the test
 * calls the web view client's start and finish callbacks by hand. The tests inherit HomeAreaSteps,
 * so web requests go to a local mock server, and menus, dialogs and swipes run through its
 * helpers. Each test launches MainActivity fresh and uses waitFor rather than asserting at once,
 * because the history may not be written or listed yet.
 */
package com.app.chromux

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.HistoryManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest : HomeAreaSteps() {
    /**
     * A getter rather than a stored value, so each waitFor poll reads the current history; only
     * URLs are compared, in the order the manager returns them.
     */
    private val history get() = HistoryManager.getInstance().getAllHistory(context).map { it.url }

    /** The page at [url] finishes loading in the web tab in front. */
    private fun MainActivity.visit(url: String) {
        val view = webTab.binding.webView
        view.loadUrl(url)
        // The test invokes the client's callbacks directly, onPageStarted before onPageFinished as
        // in a real load; the waits that follow show the app records the visit from these calls.
        shadowOf(view).webViewClient.run {
            onPageStarted(view, url, null)
            onPageFinished(view, url)
        }
    }

    private fun MainActivity.openHistory(): View {
        openMenu(R.id.btn_menu_history)
        // The fragment in front is cast to HistoryFragment, so a ClassCastException here means the
        // menu item opened some other screen.
        return (shownFragment() as HistoryFragment).requireView()
    }

    /**
     * Reads URLs through the adapter rather than the laid-out rows, so items scrolled off screen
     * still count; an adapter holding two items yields both URLs in adapter order.
     */
    private fun RecyclerView.urls() = (adapter as HistoryAdapter).let { list -> (0 until list.itemCount).map { list.getHistoryItemAt(it).url } }

    @Test
    fun visitsAreRecordedNewestFirstListedOpenedAndDeleted() {
        val activity = launchMain()
        // visit reaches the page through webTab, so a web tab must be in front first, and a
        // shortcut opens one.
        activity.home.shortcutYoutube.performClick()
        idle()
        activity.visit("https://www.youtube.com/")
        // Waiting for the first entry before the second visit fixes the order the two are stored
        // in.
        waitFor { history.size == 1 }
        // Visits a millisecond apart at least, as a user's are
        Thread.sleep(5)
        activity.visit("https://www.youtube.com/feed")
        val urls = listOf("https://www.youtube.com/feed", "https://www.youtube.com/")
        waitFor { history == urls }

        val screen = activity.openHistory()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is filled separately from the store, so it is polled until it shows the same
        // two URLs, newest first.
        waitFor { list.urls() == urls }
        // The favicon service gets the site's host alone
        val favicon = list.row(0).findViewById<View>(R.id.img_favicon).getTag(R.id.glide_custom_view_target_tag).toString()
        // assertTrue's first argument is its failure message, so a mismatch prints the whole
        // request description.
        assertTrue(favicon, favicon.contains("[model=https://www.google.com/s2/favicons?domain=www.youtube.com,"))
        // Row 1 holds the older visit, and tapping it must load that URL in the web tab.
        list.row(1).performClick()
        idle()
        assertEquals(urls[1], activity.webTab.loadedUrl)
        // Back returns to the History screen, which the screen and list references still point to.
        activity.back()

        // Swiping away the newest row must remove it from both the store and the list, leaving
        // only the older URL.
        list.swipe(0)
        waitFor { history == urls.drop(1) && list.urls() == urls.drop(1) }
        // A long press on the title offers to clear the history
        screen.findViewById<View>(R.id.header_title).performLongClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // The empty-state view becoming visible marks the moment the cleared list has been
        // redrawn.
        waitFor { screen.findViewById<View>(R.id.empty_state).isVisible }
        assertEquals(emptyList<String>(), history)
    }

    @Test
    fun incognitoVisitsAndRevisitsAddNoEntries() {
        val activity = launchMain()
        // Neither the incognito visit below nor anything it leaves behind may produce a history
        // entry or a cache file with incognito in its name.
        activity.openMenu(R.id.btn_menu_incognito)
        activity.visit("https://duckduckgo.com/?q=secret")
        // The stand-in engine takes no size: the page gets one, so that a preview could be drawn
        activity.webTab.binding.webView.apply { right = 320; bottom = 400 }
        activity.back()
        activity.home.shortcutYoutube.performClick()
        idle()
        activity.visit("https://www.youtube.com/")
        waitFor { history.size == 1 }
        // A second visit to the same URL must raise the one entry's visit count to 2 and not add a
        // duplicate.
        activity.visit("https://www.youtube.com/")
        waitFor { HistoryManager.getInstance().getAllHistory(context)[0].visitCount == 2 }
        assertEquals(listOf("https://www.youtube.com/"), history)
        // Nor anything on disk: no saved page, no preview
        assertEquals(emptyList<String>(), context.cacheDir.walk().map { it.name }.filter { "incognito" in it }.toList())
    }

    @Test
    fun searchLooksThroughTheWholeHistoryAndSelectedVisitsAreDeleted() {
        val pages = listOf("https://kotlinlang.org/", "https://developer.android.com/", "https://news.example/")
        // Entries are put straight into the manager before launch, each titled with its URL minus
        // the scheme, for example kotlinlang.org/.
        pages.forEach { HistoryManager.getInstance().addHistoryItem(context, it.substringAfter("//"), it) }
        val activity = launchMain()
        val screen = activity.openHistory()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.urls().size == 3 }
        // A tap on the header title opens the search dialog, and the query is typed into its field
        // and confirmed.
        fun search(query: String) {
            screen.findViewById<View>(R.id.header_title).performClick()
            dialog().findViewById<TextInputLayout>(R.id.input_search)!!.editText!!.setText(query)
            dialog().getButton(BUTTON_POSITIVE).performClick()
            idle()
        }
        search("kotlin")
        // Only the first page matches kotlin and only the second matches android, so each search
        // narrows the list to a single row.
        assertEquals(pages.take(1), list.urls())
        search("android")
        assertEquals(listOf(pages[1]), list.urls())

        // A blank search shows all again, keeping the selection
        list.row(0).performLongClick()
        search(" ")
        waitFor { list.urls().size == 3 }
        // The row is found by URL because the order after a blank search is the manager's; tapping
        // it while one row is selected brings the selection to two.
        list.row(list.urls().indexOf(pages[2])).performClick()
        assertEquals("2 Selected", screen.findViewById<TextView>(R.id.header_title).text.toString())
        screen.findViewById<View>(R.id.btn_delete).performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Deleting the two selected pages, the android and news ones, leaves only kotlinlang.org
        // in the list and in storage.
        assertEquals(pages.take(1), list.urls())
        assertEquals(pages.take(1), history)
    }
}
