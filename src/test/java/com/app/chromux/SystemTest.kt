/*
 * Robolectric tests of how the app is entered from outside. They cover the OPEN_URL broadcast,
 * VIEW intents, the boot and package-replaced receivers, the search suggestion provider, and
 * application start-up's Glide and WorkManager setup. Each test sends a broadcast or a query
 * through the test context and idles the main looper so that receivers run. It then checks
 * preferences, cache files, toasts, the log file or the activity that was started. webUrlOf waits
 * for a web tab and reads the URL its WebView last loaded.
 */
package com.app.chromux

import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.HistoryManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val prefs get() = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
    /**
     * The application's shadow records the activities the receivers start.
     */
    private val app get() = shadowOf(context as Application)

    private fun webUrlOf(activity: MainActivity): String? {
        waitFor { activity.shownFragment() is WebFragment }
        return shadowOf((activity.shownFragment() as WebFragment).binding.webView).lastLoadedUrl
    }

    @Test
    fun openUrlBroadcastEndsInAWebTab() {
        // The receiver turns the url extra into an activity start. That start is taken from the
        // record and launched as MainActivity.
        context.sendBroadcast(Intent("com.app.chromux.OPEN_URL").putExtra("url", "https://example.com/news"))
        idle()
        assertEquals("https://example.com/news", webUrlOf(launchMain(app.nextStartedActivity)))
    }

    @Test
    fun viewIntentEndsInAWebTab() {
        // The query string survives unchanged into the loaded URL.
        assertEquals("https://example.org/a?b=1", webUrlOf(launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a?b=1")))))
    }

    @Test
    fun broadcastWithoutAUsableUrlIsRefused() {
        // With no url extra, the toast reads "Invalid URL". A javascript: URL gets "Invalid URL
        // format" instead.
        context.sendBroadcast(Intent("com.app.chromux.OPEN_URL"))
        idle()
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast())
        context.sendBroadcast(Intent("com.app.chromux.OPEN_URL").putExtra("url", "javascript:alert(1)"))
        idle()
        assertEquals("Invalid URL format", ShadowToast.getTextOfLatestToast())
        // Neither refused broadcast started an activity.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun bootWritesDefaultsWhereTheAppReadsThemAndCleansTheCacheWeekly() {
        // A cache file written before the first boot, which that boot deletes.
        val old = File(context.cacheDir, "old.bin").apply { writeText("x") }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertTrue(prefs.getBoolean("popup_blocker", false))
        assertTrue(prefs.getBoolean("javascript_enabled", false))
        assertEquals("Google", prefs.getString("search_engine", null))
        // boot_count counts each boot the receiver handled.
        assertEquals(1, prefs.getInt("boot_count", 0))
        assertFalse(old.exists())
        // A second boot within the week keeps the cache
        val fresh = File(context.cacheDir, "fresh.bin").apply { writeText("x") }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(2, prefs.getInt("boot_count", 0))
        // The file written after the first boot survives the second.
        assertTrue(fresh.exists())
        // The receiver appends to a debug log in the public Downloads folder, naming the action it
        // got.
        val log = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "chromux_debug_log.txt")
        assertTrue(log.readText().contains("BootReceiver Received: android.intent.action.BOOT_COMPLETED"))
    }

    @Test
    fun packageReplacedRunsTheUpdateTasks() {
        // An older stored version makes the receiver run its update tasks.
        prefs.edit().putString("last_app_version", "3.2.0").apply()
        val temp = File(context.cacheDir, "temp_page.tmp").apply { writeText("x") }
        val kept = File(context.cacheDir, "page.bin").apply { writeText("x") }
        context.sendBroadcast(Intent("android.intent.action.MY_PACKAGE_REPLACED"))
        idle()
        // Only files named like temp_*.tmp are removed from the cache; page.bin stays.
        assertFalse(temp.exists())
        assertTrue(kept.exists())
        // The stored version is raised to 3.3.0, and update_count records one update.
        assertEquals("3.3.0", prefs.getString("last_app_version", null))
        assertEquals(1, prefs.getInt("update_count", 0))
    }

    /**
     * Passes the words as selection arguments only when given, otherwise null. It reads
     * SUGGEST_COLUMN_TEXT_1 of each row in cursor order, and `use` closes the cursor.
     */
    private fun suggestions(uri: String, vararg args: String): List<String> =
        context.contentResolver.query(Uri.parse(uri), null, null, if (args.isEmpty()) null else arrayOf(*args), null)!!.use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) }
        }

    @Test
    fun providerSuggestsSitesHistoryAndASearch() {
        HistoryManager.getInstance().addHistoryItem(context, "Good recipes", "https://recipes.example/good")
        val base = "content://com.app.chromux.search/search_suggest_query"
        // "goo" yields the matching site, then the matching history title, then a search row, in
        // that order.
        assertEquals(listOf("Google", "Good recipes", "Search for \"goo\""), suggestions("$base/goo"))
        // The bare path carries no words: no rows, unless the words come as selection arguments
        assertEquals(emptyList<String>(), suggestions(base))
        // With the words given as arguments, the site and the search row are returned.
        assertEquals(listOf("Wikipedia", "Search for \"wiki\""), suggestions(base, "wiki"))
    }

    /**
     * Walks from the object's class up through its superclasses to the first one declaring the
     * field, and reads it by reflection. `!!` fails if the value is null.
     */
    private fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
        .first { c -> c.declaredFields.any { it.name == name } }
        .getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    @Test
    fun startUpConfiguresGlideAndSchedulesTheNewsWork() {
        val request = Glide.with(context).load("https://example.com/a.png")
        // A plain load carries the app's default options: HIGH priority, AUTOMATIC disk caching
        // and an 8000 ms timeout.
        assertEquals(Priority.HIGH, request.priority)
        assertEquals(DiskCacheStrategy.AUTOMATIC, request.diskCacheStrategy)
        assertEquals(8000, request.options.get(HttpGlideUrlLoader.TIMEOUT))
        // Reaches through Glide's engine to its disk cache factory. The size is 50 × 1024 × 1024 =
        // 52 428 800 bytes.
        val diskCache = Glide.get(context).field("engine").field("diskCacheProvider").field("factory")
        assertEquals(50L * 1024 * 1024, diskCache.field("diskCacheSize"))

        // WorkManager's instance outlives one test's application: start up again on a fresh one
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        try {
            (context as ChromuxApplication).onCreate()
            assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("news_update_work").get().size)
        } finally {
            // Closes the test database and clears the delegate so that later tests get a fresh
            // WorkManager.
            WorkManagerTestInitHelper.closeWorkDatabase()
            WorkManagerImpl.setDelegate(null)
        }
    }
}
