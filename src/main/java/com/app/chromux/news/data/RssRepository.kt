/*
 * Collects news items from a built-in list of RSS feeds, keeps them in a local database with a
 * one-hour freshness stamp in shared preferences, and serves them filtered by category, preferred
 * language and read state. getFeedItems answers from the cache while the stamp is fresh and
 * something survives filtering; otherwise it calls refreshFeed. refreshFeed runs fetchFromNetwork,
 * which fetches sources in batches of six through fetchFromSingleSource and a shared OkHttp client
 * that also has its own disk HTTP cache. After a successful fetch, refreshFeed and prefetchNews
 * write the items, prune the old cache and then stamp the time, in that order. Failures end either
 * in an empty list or in two placeholder items built in memory. cleanup releases the client's
 * executor and pooled connections once the repository is no longer needed.
 */
package com.app.chromux.news.data

import android.content.Context
import com.app.chromux.news.model.FeedSource
import com.app.chromux.news.model.NewsCategory
import com.app.chromux.news.model.NewsLanguage
import com.app.chromux.news.model.RssItem
import com.app.chromux.utils.NetworkUtils
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Thread pools managed via coroutines with bounded concurrency.
 */
class RssRepository(private val context: Context) {

    /**
     * Every cached-item read, cache write, cache prune and read-link lookup goes through this one
     * instance.
     */
    private val database = NewsDatabase(context)
    /**
     * A single parser instance is shared by all the fetchFromSingleSource coroutines that one
     * batch runs at the same time.
     */
    private val parser = RssParser()
    /**
     * Built during construction. createHttpClient reads only the context and constants, so it does
     * not depend on fields declared later, such as allFeedSources.
     */
    private val httpClient: OkHttpClient = createHttpClient()

    companion object {
        private const val TAG = "RssRepository"
        // Drives two clocks that must agree: isCacheValid treats the database cache as fresh for 1
        // × 60 × 60 × 1000 = 3,600,000 ms, and the network interceptor stamps responses with
        // max-age 3600 seconds.
        private const val CACHE_EXPIRY_HOURS = 1
        // Batch size in fetchFromNetwork. For example, 30 sources become 5 batches of 6, and each
        // batch is awaited completely before the next one starts.
        private const val MAX_CONCURRENT_REQUESTS = 6
    }

