/*
 * Robolectric tests of the Home screen, together with the shared steps the Home and History tests
 * build on. Before each test, HomeAreaSteps starts a MockWebServer and makes the JVM's default
 * ProxySelector send every request to it, answering through the replaceable pages function. After
 * each test it restores the proxy and stops the server. Its extension helpers find the fragment in
 * front, open top-menu items, press back, read dialogs, and scroll or swipe list rows, idling the
 * main looper so the UI settles before a check. HomeTest uses them to drive the greeting,
 * suggestions, voice search, shortcuts, news ticker and sites list.
 */
package com.app.chromux

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.text.format.DateFormat
import android.view.*
import android.widget.*
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.HistoryManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.SearchEngineOptions
import java.net.*
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Steps of the Home, Bookmarks and History tests; the internet is served on this machine. */
abstract class HomeAreaSteps {
    /**
     * One server per test instance; serveLocally starts it and stopServing shuts it down.
     */
    private val server = MockWebServer()
    /**
     * Captured when the instance is built, before serveLocally replaces it, so stopServing can put
     * the original back.
     */
    private val savedProxy = ProxySelector.getDefault()
    /** The answer to a request for an address; the JVM's proxy sends every request here. */
    var pages: (url: String) -> MockResponse = { MockResponse().setResponseCode(404) }

