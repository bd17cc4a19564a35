/*
 * Runs downloads end to end: a page's download listener starts DownloadService, and its jobs fetch
 * from a MockWebServer. The jobs write either into entries of the test media provider or into
 * plain files, and DownloadRepository holds the records the tests read. Volatile switches steer
 * the server's dispatcher to hold, throttle, stall, fail or ignore Range. The repository's
 * process-wide state is reset before and after each test. tearDown also opens the gate, destroys
 * the service and joins its coroutines. Buttons on the Downloads screen start the service with an
 * intent, which deliver hands to the single service instance.
 */
package com.app.chromux

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.download.DownloadDatabase
import com.app.chromux.service.DownloadService
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import unnamed.DownloadRepository
import unnamed.DownloadStatus.*

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val server = MockWebServer()
    // 256 KiB whose bytes cycle through 0..250, so a shifted or repeated section of the file makes
    // the array differ from body.
    private val body = ByteArray(256 * 1024) { (it % 251).toByte() }
    // Responses wait while the gate is closed; a throttled body takes about a second
    @Volatile private var gate = CountDownLatch(0)
    @Volatile private var throttle = false
    // When false, the Range header is dropped and the whole body is sent with status 200.
    @Volatile private var honorRange = true
    // The number of upcoming requests that get a 503; each such request uses up one.
    @Volatile private var failures = 0
    // The body stops for 3 s after its first part, as a slow server's does
    @Volatile private var stall = false
    // Registered under the authority "media" for each test; insert and write refusals are switched
    // on it.
    private lateinit var store: MediaStoreStandIn
    // Built by the first deliver; null means no service exists yet.
    private var controller: ServiceController<DownloadService>? = null
    private val app get() = TestSupport.context as Application

    @Before
    fun setUp() {
        resetRepository()
        store = Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media").get()
        // The internet capability is on by default, since page downloads start only with it.
        setInternet(true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request blocks here until the gate opens; a latch of count 0 lets every
                // request through at once.
                gate.await()
                if (failures > 0) return MockResponse().setResponseCode(503).also { failures-- }
                val range = request.getHeader("Range")?.takeIf { honorRange }
                // A header of bytes=N- gives N. For example, bytes=65536- returns the body from
                // offset 65536, which is 196608 bytes.
                val from = range?.substringAfter("=")?.trimEnd('-')?.toInt() ?: 0
                val response = MockResponse().setBody(Buffer().write(body, from, body.size - from))
                // A 206 reply with Content-Range bytes N-262143/262144 tells the client that the
                // body starts at N.
                if (range != null) response.setResponseCode(206).setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                // Sends 4096 bytes every 20 ms: 64 parts, about 1.28 s for the whole body.
                if (throttle) response.throttleBody(4096, 20, TimeUnit.MILLISECONDS)
                // When both throttle and stall are set, this later throttleBody call replaces the
                // first.
                if (stall) response.throttleBody(64 * 1024, 3, TimeUnit.SECONDS)
                return response
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        // The gate opens first so that no dispatcher thread stays blocked on it during shutdown.
        gate.countDown()
        controller?.destroy()
        server.shutdown()
        // The jobs are joined before the reset, so no job writes a record after it.
        awaitServiceJobs()
        resetRepository()
    }

    // The repository's database and records are process-wide; each test starts with none
    private fun resetRepository() {
        // database is private, so reflection is used to close it and set it to null.
        val database = DownloadRepository::class.java.getDeclaredField("database").apply { isAccessible = true }
        (database.get(DownloadRepository) as DownloadDatabase?)?.close()
        database.set(DownloadRepository, null)
        DownloadRepository.cache = null
        // The records flow is emptied too, because record and the list read from _downloads.
        DownloadRepository._downloads.value = emptyList()
    }

    @Test
    fun pageDownloadEndsAsFileWithCompletedRecordAndNotification() {
        val activity = openPage()
        // The cookie stored for the server's address must go out with the download request; the
        // Cookie header check below confirms it.
        CookieManager.getInstance().setCookie(server.url("/").toString(), "session=42")
        deliver(downloadFromPage(activity, "report.pdf")!!)
        waitFor { record("report.pdf")?.status == COMPLETED }
        assertArrayEquals(body, bytesOf("report.pdf"))
        // The web view makes no server requests here, so the first recorded request is the
        // download.
        val request = server.takeRequest()
        assertEquals("session=42", request.getHeader("Cookie"))
        assertTrue(request.getHeader("User-Agent")!!.endsWith("Chromux"))
        // The database row stores the status by its enum name.
        assertEquals("COMPLETED", runBlocking { DownloadRepository.getDatabase(app).dao().getAll() }.single().status)
        assertEquals(listOf("Open", "Share"), notification("Download Complete")!!.actions.map { it.title })
        // A download kept in the media store is no missing file
        runBlocking { DownloadRepository.cleanupMissingFiles(app) }
        assertNotNull(record("report.pdf"))
    }

    @Test
    fun pauseThenResumeFinishesTheSameFileWithRangeRequest() {
        // partial is the byte count at the pause; the resume request must ask for the rest from
        // exactly that offset.
        val partial = pauseAndResume()
        // Skips the original download request; the next request is the resume.
        server.takeRequest()
        assertEquals("bytes=$partial-", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun resumeFromServerIgnoringRangeDoesNotDoubleTheFile() {
        // The resume gets the whole body with status 200. The final comparison in pauseAndResume
        // requires the file to equal the body, so that reply must replace the partial bytes rather
        // than follow them.
        honorRange = false
        pauseAndResume()
    }

    @Test
    fun resumeTappedTwiceRunsOneJob() {
        pauseAndResume(resumes = 2)
        awaitServiceJobs()
        // Two resume taps, yet only two requests in all: the original and one resume.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun resumeThatCannotWriteTheTargetContinuesTheWholeFileInDownloads() {
        // Writes to the media entry fail from the resume on. The record must then point at a plain
        // file path that holds the whole body.
        pauseAndResume(beforeResume = { store.readOnly = true })
        assertFalse(record("movie.pdf")!!.destinationPath!!.startsWith("content:"))
    }

    @Test
    fun cancelOfAPausedFileDownloadStopsTheService() {
        // No media store entry: the download goes to a plain file
        store.refuseInsert = true
        // The stall leaves the download paused mid-body, long enough for the pause tap to land.
        stall = true
        val activity = startAndPause()
        // The paused download's work ends before the service is destroyed.
        awaitServiceJobs()
        // The service stopped at the pause; the cancel starts it again
        controller!!.destroy()
        controller = null
        waitFor { rows(activity).single().findViewById<View>(R.id.btn_cancel).visibility == View.VISIBLE }
        clickRow(rows(activity).single(), R.id.btn_cancel)
        assertNotNull(notification("Canceled"))
        // The old controller was cleared, so clickRow's deliver built a new service, which must
        // stop itself after handling the cancel.
        assertTrue(shadowOf(controller!!.get()).isStoppedBySelf)
    }

    @Test
    fun cancelDuringASlowReadStaysCanceled() {
        stall = true
        val activity = openPage()
        deliver(downloadFromPage(activity, "slow.pdf")!!)
        // The first 64 KiB part is written, and the body is in its 3 s pause when cancel is
        // tapped.
        waitFor { (bytesOf("slow.pdf")?.size ?: 0) > 0 }
        clickRow(showDownloads(activity).single(), R.id.btn_cancel)
        waitFor { record("slow.pdf")?.status == CANCELED }
        // After the job has ended, the record must still read CANCELED.
        awaitServiceJobs()
        assertEquals(CANCELED, record("slow.pdf")!!.status)
    }

    @Test
    fun cancelWhileWaitingForServerStopsTheDownload() {
        // The closed gate holds the request at the server, so cancel comes before any byte
        // arrives.
        gate = CountDownLatch(1)
        val activity = openPage()
        deliver(downloadFromPage(activity, "big.pdf")!!)
        waitFor { server.requestCount == 1 }
        clickRow(showDownloads(activity).single(), R.id.btn_cancel)
        waitFor { record("big.pdf")?.status == CANCELED }
        // Opening the gate after the cancel lets the server answer. The file must stay empty, and
        // no completion notification may appear.
        gate.countDown()
        awaitServiceJobs()
        assertEquals(CANCELED, record("big.pdf")!!.status)
        assertEquals(0, bytesOf("big.pdf")!!.size)
        assertNull(notification("Download Complete"))
    }

    @Test
    fun atMostThreeRunAtOnceAndTheRestQueue() {
        // With the gate closed, the first three requests wait at the server and count as running.
        gate = CountDownLatch(1)
        val activity = openPage()
        val names = (1..4).map { "file$it.pdf" }
        names.forEach { deliver(downloadFromPage(activity, it)!!) }
        // Only three requests reach the server; the fourth delivery shows the queue toast and has
        // no record yet.
        waitFor { server.requestCount == 3 }
        assertEquals("Download Queued (Limit: 3)", ShadowToast.getTextOfLatestToast())
        assertNull(record("file4.pdf"))
        gate.countDown()
        waitFor { names.all { record(it)?.status == COMPLETED } }
        // Once the gate opens, the queued download also runs, for four requests in all.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun downloadsScreenListsTheRecordAndDeleteRemovesItAndItsFile() {
        val activity = openPage()
        deliver(downloadFromPage(activity, "report.pdf")!!)
        waitFor { record("report.pdf")?.status == COMPLETED }
        val path = record("report.pdf")!!.destinationPath!!
        val row = showDownloads(activity).single()
        assertEquals("report.pdf", row.findViewById<TextView>(R.id.download_name).text)
        assertTrue(row.findViewById<TextView>(R.id.download_date).text.startsWith("Completed"))
        row.performClick()
        // Tapping the row starts a view intent whose data is the stored destination.
        assertEquals(Uri.parse(path), shadowOf(activity).nextStartedActivity.data)
        row.findViewById<View>(R.id.btn_delete).performClick()
        confirmDialog()
        waitFor { activity.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertTrue(runBlocking { DownloadRepository.getDatabase(app).dao().getAll() }.isEmpty())
        // bytesAt gives null once neither the file nor the content entry can be read.
        assertNull(bytesAt(path))
    }

    @Test
    fun clearAllEmptiesTheListAndKeepsTheFiles() {
        val activity = openPage()
        listOf("a.pdf", "b.pdf").forEach { deliver(downloadFromPage(activity, it)!!) }
        waitFor { record("a.pdf")?.status == COMPLETED && record("b.pdf")?.status == COMPLETED }
        // The paths are taken before Clear all, because the records are gone afterwards.
        val paths = DownloadRepository._downloads.value.map { it.destinationPath!! }
        assertEquals(2, showDownloads(activity).size)
        activity.findViewById<View>(R.id.btn_clear_all).performClick()
        confirmDialog()
        waitFor { activity.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertTrue(DownloadRepository._downloads.value.isEmpty())
        // Each file still holds the full body.
        paths.forEach { assertArrayEquals(body, bytesAt(it)) }
    }

    @Test
    fun pageDownloadStartsOnlyWithInternet() {
        val activity = openPage()
        setInternet(false)
        // Without the internet capability, the page starts no DownloadService intent.
        assertNull(downloadFromPage(activity, "a.pdf"))
        setInternet(true)
        assertNotNull(downloadFromPage(activity, "a.pdf"))
    }

    @Test
    fun lostNetworkPausesAndItsReturnResumesWithRange() {
        // The throttle keeps the download running when the network is lost.
        throttle = true
        val activity = openPage()
        deliver(downloadFromPage(activity, "c.pdf")!!)
        waitFor { (bytesOf("c.pdf")?.size ?: 0) > 0 }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is called directly, first with the loss and then with
        // the return of the active network.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        waitFor { record("c.pdf")?.status == PAUSED }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitFor { record("c.pdf")?.status == COMPLETED }
        assertArrayEquals(body, bytesOf("c.pdf"))
        server.takeRequest()
        // The second request is the resume and carries a Range header.
        assertNotNull(server.takeRequest().getHeader("Range"))
    }

    @Test
    fun failedDownloadNotifiesAndRetryFromTheScreenCompletesIt() {
        // Only the first request gets a 503; the retry gets the body.
        failures = 1
        val activity = openPage()
        deliver(downloadFromPage(activity, "d.pdf")!!)
        waitFor { record("d.pdf")?.status == FAILED }
        assertEquals(listOf("Retry"), notification("Download Failed")!!.actions.map { it.title })
        val row = showDownloads(activity).single()
        // For a failed record, the row's pause/resume button reads Retry.
        assertEquals("Retry", row.findViewById<TextView>(R.id.btn_pause_resume).text)
        clickRow(row, R.id.btn_pause_resume)
        waitFor { record("d.pdf")?.status == COMPLETED }
        assertArrayEquals(body, bytesOf("d.pdf"))
    }

    /** Pauses a running download on the Downloads screen and resumes it there; the bytes it had. */
    private fun pauseAndResume(resumes: Int = 1, beforeResume: () -> Unit = {}): Int {
        // The throttle leaves time to pause before the whole body has arrived.
        throttle = true
        val activity = startAndPause()
        val partial = bytesOf("movie.pdf")!!.size
        assertTrue(partial < body.size)
        // The button reads Resume once the row shows the paused record.
        waitFor { rows(activity).single().findViewById<TextView>(R.id.btn_pause_resume).text == "Resume" }
        beforeResume()
        // Taps with no wait between them: the row still reads Resume
        val row = rows(activity).single()
        repeat(resumes) { clickRow(row, R.id.btn_pause_resume) }
        waitFor { record("movie.pdf")?.status == COMPLETED }
        assertArrayEquals(body, bytesOf("movie.pdf"))
        return partial
    }

    /** Downloads "movie.pdf" from the page and pauses it on the Downloads screen once bytes came. */
    private fun startAndPause(): MainActivity {
        val activity = openPage()
        deliver(downloadFromPage(activity, "movie.pdf")!!)
        showDownloads(activity)
        waitFor { (bytesOf("movie.pdf")?.size ?: 0) > 0 }
        clickRow(rows(activity).single(), R.id.btn_pause_resume)
        waitFor { record("movie.pdf")?.status == PAUSED }
        return activity
    }

    // The VIEW intent for the server's page makes a WebFragment the shown screen, and its web
    // view's download listener is what the tests call.
    private fun openPage(): MainActivity =
        launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page").toString())))
            .also { activity -> waitFor { activity.shownFragment() is WebFragment } }

    /** Taps the page's download link [name]: the DownloadService intent it started, if any. */
    private fun downloadFromPage(activity: MainActivity, name: String): Intent? {
        val webView = activity.shownFragment()!!.requireView().findViewById<WebView>(R.id.webView)
        // The content disposition gives the file name, and the content length is the body's size.
        shadowOf(webView).downloadListener.onDownloadStart(
            server.url("/$name").toString(), "", "attachment; filename=\"$name\"", "application/pdf", body.size.toLong()
        )
        // Drains the started services up to the first DownloadService intent, or null when the
        // page started none.
        return generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == DownloadService::class.java.name }
    }

    private fun deliver(intent: Intent) {
        // The first intent also builds and creates the service; later intents go to that same
        // instance as further start commands.
        if (controller == null) controller = Robolectric.buildService(DownloadService::class.java, intent).create()
        controller!!.get().onStartCommand(intent, 0, 1)
    }

    private fun showDownloads(activity: MainActivity): List<View> {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_downloads
        waitFor { activity.shownFragment() is DownloadsFragment }
        return rows(activity)
    }

    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until every adapter item has a view, so the returned rows cover the whole list.
        waitFor { list.childCount > 0 && list.childCount == list.adapter!!.itemCount }
        return list.children.toList()
    }

    // The row's button starts the service with its action
    private fun clickRow(row: View, button: Int) {
        row.findViewById<View>(button).performClick()
        // The intent started by the button is taken from the started services and run on the
        // service.
        deliver(shadowOf(app).nextStartedService)
    }

    private fun confirmDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private fun record(name: String) = DownloadRepository._downloads.value.firstOrNull { it.fileName == name }

    private fun bytesOf(name: String) = record(name)?.destinationPath?.let { bytesAt(it) }

    // content: paths are read through the content resolver and other paths as files; any failure
    // gives null.
    private fun bytesAt(path: String) = runCatching {
        if (!path.startsWith("content:")) File(path).readBytes()
        else ParcelFileDescriptor.AutoCloseInputStream(app.contentResolver.openFileDescriptor(Uri.parse(path), "r")).use { it.readBytes() }
    }.getOrNull()

    // Finds a posted notification by its title text.
    private fun notification(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }

    // What the device reports for its active network
    private fun setInternet(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // The capabilities hold INTERNET only when on; an empty set means no internet.
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    // The service's downloads run on real threads; they end before the checks and the reset
    private fun awaitServiceJobs() {
        val service = controller?.get() ?: return
        // serviceScope is private, so reflection reads it.
        val scope = DownloadService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .get(service) as CoroutineScope
        // Joins the children again while any remain, because new children may start while earlier
        // ones are being joined.
        runBlocking { while (scope.coroutineContext.job.children.any()) scope.coroutineContext.job.children.toList().joinAll() }
    }
}

/** Stands in for the device's MediaStore as downloads use it: each inserted entry is a file. */
class MediaStoreStandIn : ContentProvider() {
    /**
     * Counts the inserts; each new entry's URI ends in this count.
     */
    private var count = 0
    // A store that takes no new entry, or whose files can be read but not written
    @Volatile var refuseInsert = false
    @Volatile var readOnly = false
    /**
     * Maps an entry URI to a file in filesDir named by its path with slashes turned into
     * underscores, so a path of /a/1 gives _a_1.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, uri.path!!.replace('/', '_'))
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        if (refuseInsert) null else Uri.withAppendedPath(uri, "${++count}").also { file(it).createNewFile() }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // readOnly refuses any mode that contains w, such as w, wt or rw, while r still opens.
        if (readOnly && 'w' in mode) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }
    /**
     * Reports one updated row without storing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 1
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = if (file(uri).delete()) 1 else 0
    /**
     * Returns no cursor for any query.
     */
    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}