    private fun createHttpClient(): OkHttpClient {
        // The HTTP cache lives under the app cache directory, which Android may clear when storage
        // runs low. The size limit is 20 × 1024 × 1024 = 20,971,520 bytes.
        val cacheDir = File(context.cacheDir, "http_rss_cache")
        val cache = Cache(cacheDir, 20L * 1024 * 1024)

        // OkHttp applies these dispatcher limits to calls queued with enqueue.
        // fetchFromSingleSource uses execute, so its parallelism is set by the batch size in
        // fetchFromNetwork.
        val dispatcher = Dispatcher().apply {
            maxRequests = 16
            maxRequestsPerHost = 6
        }

        // callTimeout covers the whole call, including connecting, redirects and reading the body.
        // A slow feed is therefore cut off after 10 seconds even though the read timeout alone
        // would allow 15.
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .cache(cache)
            .retryOnConnectionFailure(true)
            .callTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .addHeader("User-Agent", "Chromux-Browser/3.3 (News-Reader)")
                    .addHeader("Accept", "application/rss+xml, application/xml, text/xml")
                    .apply {
                        // The network check runs on every request. When offline, FORCE_CACHE makes
                        // OkHttp answer only from the disk cache; on a cache miss OkHttp returns a
                        // 504 response instead of touching the network, and fetchFromSingleSource
                        // turns that into an empty list.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            cacheControl(CacheControl.FORCE_CACHE)
                        }
                    }
                    .build()
                // Headers added here are part of the request that the cache and network layers
                // see; this interceptor runs before the cache.
                chain.proceed(req)
            }
            .addNetworkInterceptor { chain ->
                // Let responses be served from the HTTP cache for the cache expiry window
                val response = chain.proceed(chain.request())
                // A network interceptor only sees responses that actually came from the server.
                // header() replaces whatever Cache-Control the server sent, including values that
                // forbid caching, so every fetched feed is stored and reused for up to an hour.
                response.newBuilder()
                    .header("Cache-Control", "public, max-age=${CACHE_EXPIRY_HOURS * 60 * 60}")
                    .build()
            }
            .build()
    }

    /**
     * Each entry holds a display name, URL, category and language. This list alone decides which
     * categories have Hindi coverage, both for the Hindi-to-English fallback in fetchFromNetwork
     * and for the hindiCovers check in filterByPreferredLanguage. Adding a Hindi source to a
     * category therefore switches Hindi readers of that category from English items to Hindi ones.
     * Entry order matters only when a request uses 30 or fewer sources, because larger sets are
     * shuffled.
     */
    private val allFeedSources = listOf(
        // HINDI
        FeedSource("आज तक (Aaj Tak)", "https://www.aajtak.in/rss/top-stories", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("एनडीटीवी इंडिया (NDTV India)", "https://feeds.feedburner.com/ndtvindia-latest", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("दैनिक जागरण (Dainik Jagran)", "https://www.jagran.com/rss/news-national.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("नवभारत टाइम्स (Navbharat Times)", "https://navbharattimes.indiatimes.com/rssfeedstopstories.cms", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("जी न्यूज़ (Zee News Hindi)", "https://zeenews.india.com/hindi/rss/india-national-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("पत्रिका (Patrika)", "https://www.patrika.com/rss/india-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("एबीपी न्यूज (ABP News)", "https://news.abplive.com/rss/india-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("अमर उजाला (Amar Ujala)", "https://www.amarujala.com/rss/india-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("लाइव हिंदुस्तान (Live Hindustan)", "https://www.livehindustan.com/rss/national.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("इंडिया टीवी हिंदी (India TV Hindi)", "https://www.indiatv.in/rssfeeds/home.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("न्यूज़18 हिंदी (News18 Hindi)", "https://hindi.news18.com/rss/india.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("दैनिक भास्कर (Dainik Bhaskar)", "https://www.bhaskar.com/rss-feed/1086/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("बीबीसी हिंदी (BBC Hindi)", "https://www.bbc.com/hindi/index.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("डीडब्ल्यू हिंदी (DW Hindi)", "https://rss.dw.com/rdf/rss-hi-all", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("टीवी9 भारतवर्ष (TV9 Bharatvarsh)", "https://www.tv9hindi.com/rss/india-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("पंजाब केसरी (Punjab Kesari)", "https://www.punjabkesari.in/rss/national", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("वनइंडिया हिंदी (OneIndia Hindi)", "https://hindi.oneindia.com/rss/hindi-news-fb.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("आज का भारत (Aaj Ka Bharat)", "https://www.aajkabhart.com/feed/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("जनसत्ता (Jansatta)", "https://www.jansatta.com/feed/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("राष्ट्रीय खबर (Rashtriya Khabar)", "https://www.rashtriyakhabar.com/feed/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("प्रभात खबर (Prabhat Khabar)", "https://www.prabhatkhabar.com/rss", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("हरिभूमि (Haribhoomi)", "https://www.haribhoomi.com/rss", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("न्यूज़ 24 (News24 Hindi)", "https://news24online.com/feed/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("न्यूज़ नेशन (News Nation)", "https://www.newsnationtv.com/rss/india-news.xml", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("सुदर्शन न्यूज़ (Sudarshan News)", "https://sudarshannews.in/feed/", NewsCategory.INDIA, NewsLanguage.HINDI),
        FeedSource("हिंदुस्तान (Hindustan)", "https://www.livehindustan.com/rss/3155", NewsCategory.INDIA, NewsLanguage.HINDI),

        // ENGLISH INTERNATIONAL
        FeedSource("BBC News", "https://feeds.bbci.co.uk/news/rss.xml", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("Reuters", "https://feeds.reuters.com/reuters/topNews", NewsCategory.WORLD, NewsLanguage.ENGLISH),

        // ENGLISH INDIAN
        FeedSource("Times of India", "https://timesofindia.indiatimes.com/rssfeedstopstories.cms", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("Hindustan Times", "https://www.hindustantimes.com/feeds/rss/news/rssfeed.xml", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("Indian Express", "https://indianexpress.com/feed/", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("NDTV", "https://feeds.feedburner.com/ndtvnews-top-stories", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("The Hindu", "https://www.thehindu.com/feeder/default.rss", NewsCategory.INDIA, NewsLanguage.ENGLISH),

        // ENGLISH INTERNATIONAL +
        FeedSource("The Guardian", "https://www.theguardian.com/world/rss", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("CNN", "http://rss.cnn.com/rss/edition.rss", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("India Today", "https://www.indiatoday.in/rss/home", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("Deccan Herald", "http://www.deccanherald.com/rss/news.rss", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("The Tribune", "https://www.tribuneindia.com/rss/feed", NewsCategory.INDIA, NewsLanguage.ENGLISH),
        FeedSource("France 24", "https://www.france24.com/en/rss", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("Euronews", "http://feeds.feedburner.com/euronews/en/home", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("CBS News", "https://www.cbsnews.com/latest/rss/main", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("ABC News", "https://abcnews.go.com/abcnews/topstories", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("NPR World", "https://feeds.npr.org/1004/rss.xml", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("Washington Post", "https://feeds.washingtonpost.com/rss/world", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("FOX News", "http://feeds.foxnews.com/foxnews/world", NewsCategory.WORLD, NewsLanguage.ENGLISH),
        FeedSource("Sky News", "https://feeds.skynews.com/feeds/rss/world.xml", NewsCategory.WORLD, NewsLanguage.ENGLISH),

        FeedSource("CNBC", "https://www.cnbc.com/id/100003114/device/rss/rss.html", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("TechCrunch", "https://techcrunch.com/feed/", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("The Verge", "https://www.theverge.com/rss/index.xml", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("Gadgets 360 Hindi", "https://gadgets.ndtv.com/rss/feeds", NewsCategory.TECHNOLOGY, NewsLanguage.HINDI),
        FeedSource("Digit", "https://www.digit.in/rss.xml", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("Techradar India", "https://www.techradar.com/in/rss", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("91मोबाइल्स हिंदी (91Mobiles Hindi)", "https://www.91mobiles.com/hub/hindi/feed/", NewsCategory.TECHNOLOGY, NewsLanguage.HINDI),
        FeedSource("टेक्नो हिंदी (Techno Hindi)", "https://www.technohindi.in/feed/", NewsCategory.TECHNOLOGY, NewsLanguage.HINDI),
        FeedSource("Android Authority", "http://feed.androidauthority.com/", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("9to5Google", "https://9to5google.com/feed/", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("Engadget", "https://www.engadget.com/rss.xml", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("Ars Technica", "http://feeds.arstechnica.com/arstechnica/index", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("XDA Developers", "https://www.xda-developers.com/feed/", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("Wired", "https://www.wired.com/feed/rss", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),
        FeedSource("BuzzFeed Tech", "https://www.buzzfeed.com/tech.xml", NewsCategory.TECHNOLOGY, NewsLanguage.ENGLISH),

        FeedSource("Economic Times", "https://economictimes.indiatimes.com/rssfeedstopstories.cms", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("Business Standard", "https://www.business-standard.com/rss/home_page_top_stories.rss", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("LiveMint", "https://www.livemint.com/rss/news", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("Moneycontrol", "https://www.moneycontrol.com/rss/latestnews.xml", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("अनकट (Uncut Hindi Business)", "https://hindi.theuncut.in/feed/", NewsCategory.BUSINESS, NewsLanguage.HINDI),
        FeedSource("बिज़नेस कक्षा (Business Kaksha)", "https://businesskaksha.com/feed/", NewsCategory.BUSINESS, NewsLanguage.HINDI),
        FeedSource("Business Insider", "https://markets.businessinsider.com/rss/news", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("Financial Express", "https://www.financialexpress.com/rss", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("Forbes", "https://www.forbes.com/business/feed/", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),
        FeedSource("Yahoo Finance", "https://finance.yahoo.com/news/rssindex", NewsCategory.BUSINESS, NewsLanguage.ENGLISH),

        FeedSource("ESPN Cricket", "https://www.espncricinfo.com/rss/content/story/feeds/0.xml", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("Sportskeeda Hindi", "https://www.sportskeeda.com/go/feed/cricket", NewsCategory.SPORTS, NewsLanguage.HINDI),
        FeedSource("NDTV Sports", "https://sports.ndtv.com/rss/all", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("Indian Express Sports", "https://indianexpress.com/section/sports/feed/", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("क्रिकबज़ हिंदी (Cricbuzz Hindi)", "https://m.hindi.cricbuzz.com/rss/news", NewsCategory.SPORTS, NewsLanguage.HINDI),
        FeedSource("स्पोर्ट्स तक (Sports Tak)", "https://www.sportstak.in/rss/india.xml", NewsCategory.SPORTS, NewsLanguage.HINDI),
        FeedSource("Sky Sports", "https://www.skysports.com/rss/11095", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("CBS Sports", "https://www.cbssports.com/rss/headlines/", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("Fox Sports", "https://api.foxsports.com/v1/rss?partnerKey=YOUR_PARTNER_KEY", NewsCategory.SPORTS, NewsLanguage.ENGLISH),
        FeedSource("Yahoo Sports", "https://sports.yahoo.com/rss/", NewsCategory.SPORTS, NewsLanguage.ENGLISH),

        FeedSource("Filmfare Hindi", "https://www.filmfare.com/rss/latest-news.xml", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("Bollywood Hungama", "https://www.bollywoodhungama.com/rss/news.xml", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("Pinkvilla", "https://www.pinkvilla.com/hi/feed", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("Zoom TV", "https://www.zoomtventertainment.com/rssfeedstopstories.cms", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("एबीपी शोबिज़ (ABP Showbiz)", "https://news.abplive.com/entertainment/bollywood/feed", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("दादासाहेब फाल्के टाइम्स", "https://www.dadasahebphalketimes.in/feed/", NewsCategory.ENTERTAINMENT, NewsLanguage.HINDI),
        FeedSource("Variety", "https://variety.com/feed/", NewsCategory.ENTERTAINMENT, NewsLanguage.ENGLISH),
        FeedSource("Hollywood Reporter", "https://www.hollywoodreporter.com/feed/", NewsCategory.ENTERTAINMENT, NewsLanguage.ENGLISH),
        FeedSource("TMZ", "https://www.tmz.com/rss.xml", NewsCategory.ENTERTAINMENT, NewsLanguage.ENGLISH),
        FeedSource("E! Online", "https://www.eonline.com/syndication/rss/top_stories", NewsCategory.ENTERTAINMENT, NewsLanguage.ENGLISH),
        FeedSource("Entertainment Weekly", "https://ew.com/feed/", NewsCategory.ENTERTAINMENT, NewsLanguage.ENGLISH),

        FeedSource("Autocar India", "http://www.autocarindia.com/RSS/RSS.ashx", NewsCategory.AUTO, NewsLanguage.ENGLISH),
        FeedSource("Team-BHP", "https://www.team-bhp.com/rss-feed", NewsCategory.AUTO, NewsLanguage.ENGLISH),
        FeedSource("TOI Auto", "https://timesofindia.indiatimes.com/auto/news/rssfeed.cms", NewsCategory.AUTO, NewsLanguage.ENGLISH),

        FeedSource("IGN", "http://feeds.ign.com/ign/news", NewsCategory.GAMING, NewsLanguage.ENGLISH),
        FeedSource("Polygon", "https://www.polygon.com/rss/index.xml", NewsCategory.GAMING, NewsLanguage.ENGLISH),
        FeedSource("GamesSpot", "https://www.gamespot.com/feeds/news/", NewsCategory.GAMING, NewsLanguage.ENGLISH),

        FeedSource("WebMD News", "http://rssfeeds.webmd.com/rss/rss.aspx?RSSSource=rss_public_health_news", NewsCategory.HEALTH, NewsLanguage.ENGLISH),
        FeedSource("ScienceDaily Health", "https://www.sciencedaily.com/rss/top/health.xml", NewsCategory.HEALTH, NewsLanguage.ENGLISH),
        FeedSource("Healthline", "https://www.healthline.com/feeds/rss", NewsCategory.HEALTH, NewsLanguage.ENGLISH),

        FeedSource("ScienceDaily", "https://www.sciencedaily.com/rss/top/science.xml", NewsCategory.SCIENCE, NewsLanguage.ENGLISH),
        FeedSource("NASA", "https://www.nasa.gov/rss/dyn/breaking_news.rss", NewsCategory.SCIENCE, NewsLanguage.ENGLISH),
        FeedSource("Space.com", "https://www.space.com/feeds/all", NewsCategory.SCIENCE, NewsLanguage.ENGLISH),

        FeedSource("Vogue India", "https://www.vogue.in/feed/rss", NewsCategory.LIFESTYLE, NewsLanguage.ENGLISH),
        FeedSource("MensXP", "https://www.mensxp.com/rss/latest.xml", NewsCategory.LIFESTYLE, NewsLanguage.ENGLISH),
        FeedSource("Femina", "https://www.femina.in/feeds/feeds-rss-latest.xml", NewsCategory.LIFESTYLE, NewsLanguage.ENGLISH),

        FeedSource("Livemint Politics", "https://www.livemint.com/rss/politics", NewsCategory.POLITICS, NewsLanguage.ENGLISH),
        FeedSource("NDTV Politics", "https://feeds.feedburner.com/ndtvnews-politics-news", NewsCategory.POLITICS, NewsLanguage.ENGLISH),
        FeedSource("India Today Politics", "https://www.indiatoday.in/rss/1206514", NewsCategory.POLITICS, NewsLanguage.ENGLISH),

        FeedSource("Conde Nast Traveller", "https://www.cntraveller.in/feed/", NewsCategory.TRAVEL, NewsLanguage.ENGLISH),
        FeedSource("Lonely Planet", "https://www.lonelyplanet.com/news/rss", NewsCategory.TRAVEL, NewsLanguage.ENGLISH),
    )


    /**
     * The setting is read again on every call, so a change applies to the next fetch or filter
     * without recreating the repository. Lowercasing lets "Hindi" match "hindi". A missing key
     * gives "auto", and a stored null is caught by the elvis operator. Any value other than the
     * four names the callers match means no language filtering.
     */
    private fun getPreferredLanguage(): String {
        val prefs = context.getSharedPreferences("news_settings", Context.MODE_PRIVATE)
        return prefs.getString("news_language", "auto")?.lowercase(Locale.getDefault()) ?: "auto"
    }

    private fun resolveFeedSources(): List<FeedSource> {
        return when (getPreferredLanguage()) {
            "hi", "hindi" -> allFeedSources.filter { it.language == NewsLanguage.HINDI }
            "en", "english" -> allFeedSources.filter { it.language == NewsLanguage.ENGLISH }
            else -> allFeedSources
        }
    }

    /**
     * Public API: Get feed items — cached first, then network
     */
    suspend fun getFeedItems(category: NewsCategory = NewsCategory.ALL): List<RssItem> =
        withContext(Dispatchers.IO) {
            // The order is cache check first, then network. A fresh stamp plus a non-empty
            // filtered result avoids the network entirely.
            try {
                // Filter by category from cache
                if (isCacheValid()) {
                    // getCachedItems returns the whole cache regardless of category, so the three
                    // filters below narrow it down step by step.
                    var items = getCachedItems()
                    items = filterByCategory(items, category)
                    // The category is passed along so the Hindi check can fall back to English
                    // items for categories that have no Hindi source.
                    items = filterByPreferredLanguage(items, category)
                    // Read-link removal runs last so it only checks items that survived the
                    // cheaper in-memory filters.
                    items = filterReadItems(items)
                    // If the cache is fresh but every matching item has been read or filtered out,
                    // control falls through to a network refresh. The refreshed list is not
                    // filtered for read items.
                    if (items.isNotEmpty()) {
                        return@withContext items
                    }
                }

                // Fetch fresh
                return@withContext refreshFeed(category)

            } catch (e: Exception) {
                // refreshFeed, getCachedItems, isCacheValid and filterReadItems all catch their
                // own exceptions, so this catch handles anything else that throws. It gives the
                // two placeholders rather than an empty list.
                return@withContext getEmergencyFallbackData()
            }
        }

    /**
     * NewsCategory.ALL returns the input list itself, without copying it.
     */
    private fun filterByCategory(items: List<RssItem>, category: NewsCategory): List<RssItem> {
        return if (category != NewsCategory.ALL) items.filter { it.category == category } else items
    }

    private fun filterByPreferredLanguage(items: List<RssItem>, category: NewsCategory): List<RssItem> {
        // Read on each call, like the other language lookups, so all three of them see the current
        // setting.
        val lang = getPreferredLanguage()
        return when (lang) {
            "hi", "hindi" -> {
                // A category that no Hindi source covers keeps its English items, from the sources
                // that fetchFromNetwork falls back to
                val hindiCovers = allFeedSources.any { it.language == NewsLanguage.HINDI && (category == NewsCategory.ALL || it.category == category) }
                // Worked case: with "hindi" and SPORTS, a Hindi sports source exists, so only
                // Hindi items are kept. With AUTO, no Hindi source exists, so only English items
                // are kept. Items in any other language are dropped either way.
                items.filter { it.language == if (hindiCovers) NewsLanguage.HINDI else NewsLanguage.ENGLISH }
            }
            "en", "english" -> items.filter { it.language == NewsLanguage.ENGLISH }
            else -> items // auto: return all
        }
    }

    /**
     * Returns the items whose link is not recorded as read.
     */
    private suspend fun filterReadItems(items: List<RssItem>): List<RssItem> {
        return try {
            // A hash set makes each membership check constant time, instead of scanning the
            // read-link list once per item.
            val readLinks = database.getReadArticleLinks().toHashSet()
            items.filter { it.link !in readLinks }
        } catch (e: Exception) {
            // If the read-link lookup fails, everything is shown, read or not, rather than
            // nothing.
            items
        }
    }

    /**
     * Force refresh
     */
    suspend fun refreshFeed(category: NewsCategory = NewsCategory.ALL): List<RssItem> =
        withContext(Dispatchers.IO) {
            try {
                // fetchFromNetwork has already selected sources by category and language, kept the
                // newest 100 items and filtered them by language.
                val items = fetchFromNetwork(category)
                if (items.isNotEmpty()) {
                    // Writes happen before the timestamp update, so an exception here skips the
                    // stamp and the cache stays stale, which forces another fetch next time.
                    database.cacheNewsItems(items)
                    database.clearOldCache()
                    // The stamp is not tied to a category. After a SPORTS refresh, a call for any
                    // category reads the cache for the next hour and goes to the network only if
                    // filtering leaves nothing.
                    updateCacheTimestamp()
                    // The filters are applied again to the fetched list rather than reading back
                    // from the database, so the caller gets exactly this fetch's items.
                    filterByPreferredLanguage(filterByCategory(items, category), category)
                } else {
                    // An empty fetch leaves the database and the timestamp untouched, so older
                    // cached items stay available to getOfflineNews and searchNews.
                    getEmergencyFallbackData()
                }
            } catch (e: Exception) {
                getEmergencyFallbackData()
            }
        }

    /**
     * Full feed refresh - fetches all sources for background prefetch.
     */
    suspend fun prefetchNews() {
        // Returns nothing; callers learn about success only through later cache reads.
        withContext(Dispatchers.IO) {
            try {
                // Offline runs stop here, so a prefetch never falls back to the forced-cache HTTP
                // path set up in the interceptor.
                if (!NetworkUtils.isNetworkAvailable(context)) return@withContext
                // A fresh cache is never overwritten, so repeated scheduling within the hour does
                // no network work.
                if (isCacheValid()) return@withContext

                // Always fetches for NewsCategory.ALL, which uses at most 30 randomly chosen
                // sources.
                val items = fetchFromNetwork(NewsCategory.ALL)
                // Unlike refreshFeed, an empty fetch produces no placeholders; it simply does
                // nothing. Every exception is swallowed.
                if (items.isNotEmpty()) {
                    database.cacheNewsItems(items)
                    database.clearOldCache()
                    updateCacheTimestamp()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Get offline cached news - for offline mode.
     */
    suspend fun getOfflineNews(): List<RssItem> {
        // Returns the whole cache with no age, category, language or read filtering, and an empty
        // list if the database read fails.
        return getCachedItems()
    }

    /**
     * Get items by category.
     */
    suspend fun getItemsByCategory(category: NewsCategory): List<RssItem> {
        // Delegates unchanged, including the cache-first order and the placeholder results.
        return getFeedItems(category)
    }

    /**
     * Check if cache is expired.
     */
    fun isCacheExpired(): Boolean {
        // Also true when no stamp was ever written, because the stamp defaults to 0, and when
        // reading preferences throws.
        return !isCacheValid()
    }

    suspend fun searchNews(query: String): List<RssItem> = withContext(Dispatchers.IO) {
        // Kotlin's lowercase() without arguments uses the invariant locale. A blank query becomes
        // "", which every string contains, so it matches all items.
        try {
            val items = getCachedItems()
            val searchTerm = query.lowercase().trim()
            // A non-empty cache is searched whatever its age. This path matches the title or the
            // description.
            if (items.isNotEmpty()) {
                return@withContext items.filter { item ->
                    item.title.lowercase().contains(searchTerm) ||
                    item.description.lowercase().contains(searchTerm)
                }
            }
            // Reached only when the cache is empty. This may trigger a network refresh or return
            // the placeholders, and this path matches titles only.
            val allItems = getFeedItems(NewsCategory.ALL)
            allItems.filter { item ->
                item.title.lowercase().contains(searchTerm)
            }
        } catch (e: Exception) {
            // Any failure gives an empty result rather than placeholders, so callers can tell "no
            // matches" apart from loaded news.
            emptyList()
        }
    }

    /**
     * Returns whether the last successful cache write falls within CACHE_EXPIRY_HOURS.
     */
    private fun isCacheValid(): Boolean {
        return try {
            val prefs = context.getSharedPreferences("news_cache", Context.MODE_PRIVATE)
            // The default of 0 makes the elapsed time equal the current epoch time, far over the
            // limit, so a first run is always stale.
            val lastUpdate = prefs.getLong("last_update", 0)
            val now = System.currentTimeMillis()
            val maxAgeMs = CACHE_EXPIRY_HOURS * 60 * 60 * 1000L
            // Example: stamp at t, check at t + 3,540,000 ms gives 3,540,000 < 3,600,000, so the
            // cache is valid; at t + 3,600,000 it is stale. If the clock moves back before the
            // stamp, the difference is negative and the cache counts as valid.
            now - lastUpdate < maxAgeMs
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Records the current time as the last successful cache write.
     */
    private fun updateCacheTimestamp() {
        try {
            val prefs = context.getSharedPreferences("news_cache", Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an isCacheValid call right afterwards already sees the new stamp.
            prefs.edit().putLong("last_update", System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Database errors become an empty list, which every caller treats as "no cache".
     */
    private suspend fun getCachedItems(): List<RssItem> = withContext(Dispatchers.IO) {
        try { database.getCachedNewsItems() } catch (e: Exception) { emptyList() }
    }

    /**
     * Network fetch with bounded concurrency (parallel, 6 at a time)
     */
    private suspend fun fetchFromNetwork(category: NewsCategory = NewsCategory.ALL): List<RssItem> = coroutineScope {
        // The coroutineScope makes the function wait for every async fetch it starts.
        // fetchFromSingleSource catches its own exceptions, so one failing feed yields an empty
        // list for that source instead of cancelling the batch.
        try {
            // Filter sources by category
            var sources = allFeedSources
            // Source selection mirrors the item filters: category first, then language.
            if (category != NewsCategory.ALL) {
                sources = sources.filter { it.category == category }
            }

            // Filter sources by preferred language
            val pref = getPreferredLanguage()
            // null means "auto" or an unknown value, which keeps sources in every language.
            val langFilter = when(pref) {
                "hi", "hindi" -> NewsLanguage.HINDI
                "en", "english" -> NewsLanguage.ENGLISH
                else -> null
            }

            if (langFilter != null) {
                val filteredSources = sources.filter { it.language == langFilter }
                // Only Hindi has a fallback. With "english" and a category that has no English
                // source, sources becomes empty, nothing is fetched, and refreshFeed returns the
                // placeholders.
                if (filteredSources.isEmpty() && langFilter == NewsLanguage.HINDI) {
                    // Fallback to English sources when no Hindi source covers the category
                    sources = sources.filter { it.language == NewsLanguage.ENGLISH }
                } else {
                    // The non-empty Hindi list or the English list replaces the category-filtered
                    // list.
                    sources = filteredSources
                }
            }

            // If "All" category, limit to avoid downloading too much
            if (category == NewsCategory.ALL && sources.size > 30) {
                // A fresh random subset is taken on each call, so successive full refreshes can
                // cache different outlets.
                sources = sources.shuffled().take(30)
            }

            // Parallel fetch with MAX_CONCURRENT_REQUESTS
            val allItems = mutableListOf<RssItem>()

            // Each batch starts up to six fetches and awaits them all before the next batch
            // begins. One slow feed can hold up its batch for as long as callTimeout allows, so 5
            // batches can take about 50 seconds in the worst case.
            sources.chunked(MAX_CONCURRENT_REQUESTS).forEach { batch ->
                val deferredResults = batch.map { source ->
                    async(Dispatchers.IO) {
                        fetchFromSingleSource(source)
                    }
                }

                // flatten joins the batch's lists in source order; that order is discarded by the
                // sort below.
                val batchResults = deferredResults.awaitAll().flatten()
                // allItems is only touched here, after awaitAll, so the async fetches never write
                // to it at the same time.
                allItems.addAll(batchResults)
            }

            // Newest items first by publishDate, capped at 100 before language filtering. With a
            // Hindi or English setting, the filter can drop items and leave fewer than 100.
            return@coroutineScope filterByPreferredLanguage(
                allItems
                    .sortedByDescending { it.publishDate }
                    .take(100), // Max 100 items
                category
            )
        } catch (e: Exception) {
            // Unexpected errors give an empty list, which refreshFeed turns into placeholders and
            // prefetchNews ignores.
            emptyList()
        }
    }

    /**
     * Runs the blocking HTTP call on the IO dispatcher, so the calling thread never waits on the
     * network.
     */
    private suspend fun fetchFromSingleSource(source: FeedSource): List<RssItem> = withContext(Dispatchers.IO) {
        return@withContext try {
            val request = okhttp3.Request.Builder().url(source.url).build()
            
            // execute blocks until the response headers arrive or a timeout fires. Timeouts and
            // connection errors throw and land in the catch below.
            val response = httpClient.newCall(request).execute()
            
            // Only an exact 200 is accepted; redirects are already followed by OkHttp. Closing the
            // response releases its connection back to the pool.
            if (response.code != 200) {
                response.close()
                return@withContext emptyList()
            }

            val body = response.body
            
            // use closes the body on every exit, including the early returns inside the block, so
            // the connection is always released. A null body makes the !! throw, and the catch
            // below returns an empty list.
            body.use { safeBody ->
                val xml = safeBody!!.string()
                
                // Avoid parsing empty payloads
                if (xml.isEmpty()) {
                    // Without this check the parser would be called with nothing to parse.
                    return@withContext emptyList()
                }

                // Returns the parsed items unchanged; source is passed so the parser can tag items
                // with the feed's details.
                return@withContext parser.parseRssFeed(xml, source)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Builds two placeholder items dated now and one minute earlier (60,000 ms), so they sort
     * newest first. They are never written to the database, and callers return them without the
     * category, language or read filters.
     */
    private fun getEmergencyFallbackData(): List<RssItem> {
        val now = System.currentTimeMillis()
        return listOf(
            RssItem(
                title = "Chromux Browser - Live News Loading...",
                link = "https://browser-app.example/news",
                description = "Please check your internet connection. Pull down to refresh and load latest news from BBC, Reuters, Times of India and more sources.",
                imageUrl = "",
                category = NewsCategory.ALL,
                publishDate = now
            ),
            RssItem(
                title = "Refresh for Latest Updates",
                link = "https://browser-app.example/refresh",
                description = "Your personalized news feed will appear here. Chromux Browser aggregates news from trusted sources worldwide.",
                imageUrl = "",
                category = NewsCategory.ALL,
                publishDate = System.currentTimeMillis() - 60000
            )
        )
    }

    /**
     * Shuts down the OkHttp dispatcher's executor and closes idle pooled connections. Errors are
     * ignored, and the repository should not be used for fetching afterwards.
     */
    fun cleanup() {
        try {
            // shutdown lets running tasks finish but accepts no new enqueued calls.
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
        }
    }
}
