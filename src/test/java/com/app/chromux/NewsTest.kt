/*
 * Tests the news screen through the real MainActivity and network stack, plus NewsDatabase,
 * RssParser and NewsUpdateWorker on their own. setUp marks the network online and starts a
 * MockWebServer, then makes it the JVM-wide proxy. From then on every fetch reaches the server,
 * which answers from the feeds map by absolute URL and with 503 otherwise. A test decides which
 * feeds exist by filling feeds before choosing a category chip. The UI helpers wait until loading
 * ends or the cards show the expected titles, because fetching and list diffing run off the main
 * thread. The Room singleton is closed and cleared before and after each test, and the proxy is
 * restored.
 */
package com.app.chromux

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.news.data.NewsDatabase
import com.app.chromux.news.data.NewsRoomDatabase
import com.app.chromux.news.data.RssParser
import com.app.chromux.news.model.FeedSource
import com.app.chromux.news.model.NewsCategory
import com.app.chromux.news.model.NewsLanguage
import com.app.chromux.news.model.RssItem
import com.app.chromux.news.workers.NewsUpdateWorker
import com.app.chromux.utils.BookmarkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Tall enough for every card of a feed to be laid out
@Config(qualifiers = "w360dp-h2000dp")
class NewsTest {
    /**
     * Started in setUp and shut down in tearDown.
     */
    private val server = MockWebServer()
    // Feed bodies by absolute URL; anything else answers 503, which OkHttp does not cache
    private val feeds = ConcurrentHashMap<String, String>()
    /**
     * Captured when the instance is created, before setUp replaces it, so tearDown can put it
     * back.
     */
    private val systemProxy = ProxySelector.getDefault()
    /**
     * One fixed base time, so the feed dates and the expected "ago" labels agree.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Clears any database left open by a previous test in the same process.
        resetNewsDatabase()
        // The device is online (Robolectric's network has no internet capability by default)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Adds the internet capability to the active network, so the app sees itself online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        server.dispatcher = object : Dispatcher() {
            // Through a proxy the request line carries the absolute URL
            override fun dispatch(request: RecordedRequest): MockResponse =
                feeds[request.requestLine.split(" ")[1]]?.let { MockResponse().setBody(it) }
                    ?: MockResponse().setResponseCode(503)
        }
        server.start()
        // The feed addresses are fixed in RssRepository: the JVM's proxy leads them to the local server
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI goes to the local server, so no request leaves the machine.
            override fun select(uri: URI) = listOf(server.toProxyAddress())
            // Failures are left to the caller; the proxy needs no fallback.
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
    }

    @After
    fun tearDown() {
        // Restores the default proxy for later tests in the same JVM.
        ProxySelector.setDefault(systemProxy)
        server.shutdown()
        resetNewsDatabase()
    }

    @Test
    fun categoryChipShowsItsFeedNewestFirst() {
        // The items are given out of date order; the screen must show them newest first.
        feeds[CNN] = rss("Older" to now - 2 * HOUR, "Fresh" to now - 5 * MINUTE, "Oldest" to now - 3 * DAY)
        val news = openWorld("Fresh", "Older", "Oldest")
        // 5 minutes shows as "5m ago" and 2 hours as "2h ago"; 3 days falls back to a "MMM dd"
        // date in the default locale.
        assertEquals(listOf("5m ago", "2h ago", SimpleDateFormat("MMM dd", Locale.getDefault()).format(Date(now - 3 * DAY))),
            news.cards().map { it.text(R.id.time) })
        // The expected source label is the host of the links rss() builds, with a capital first
        // letter.
        assertEquals("Edition.cnn.com", news.cards()[0].text(R.id.news_source))
        // The description comes from rss()'s "About <title>" text.
        assertEquals("About Fresh", news.cards()[0].text(R.id.news_description))

        // A category with nothing cached yet is fetched, not left showing the previous category
        feeds[ARS] = rss("Chips" to now - HOUR)
        // The Tech chip reads the ARS address.
        news.choose("Tech")
        waitFor { news.titles() == listOf("Chips") }
    }

    @Test
    fun storedItemsShowWithTheServerGone() {
        feeds[CNN] = rss("Fresh" to now - MINUTE, "Older" to now - HOUR)
        openWorld("Fresh", "Older")
        // runBlocking lets the suspend call run on the test thread.
        val stored = runBlocking { NewsDatabase(context).getCachedNewsItems() }
        assertEquals(listOf("https://edition.cnn.com/Fresh", "https://edition.cnn.com/Older"), stored.map { it.link })

        // With the server gone, the new activity can only show what was stored.
        server.shutdown()
        val again = openNews()
        waitFor { again.titles() == listOf("Fresh", "Older") }
    }

    @Test
    fun leavingNewsDuringAFetchAndComingBackShowsTheChosenCategory() {
        val errors = mutableListOf<Throwable>()
        // The test thread is the one that runs Robolectric's main looper.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Collects exceptions thrown on this thread, so a late feed result that crashes the
        // detached screen is recorded instead of ending the test.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> errors += e }
        try {
            val news = openNews()
            feeds[CNN] = rss("Fresh" to now - MINUTE)
            // The server answers only once the user has left for another screen
            val gate = CountDownLatch(1)
            // Keeps the feeds-map dispatcher, so only the answer's timing changes.
            val answer = server.dispatcher
            server.dispatcher = object : Dispatcher() {
                // Holds each server thread for up to 5 seconds, until the gate opens.
                override fun dispatch(request: RecordedRequest) = answer.dispatch(request.also { gate.await(5, TimeUnit.SECONDS) })
            }
            // Starts a World fetch that cannot finish yet.
            news.requireView().findViewById<ChipGroup>(R.id.chip_group).children.first { (it as Chip).text == "World" }.performClick()
            val activity = news.requireActivity() as MainActivity
            // Replaces the news screen while its fetch is still pending.
            activity.openFragment(BookmarksFragment())
            TestSupport.idle()
            // Releases the answer after the user has left.
            gate.countDown()
            // waitFor is expected to time out when nothing goes wrong; runCatching swallows that
            // failure, so this only gives a late result 2 seconds to surface an error.
            runCatching { waitFor(2_000) { errors.isNotEmpty() } }
            assertEquals(emptyList<Throwable>(), errors)
            // Back to the news screen, whose view is created anew.
            activity.supportFragmentManager.popBackStack()
            // news.view is null until the view is recreated, so that is checked before reading
            // titles.
            waitFor { news.view != null && news.titles() == listOf("Fresh") }
            // Exactly one chip must be checked, and it must be World.
            val checked = news.requireView().findViewById<ChipGroup>(R.id.chip_group).children.single { (it as Chip).isChecked }
            assertEquals("World", (checked as Chip).text)
        } finally {
            // Restored even if an assertion fails.
            main.uncaughtExceptionHandler = handler
        }
    }

    @Test
    fun categoryChosenDuringALoadIsFetchedWhenItReturns() {
        val news = openNews()
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        feeds[ARS] = rss("Chips" to now - HOUR)
        // A lazy sequence: the chips are looked up each time it is read.
        val chips = news.requireView().findViewById<ChipGroup>(R.id.chip_group).children.map { it as Chip }
        chips.first { it.text == "World" }.performClick()
        // The World fetch is still in flight, since the server answers on its own thread.
        assertTrue(news.isLoading)
        // A second category chosen during that load must be fetched once the load ends, rather
        // than dropped.
        chips.first { it.text == "Tech" }.performClick()
        waitFor { news.titles() == listOf("Chips") }
    }

    @Test
    fun hindiReaderGetsTheEnglishFeedsOfACategoryWithoutHindiOnes() {
        // commit writes at once, so the language is stored before the screen starts.
        prefs("news_settings").edit().putString("news_language", "hi").commit()
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        // The World chip must still show the English feed when the reader's language is Hindi.
        openWorld("Fresh")
    }

    @Test
    fun saveAddsABookmarkAndSaysSavedOnlyWhenAdded() {
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        val news = openWorld("Fresh")
        val save = news.cards()[0].findViewById<View>(R.id.save_btn)
        save.performClick()
        waitFor { "Saved to Bookmarks" in snackbarTexts(news) }
        // The bookmark stores the article link.
        assertEquals(listOf("https://edition.cnn.com/Fresh"), BookmarkManager.getInstance().getAllBookmarks(context).map { it.url })

        // Once the first message is gone, saving the same article again adds nothing and says nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(snackbarTexts(news).isEmpty())
        // Saving an article that is already bookmarked.
        save.performClick()
        TestSupport.idle()
        assertTrue(snackbarTexts(news).isEmpty())
        // Still one bookmark: no duplicate was added.
        assertEquals(1, BookmarkManager.getInstance().getAllBookmarks(context).size)
    }

    @Test
    fun shareStartsAChooserWithTitleAndLink() {
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        val news = openWorld("Fresh")
        news.cards()[0].findViewById<View>(R.id.share_button).performClick()
        val chooser = shadowOf(news.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the title, a blank line, then the link.
        assertEquals("Fresh\n\nhttps://edition.cnn.com/Fresh", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tapOpensTheArticleInAWebTab() {
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        val news = openWorld("Fresh")
        val activity = news.requireActivity() as MainActivity
        news.cards()[0].performClick()
        // Opening a tab happens asynchronously, so this waits for a WebFragment showing the link.
        waitFor { (activity.shownFragment() as? WebFragment)?.getCurrentUrlString() == "https://edition.cnn.com/Fresh" }
        // The tab manager's active tab must hold the same address.
        assertEquals("https://edition.cnn.com/Fresh", activity.tabManager?.getActiveTab()?.url)
    }

    @Test
    fun languageDialogStoresTheChoiceAndReloads() {
        val news = openNews()
        news.requireView().findViewById<View>(R.id.btn_language).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first list item sets the language to "hi".
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals("hi", prefs("news_settings").getString("news_language", null))
        assertTrue(news.isHindiLanguage)
        // Choosing an item closes the dialog.
        assertFalse(dialog.isShowing)
        // The feeds of the new language are loading
        assertTrue(news.isLoading)
        // Waits for the reload to finish, so it does not run past the test.
        waitFor { !news.isLoading }
    }

    @Test
    fun pullToRefreshFetchesAgain() {
        // The feeds map is empty, so every fetch gets a 503.
        val news = openNews().apply { choose("World") }
        // The server failed: the placeholders show until the user pulls to refresh
        waitFor { news.titles().first().startsWith("Chromux Browser") }
        feeds[CNN] = rss("Fresh" to now - MINUTE)
        val swipe = news.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // What the layout does at the end of a pull gesture
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { news.titles() == listOf("Fresh") }
        // The fragment clears the refresh indicator after the load.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun workerPrefetchesTheFeedsAndSucceeds() {
        val worker = TestListenableWorkerBuilder.from(context, NewsUpdateWorker::class.java).build()
        // doWork runs on the test thread; with no feeds mapped the server answers 503, and the
        // worker must still report success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // Shows that the worker's fetches reached the proxy server.
        assertTrue(server.requestCount > 0)
    }

    @Test
    fun refreshKeepsReadAndBookmarkFlags() = runBlocking {
        val database = NewsDatabase(context)
        val read = item("read")
        val saved = item("saved")
        // Caches both items, then marks one read and one bookmarked.
        database.cacheNewsItems(listOf(read, saved))
        database.markAsRead(read)
        database.toggleBookmark(saved)
        // A refresh brings the same links back, one with a new title.
        database.cacheNewsItems(listOf(read.copy(title = "read again"), saved))
        // The read and bookmark flags survive the re-cache, while the title is updated.
        assertEquals(listOf(read.link), database.getReadArticleLinks())
        assertEquals(listOf(saved.link), database.getBookmarkedNews().map { it.link })
        assertEquals("read again", database.getCachedNewsItems().first { it.link == read.link }.title)
    }

    @Test
    fun parserReadsRssAndAtomWithImagesAndDates() {
        // Every parsed item must take its category and language from this source.
        val source = FeedSource("Test", "http://example.com/feed", NewsCategory.SCIENCE, NewsLanguage.HINDI)
        // The three items carry their images in three ways: an enclosure, a media:content element
        // and an img tag inside the description.
        val rssItems = RssParser().parseRssFeed("""<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/"><channel>
            <item><title>A &amp; B</title><link>https://e.com/a</link><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>
              <enclosure url="https://e.com/a.jpg" type="image/jpeg"/></item>
            <item><title>M</title><link>https://e.com/m</link><pubDate>Wed, 01 May 2024 10:00:00 +0530</pubDate>
              <media:content url="https://e.com/m.png" medium="image"/></item>
            <item><title>I</title><link>https://e.com/i</link>
              <description><![CDATA[<p>Text <img src="https://e.com/i.gif"></p>]]></description></item>
            </channel></rss>""", source)
        // The &amp; entity is decoded.
        assertEquals(listOf("A & B", "M", "I"), rssItems.map { it.title })
        assertEquals(listOf("https://e.com/a.jpg", "https://e.com/m.png", "https://e.com/i.gif"), rssItems.map { it.imageUrl })
        // 04:00 GMT on 10 Jun 2003 is 1055217600000 ms; 10:00 at +0530 on 1 May 2024 is 04:30 UTC,
        // 1714537800000 ms. The third item has no pubDate, so only the first two dates are
        // checked.
        assertEquals(listOf(1055217600000, 1714537800000), rssItems.take(2).map { it.publishDate })
        // The HTML in the CDATA description is stripped down to its text.
        assertEquals("Text", rssItems[2].description)
        assertTrue(rssItems.all { it.category == NewsCategory.SCIENCE && it.language == NewsLanguage.HINDI })

        // An Atom feed: the link comes from href with rel="alternate", and the image from the
        // escaped HTML in the summary.
        val atom = RssParser().parseRssFeed("""<feed xmlns="http://www.w3.org/2005/Atom"><entry><title>Atom</title>
            <link rel="alternate" href="https://e.com/atom"/><published>2024-05-01T04:30:00.123Z</published>
            <summary type="html">&lt;img src="https://e.com/t.jpg"&gt;Sum</summary></entry></feed>""", source).single()
        assertEquals(listOf("https://e.com/atom", "https://e.com/t.jpg", "Sum"), listOf(atom.link, atom.imageUrl, atom.description))
        // 04:30:00.123Z is expected as 1714537800000, so the .123 milliseconds are dropped.
        assertEquals(1714537800000, atom.publishDate)
    }

    private fun openNews(): NewsFeatureFragment {
        val activity = launchMain()
        // Selecting the bottom navigation item switches screens asynchronously.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_news
        // Waits until the news fragment is shown and its first load has ended.
        waitFor { (activity.shownFragment() as? NewsFeatureFragment)?.isLoading == false }
        return activity.shownFragment() as NewsFeatureFragment
    }

    // The list diffs on a background thread: wait until the cards show the feed
    private fun openWorld(vararg expected: String) = openNews().apply {
        choose("World")
        waitFor { titles() == expected.toList() }
    }

    private fun NewsFeatureFragment.choose(category: String) {
        // Fails if no chip has this text.
        requireView().findViewById<ChipGroup>(R.id.chip_group).children.first { (it as Chip).text == category }.performClick()
        // Waits only for the load to end; callers that need the cards wait for the titles as well.
        waitFor { !isLoading }
    }

    private fun NewsFeatureFragment.cards(): List<View> =
        requireView().findViewById<RecyclerView>(R.id.recycler_view).children.toList()

    private fun NewsFeatureFragment.titles() = cards().map { it.text(R.id.news_title) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun snackbarTexts(news: NewsFeatureFragment): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            // isShown is true only when the view and all its ancestors are visible, so hidden
            // snackbars are skipped.
            if (view.id == com.google.android.material.R.id.snackbar_text && view.isShown) found += (view as TextView).text.toString()
            (view as? android.view.ViewGroup)?.children?.forEach { walk(it) }
        }
        walk(news.requireActivity().window.decorView)
        return found
    }

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun item(name: String) =
        RssItem(name, "https://e.com/$name", "", null, NewsCategory.WORLD, NewsLanguage.ENGLISH, now)

    /**
     * Builds an RSS 2.0 body with one item per pair. The link is the World feed's host plus the
     * title, and the pubDate is in RFC 822 form with Locale.US names and the default time zone's
     * offset.
     */
    private fun rss(vararg items: Pair<String, Long>) = items.joinToString("", "<rss version=\"2.0\"><channel>", "</channel></rss>") { (title, date) ->
        "<item><title>$title</title><link>https://edition.cnn.com/$title</link><description>About $title</description>" +
            "<pubDate>${SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date(date))}</pubDate></item>"
    }

    // The Room database is one per process: each test starts on a fresh one
    private fun resetNewsDatabase() {
        // Reads the database class's private static INSTANCE field through reflection.
        val field = NewsRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as NewsRoomDatabase?)?.close()
        // A null INSTANCE makes the next use build a new database.
        field.set(null, null)
    }

    private companion object {
        /**
         * Address of the World category's feed.
         */
        const val CNN = "http://rss.cnn.com/rss/edition.rss"
        /**
         * Address of the Tech category's feed.
         */
        const val ARS = "http://feeds.arstechnica.com/arstechnica/index"
        const val MINUTE = 60_000L
        /**
         * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
         */
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