    @Before
    fun serveLocally() {
        server.dispatcher = object : Dispatcher() {
            // A proxied request line names the whole address (a CONNECT only host:port, so https fails)
            override fun dispatch(request: RecordedRequest) = pages(request.requestLine.split(" ")[1])
        }
        server.start()
        // A plain HTTP proxy at the server's address, so an http URL arrives as an absolute
        // request line the dispatcher can pass to pages.
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port))
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI gets the same proxy, whatever its scheme or host.
            override fun select(uri: URI?) = listOf(proxy)
            // The failure callback does nothing, so a refused connection is not retried through
            // another route.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: java.io.IOException?) {}
        })
    }

    @After
    fun stopServing() {
        // The selector is restored before shutdown so later tests do not route through a closed
        // server.
        ProxySelector.setDefault(savedProxy)
        server.shutdown()
    }

    /**
     * These getters read whatever fragment is in front at call time, so each throws
     * ClassCastException if a different screen is shown.
     */
    val MainActivity.webTab get() = shownFragment() as WebFragment
    val MainActivity.home get() = (shownFragment() as HomeFragment).binding
    /**
     * lastLoadedUrl is the URL last passed to loadUrl on the shadowed WebView, whether or not any
     * page content arrived.
     */
    val WebFragment.loadedUrl: String? get() = shadowOf(binding.webView).lastLoadedUrl

    /**
     * Clicks the top menu button, then the item with the given id in the latest dialog, which is
     * the menu that click opened.
     */
    fun MainActivity.openMenu(item: Int) {
        findViewById<View>(R.id.btn_top_menu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        idle()
    }

    /**
     * The most recent dialog of any kind, cast to AppCompat's AlertDialog; callers use it right
     * after an action that opens a confirmation or search dialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    fun MainActivity.back() {
        // Going through the dispatcher runs the registered back callbacks just as a device back
        // press does.
        onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * Searches the view tree depth first for a TextView whose text matches exactly; the tests use
     * it to find messages shown in the window.
     */
    fun View.hasText(text: String): Boolean =
        (this is TextView && this.text.toString() == text) || (this is ViewGroup && children.any { it.hasText(text) })

    fun RecyclerView.row(position: Int): View {
        // A view holder exists only for laid-out positions, so the row is scrolled into view and
        // the looper idled first; the !! fails if it is still missing.
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Drags a row across the list with a finger, as a user swipes it away. */
    fun RecyclerView.swipe(position: Int) {
        // The vertical centre of the row in the list's coordinates, kept fixed for the whole drag.
        val y = row(position).let { it.top + it.height / 2f }
        val start = SystemClock.uptimeMillis()
        // All events share one down time and are spaced 10 ms apart; x runs from 5 to 5 plus the
        // list's width, so on a 320 px list step 5 lands at x = 165.
        fun touch(action: Int, step: Int) =
            dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, action, 5f + step * width / 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 10)
        // settle then lets the swipe-away animation and any snackbar run to completion.
        settle()
    }

    /** Lets a second of animations run (a snackbar shows after the one before has left). */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : HomeAreaSteps() {
    @Test
    fun greetingDateAndTabCountShowOnResume() {
        // Picks the greeting by hour, so 13 falls in 12..16 and gives Good Afternoon, and appends
        // the formatted date with no separator.
        fun expected() = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> "Good Morning"
            in 12..16 -> "Good Afternoon"
            in 17..20 -> "Good Evening"
            else -> "Good Night"
        } + DateFormat.format("EEEE, MMM d", Date())
        // Taken before and after, in case the hour turns meanwhile
        val before = expected()
        val activity = launchMain()
        // The two texts are joined with no separator to match how expected builds its string.
        assertTrue("${activity.home.textGreeting.text}${activity.home.textDate.text}" in setOf(before, expected()))
        // The count reads 0 before any tab is open; a shortcut and then a new tab from the menu
        // bring it to 2.
        assertEquals("0", activity.home.textHomeTabCount.text.toString())
        activity.home.shortcutYoutube.performClick()
        idle()
        activity.openMenu(R.id.btn_menu_new_tab)
        assertEquals("2", activity.home.textHomeTabCount.text.toString())
    }

    @Test
    fun typingShowsSuggestionsFromHistoryAndATapOpensOne() {
        val page = "https://kotlinlang.org/docs/home.html"
        HistoryManager.getInstance().addHistoryItem(context, "Kotlin docs", page)
        val activity = launchMain()
        val home = activity.home
        // The one stored entry's URL contains the typed text, so there is exactly one suggestion;
        // clearing the field hides the card.
        home.searchInput.setText("kotlinlang")
        assertTrue(home.cardSuggestions.isVisible)
        assertEquals(1, home.recyclerSuggestions.adapter!!.itemCount)
        home.searchInput.setText("")
        assertFalse(home.cardSuggestions.isVisible)
        home.searchInput.setText("kotlinlang")
        home.recyclerSuggestions.row(0).performClick()
        idle()
        assertEquals(page, activity.webTab.loadedUrl)
    }

    @Test
    fun voiceSearchAsksForTheMicrophoneAndSearchesTheFirstResult() {
        val activity = launchMain()
        activity.home.btnVoiceSearch.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request the click made is answered as denied by calling the result
        // callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(activity.window.decorView.hasText("Microphone permission required for voice search"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A device without a speech recognizer
        shadowOf(activity.application).checkActivities(true)
        activity.home.btnVoiceSearch.performClick()
        settle()
        assertTrue(activity.window.decorView.hasText("Voice search not available on this device"))
        // Turned back off so the recognizer intent below can start and be captured.
        shadowOf(activity.application).checkActivities(false)
        fun speak(vararg words: String) {
            activity.home.btnVoiceSearch.performClick()
            // The intent the click started is taken from the shadow and answered with RESULT_OK,
            // carrying the given words as EXTRA_RESULTS.
            val started = shadowOf(activity).nextStartedActivityForResult
            val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*words))
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
            idle()
        }
        // Nothing was heard: Home stays
        speak()
        assertTrue(activity.shownFragment() is HomeFragment)
        speak("kotlin tips")
        // The spoken phrase must load the same search URL that SearchEngineOptions builds for it.
        assertEquals(SearchEngineOptions.buildSearchUrl(context, "kotlin tips"), activity.webTab.loadedUrl)
    }

    @Test
    fun shortcutsAndTheDownloaderSheetOpenTheirSites() {
        val activity = launchMain()
        activity.home.shortcutGames.performClick()
        // The games shortcut opens a dialog instead of a page.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.home.shortcutYoutube.performClick()
        idle()
        assertEquals("https://www.youtube.com", activity.webTab.loadedUrl)
        activity.back()
        activity.home.shortcutDownloader.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Picking an entry in the downloader sheet must both dismiss the sheet and load that
        // tool's page.
        sheet.findViewById<View>(R.id.btn_dl_tiktok).performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertEquals("https://socialplug.io/free-tools/tiktok-downloader", activity.webTab.loadedUrl)
    }

    @Test
    fun newsTickerShowsAHeadlineOfALocallyServedFeedAndOpensNews() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so the app sees a connected network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val feed = "<rss><channel><item><title>Local headline</title><link>https://news.example/a</link></item></channel></rss>"
        pages = { url -> if (url.startsWith("http://")) MockResponse().setBody(feed) else MockResponse().setResponseCode(404) }
        // The repository reads a random 30 of its feeds: Home opens again until an http:// one was among them
        var activity = launchMain()
        // Up to six launches; each waits up to 30 s for the title to leave its placeholder text
        // before checking it.
        for (attempt in 1..6) {
            waitFor(30_000) { activity.home.textNewsTitle.text.toString() != "Top stories" }
            if (activity.home.textNewsTitle.text.toString() == "Local headline") break
            activity = launchMain()
        }
        assertEquals("Local headline", activity.home.textNewsTitle.text.toString())
        // The source shown is the host of the item's link.
        assertEquals("news.example", activity.home.textNewsSource.text.toString())
        activity.home.cardNewsTicker.performClick()
        idle()
        assertTrue(activity.shownFragment() is NewsFeatureFragment)
    }

    @Test
    fun allSitesListsTheSitesAddsOneAndOpensATappedSite() {
        val activity = launchMain()
        activity.home.shortcutAllSites.performClick()
        idle()
        fun screen() = activity.shownFragment()!!.requireView()
        fun sites() = screen().findViewById<RecyclerView>(R.id.recyclerView_sites)
        val grid = sites().layoutManager as GridLayoutManager
        // 14 categories of 73 sites, four to a row under a header that spans it
        assertEquals(87, sites().adapter!!.itemCount)
        // The grid has 4 spans; position 0 is a header spanning all four, and position 1 is a site
        // taking one cell.
        assertEquals(listOf(4, 4, 1), listOf(grid.spanCount, grid.spanSizeLookup.getSpanSize(0), grid.spanSizeLookup.getSpanSize(1)))

        screen().findViewById<View>(R.id.fab_add_site).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's custom view holds the name field first and the address field second.
        val inputs = shadowOf(dialog).view as ViewGroup
        (inputs.getChildAt(0) as EditText).setText("Local")
        (inputs.getChildAt(1) as EditText).setText("example.org")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Adding one site grows the list by two rows, from 87 to 89.
        assertEquals(89, sites().adapter!!.itemCount)

        activity.back()
        activity.home.shortcutAllSites.performClick()
        idle()
        sites().row(88).performClick()
        idle()
        assertEquals("https://example.org", activity.webTab.loadedUrl)
    }
}
