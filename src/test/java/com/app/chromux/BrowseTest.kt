/*
 * Tests browsing that starts from Home: typed addresses and search words, the top bar's page
 * actions, and back and forward through page history. It also covers page load events, the menu
 * sheet, the address edit dialog and fullscreen video. The top-level helpers wait until the saved
 * tabs are loaded and type into Home's search box. They also expose the web view's Robolectric
 * shadow, whose recorded loads, reloads, history entries and clients most assertions read.
 */
package com.app.chromux

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.TextView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.HistoryManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** MainActivity on Home once the saved tabs are loaded (a search before that is replaced by them). */
internal fun launchBrowser(): MainActivity =
    launchMain().also { activity -> waitFor { activity.tabManager!!.initializationJob.isCompleted } }

/** Types [text] into Home's search box, presses the keyboard's action key and returns the web tab shown. */
internal fun MainActivity.searchFromHome(text: String): WebFragment {
    // The binding of the shown HomeFragment is read directly, so the caller must be on Home.
    val input = (shownFragment() as HomeFragment).binding.searchInput
    input.setText(text)
    // setText alone only reaches the text watcher, which refreshes the suggestions; the action key
    // is what submits the text.
    input.onEditorAction(EditorInfo.IME_ACTION_GO)
    waitFor { shownFragment() is WebFragment }
    return shownFragment() as WebFragment
}

/**
 * The shadow records the last loaded URL and the reload count, and it holds the web view's clients
 * and pushed history entries.
 */
internal val WebFragment.shadow: ShadowWebView get() = shadowOf(binding.webView)

internal fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Going through the dispatcher runs the activity's and fragments' back callbacks as a real press
 * would.
 */
internal fun MainActivity.back() = onBackPressedDispatcher.onBackPressed()

