/*
 * Robolectric tests of the settings screen, reached the way a user reaches it: through the top
 * menu's bottom sheet. They check that each choice is stored in the ChromuxSettings preferences
 * and takes effect elsewhere. This covers the home search engine, JavaScript in a new tab, night
 * mode, clearing history and data, the player speed, the download folder, and the ad-blocker
 * dashboard with its counts. The helpers chain together: menu taps an item in the sheet,
 * openSettings waits for SettingsFragment, row scrolls the list until a title matches, and click
 * taps a view in that row and idles. Ad blocking is tested by handing requests straight to the
 * tab's WebViewClient. resetTheme restores the static night mode after every test.
 */
package com.app.chromux

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.AdBlocker
import com.app.chromux.utils.HistoryManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Fetched on each use, so it reads the current test's application context.
     */
    private val prefs get() = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)

    @After
    fun resetTheme() {
        // The night mode is static: a later test's start must not recreate this test's activity
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Lets any activity recreation that the mode change posts run within this test.
        idle()
    }

    private fun MainActivity.menu(id: Int) {
        findViewById<View>(R.id.btn_top_menu).performClick()
        // Lets the sheet show before it is read as the latest dialog.
        idle()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun MainActivity.openSettings(): RecyclerView {
        menu(R.id.btn_menu_settings)
        waitFor { shownFragment() is SettingsFragment }
        return findViewById(R.id.recycler_view)
    }

    /** The settings row titled [title], scrolled into view. */
    private fun RecyclerView.row(title: String): View {
        // Only bound rows have view holders. Each position is scrolled to, and the list is
        // re-measured and laid out at its own size before its holder is asked for; positions still
        // unbound are skipped.
        for (i in 0 until adapter!!.itemCount) {
            scrollToPosition(i)
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
            val row = findViewHolderForAdapterPosition(i)?.itemView ?: continue
            // The first row whose displayed title equals the text wins.
            if (row.findViewById<TextView>(R.id.setting_title).text == title) return row
        }
        // Throws IllegalStateException naming the missing title.
        error("no row $title")
    }

    /**
     * Taps the row's card by default. Switch rows pass R.id.setting_switch so the switch itself
     * toggles.
     */
    private fun RecyclerView.click(title: String, view: Int = R.id.setting_card) {
        row(title).findViewById<View>(view).performClick()
        idle()
    }

    private fun chooseInDialog(item: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Finds the index of the entry equal to the text. `first` throws NoSuchElementException
        // when no entry matches.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == item }, 0L)
        idle()
    }

    private fun MainActivity.searchFromHome(text: String): WebView {
        // Back from settings returns to Home, where the text is typed and sent as the keyboard's
        // Go action.
        onBackPressedDispatcher.onBackPressed()
        waitFor { shownFragment() is HomeFragment }
        findViewById<EditText>(R.id.search_input).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_GO)
        return webView()
    }

    private fun MainActivity.webView(): WebView {
        waitFor { shownFragment() is WebFragment }
        // The tab's WebView, whose loads and settings the tests read through its shadow.
        return (shownFragment() as WebFragment).binding.webView
    }

    @Test
    fun darkModeIsStoredAndApplied() {
        // Activities of earlier tests in this JVM are still registered with AppCompat, which would
        // recreate them all on a night mode change
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        (delegates.get(null) as MutableCollection<*>).clear()
        // One tap on the Dark Mode switch must both store the flag and set the default night mode.
        launchMain().openSettings().click("Dark Mode", R.id.setting_switch)
        assertTrue(prefs.getBoolean("dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun chosenSearchEngineIsTheOneHomeSearchesWith() {
        val activity = launchMain()
        activity.openSettings().click("Search Engine")
        chooseInDialog("Bing")
        // The search phrase reaches Bing with its space encoded as +.
        assertEquals("https://www.bing.com/search?q=red+fox", shadowOf(activity.searchFromHome("red fox")).lastLoadedUrl)
    }

    @Test
    fun javaScriptOffReachesANewTab() {
        val activity = launchMain()
        activity.openSettings().click("JavaScript", R.id.setting_switch)
        // A tab opened after the switch is turned off has JavaScript disabled in its WebView
        // settings.
        assertFalse(activity.searchFromHome("example.com").settings.javaScriptEnabled)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun clearHistoryEmptiesTheHistoryAndClearAllDataTheRest() {
        // One history entry gives Clear History something to remove.
        HistoryManager.getInstance().addHistoryItem(context, "Example", "https://example.com/")
        val settings = launchMain().openSettings()
        settings.click("Clear History")
        confirm()
        assertTrue(HistoryManager.getInstance().getAllHistory(context).isEmpty())

        // A file in filesDir shows that Clear All Data removes app files as well as preferences.
        val saved = File(context.filesDir, "saved.bin").apply { writeText("x") }
        settings.click("Clear All Data")
        confirm()
        assertFalse(saved.exists())
        // Every key in ChromuxSettings is gone, including ones written by earlier steps.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun adShieldRowOpensTheDashboardWithItsStats() {
        // 1_572_864 bytes is 1.5 × 1024 × 1024, which the dashboard shows as "1.5 MB".
        prefs.edit().putLong("ads_blocked_count", 3).putLong("data_saved_bytes", 1_572_864).apply()
        launchMain().openSettings().click("AdShield Protection")
        // The row starts AdBlockSettingsActivity. Its intent is taken from the application's
        // record of started activities.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AdBlockSettingsActivity::class.java.name, started.component?.className)
        // setup runs the activity to resumed, and it must host AdBlockerFragment in its settings
        // container.
        val host = Robolectric.buildActivity(AdBlockSettingsActivity::class.java, started).setup().get()
        idle()
        assertTrue(host.supportFragmentManager.findFragmentById(R.id.settings_container) is AdBlockerFragment)
        assertEquals("3", host.findViewById<TextView>(R.id.txt_ads_blocked).text.toString())
        assertEquals("1.5 MB", host.findViewById<TextView>(R.id.txt_data_saved).text.toString())
    }

    @Test
    fun privacyPolicyOpensInAWebTabOfTheRunningApp() {
        // Built with a controller rather than launchMain, so that newIntent can hand the next
        // intent to this same instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        idle()
        val activity = controller.get()
        activity.openSettings().click("Privacy Policy")
        // singleTop with CLEAR_TOP: the running MainActivity gets the intent
        controller.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun playerSpeedAndDownloadFolderAreStored() {
        val activity = launchMain()
        val settings = activity.openSettings()
        settings.click("Default Speed")
        chooseInDialog("1.5x")
        // The 1.5x choice is stored as the string "1.5".
        assertEquals("1.5", prefs.getString("vp_speed", null))

        settings.click("Download Location")
        // The row asks for a document tree for a result rather than starting a plain activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Chromux")
        // Feeds back a tree under the external storage provider with RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        idle()
        assertEquals(tree.toString(), prefs.getString("download_tree_uri", null))
        // The stored display name must be the text shown as the row's summary.
        val name = prefs.getString("download_path_name", null)!!
        assertEquals(name, settings.row("Download Location").findViewById<TextView>(R.id.setting_summary).text.toString())
    }

    /** The shown web tab's client asked for [url], as the WebView asks for each request of a page. */
    private fun MainActivity.request(url: String): WebResourceResponse? {
        val web = webView()
        // Calls shouldInterceptRequest directly with a header-less GET for a subresource. A null
        // answer lets the request through.
        return shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    @Test
    fun dashboardFromMenuCountsBlockedAdsAndItsSwitchLetsThemPass() {
        val activity = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        // A blocked request is answered with an empty body: its first read returns -1.
        assertEquals(-1, activity.request("https://ads.doubleclick.net/ad.js")!!.data.read())
        // A host not on the list gets null, so the load goes ahead.
        assertNull(activity.request("https://example.com/app.js"))

        activity.menu(R.id.btn_menu_adblock)
        waitFor { activity.shownFragment() is AdBlockerFragment }
        // The one blocked request is counted, and it shows as 20 KB saved.
        assertEquals("1", activity.findViewById<TextView>(R.id.txt_ads_blocked).text.toString())
        assertEquals("20 KB", activity.findViewById<TextView>(R.id.txt_data_saved).text.toString())

        // The global switch turns protection off and changes the status text.
        activity.findViewById<View>(R.id.switch_adblock_global).performClick()
        assertEquals("PROTECTION DISABLED", activity.findViewById<TextView>(R.id.txt_status).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        // With protection off, the same ad URL passes, and the count stays at 1.
        assertNull(activity.request("https://ads.doubleclick.net/ad.js"))
        assertEquals(1L, AdBlocker.getStats(context).first)
    }

    @Test
    fun youtubeAndSocialSwitchesGovernOnlyTheirHosts() {
        // Both category switches are off. Only YouTube and social hosts should then pass.
        prefs.edit().putBoolean("youtube_ad_blocking", false).putBoolean("social_ad_blocking", false).apply()
        assertFalse(AdBlocker.shouldBlock(context, "https://ads.youtube.com/x"))
        assertFalse(AdBlocker.shouldBlock(context, "https://connect.facebook.net/sdk.js"))
        // A subdomain of a listed host is still blocked.
        assertTrue(AdBlocker.shouldBlock(context, "https://x.doubleclick.net/"))
        // A listed name inside another host's name is not its subdomain
        assertFalse(AdBlocker.shouldBlock(context, "https://notdoubleclick.net/"))
        // The single true answer is the only one counted.
        assertEquals(1L, AdBlocker.getStats(context).first)
    }
}