internal fun MainActivity.backToHome() {
    back()
    waitFor { shownFragment() is HomeFragment }
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Test
    fun homeOpensAnAddressOrTheEngineSearchForWords() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("example.com")
        assertEquals("https://example.com", web.shadow.lastLoadedUrl)
        assertEquals("https://example.com", activity.findViewById<TextView>(R.id.text_top_url).text.toString())
        assertEquals(1, activity.tabManager!!.getTabCount())
        activity.backToHome()
        // commit writes the engine choice synchronously, so the next search uses DuckDuckGo. The
        // query is URL-encoded: spaces become + and & becomes %26.
        context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE).edit().putString("search_engine", "DuckDuckGo").commit()
        assertEquals("https://duckduckgo.com/?q=cats+%26+dogs", activity.searchFromHome("cats & dogs").shadow.lastLoadedUrl)
    }

    @Test
    fun pageActionsShareAndDesktopModeFromTopBarAndMenu() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("https://a.test/")
        activity.click(R.id.btn_top_share)
        // The share button starts a chooser whose EXTRA_INTENT is the send intent, and the text it
        // shares ends with the page address.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://a.test/"))
        activity.click(R.id.btn_top_menu)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<MaterialSwitch>(R.id.switch_desktop_mode)!!.isChecked = true
        // Turning on the sheet's switch gives the current tab a desktop user agent and reloads the
        // page once.
        assertTrue(web.binding.webView.settings.userAgentString.contains("Windows"))
        assertEquals(1, web.shadow.reloadInvocations)
        // The choice is kept for the tabs opened afterwards
        activity.backToHome()
        assertTrue(activity.searchFromHome("b.test").binding.webView.settings.userAgentString.contains("Windows"))
    }

    @Test
    fun topBarAndBackGoThroughPageHistoryThenBackLeavesTheTab() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("https://a.test/")
        // The engine records the visits
        web.shadow.pushEntryToHistory("https://a.test/")
        web.shadow.pushEntryToHistory("https://b.test/")
        // The top bar's back button goes to the earlier history entry, and forward returns to the
        // later one.
        activity.click(R.id.btn_top_back)
        assertEquals("https://a.test/", web.binding.webView.url)
        activity.click(R.id.btn_top_forward)
        assertEquals("https://b.test/", web.binding.webView.url)
        // Reload while loading stops instead; once loaded it reloads
        val view = web.binding.webView
        // The WebView client's callbacks are called directly to mark the page as loading, and then
        // as loaded.
        web.shadow.webViewClient.onPageStarted(view, "https://b.test/", null)
        activity.click(R.id.btn_top_refresh)
        assertEquals(0, web.shadow.reloadInvocations)
        web.shadow.webViewClient.onPageFinished(view, "https://b.test/")
        activity.click(R.id.btn_top_refresh)
        assertEquals(1, web.shadow.reloadInvocations)
        // System back first goes back in the page history and keeps the tab shown. When there is
        // no earlier entry, back leaves the tab for Home, where the top bar's back button is gone.
        activity.back()
        assertEquals("https://a.test/", view.url)
        assertSame(web, activity.shownFragment())
        activity.backToHome()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_top_back).visibility)
    }

    @Test
    fun pageEventsUpdateTopBarProgressTabAndHistory() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("https://a.test/")
        val view = web.binding.webView
        web.shadow.pushEntryToHistory("https://a.test/")
        web.shadow.pushEntryToHistory("https://b.test/page")
        // After onPageStarted, the chrome client's progress moves the bar. onPageFinished hides
        // the bar, and the title received afterwards still reaches the active tab.
        web.shadow.webViewClient.onPageStarted(view, "https://b.test/page", null)
        assertEquals(View.VISIBLE, web.binding.progressBar.visibility)
        web.shadow.webChromeClient.onProgressChanged(view, 40)
        assertEquals(40, web.binding.progressBar.progress)
        web.shadow.webViewClient.onPageFinished(view, "https://b.test/page")
        web.shadow.webChromeClient.onReceivedTitle(view, "Page B")
        assertEquals(View.GONE, web.binding.progressBar.visibility)
        assertEquals("https://b.test/page", activity.findViewById<TextView>(R.id.text_top_url).text.toString())
        // Back is enabled because an earlier entry exists; forward is disabled because b is the
        // last entry.
        assertTrue(activity.findViewById<View>(R.id.btn_top_back).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.btn_top_forward).isEnabled)
        val tab = activity.tabManager!!.getActiveTab()!!
        assertEquals("https://b.test/page" to "Page B", tab.url to tab.title)
        // The history entry is polled for rather than checked at once.
        waitFor { HistoryManager.getInstance().getAllHistory(context).any { it.url == "https://b.test/page" } }
    }

    @Test
    fun menuSheetButtonOpensItsScreen() {
        val activity = launchBrowser()
        activity.click(R.id.btn_top_menu)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(R.id.btn_menu_bookmarks)!!.performClick()
        // Choosing an item both opens its screen and closes the sheet.
        waitFor { activity.shownFragment() is BookmarksFragment }
        assertFalse(sheet.isShowing)
    }

    @Test
    fun urlEditDialogOpensAnAddressOrSearchesWords() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("https://a.test/")
        for ((typed, expected) in listOf("b.test" to "https://b.test", "two words" to "https://www.google.com/search?q=two+words")) {
            activity.click(R.id.text_top_url)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(expected, web.shadow.lastLoadedUrl)
        }
    }

    @Test
    fun fullscreenVideoCoversTheAppAndBackLeavesIt() {
        val activity = launchBrowser()
        val web = activity.searchFromHome("https://video.test/")
        val video = View(activity)
        var hidden = false
        // The video is placed in a container under the decor view. Back then calls the callback,
        // detaches the container and keeps the web tab shown.
        web.shadow.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(activity.window.decorView, (video.parent as ViewGroup).parent)
        activity.back()
        assertTrue(hidden)
        assertNull((video.parent as ViewGroup).parent)
        assertSame(web, activity.shownFragment())
    }
}
