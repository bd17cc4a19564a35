/*
 * Runs browser downloads inside a foreground service that is driven by intent actions, and the
 * notification buttons send pause, resume, cancel and delete actions back to it. onStartCommand
 * routes each action to a handler. A new request either waits in an in-memory queue or becomes a
 * coroutine job in customJobs, keyed by a random record id that the repository also stores, while
 * activeDownloads maps system DownloadManager ids that the completion receiver settles. Pausing
 * works only through flags in pauseFlags; a network callback sets them for every running job when
 * a network is lost and later resumes the records it paused. After each completion, failure or
 * cancel the queue is checked, and the service leaves the foreground and stops once no tracked
 * download, job or queued request remains.
 */
package com.app.chromux.service

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.FileProvider
import com.app.chromux.MainActivity
import com.app.chromux.utils.StartupDebugger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import unnamed.DownloadRecord
import unnamed.DownloadRepository
import unnamed.DownloadStatus

/**
 * Lifecycle callbacks and the broadcast receiver run on the main thread, the network callback on a
 * system thread and the jobs on the IO dispatcher, and the maps and queue they share are
 * concurrent collections.
 */
class DownloadService : Service() {
    
    companion object {
        private const val TAG = "DownloadService"
        /**
         * The foreground notification id; per-download ids come from notificationIdFor, which adds
         * DOWNLOAD_NOTIFICATION_OFFSET, so an input of 0 maps to 2000, not 1001.
         */
        private const val SUMMARY_NOTIFICATION_ID = 1001
        private const val DOWNLOAD_NOTIFICATION_OFFSET = 2000
        private const val CHANNEL_ID = "chromux_download_channel"
        private const val CHANNEL_NAME = "Download Service"
        /**
         * Only entries in customJobs count toward this limit, so downloads tracked in
         * activeDownloads take no slot; with three jobs running, a fourth start request is queued.
         */
        private const val MAX_CONCURRENT_DOWNLOADS = 3
        
        /**
         * These strings are matched in onStartCommand, and the PendingIntents built below send
         * them back to this service.
         */
        const val ACTION_START_DOWNLOAD = "START_DOWNLOAD"
        const val ACTION_PAUSE_DOWNLOAD = "PAUSE_DOWNLOAD"
        const val ACTION_DELETE_FILE = "DELETE_FILE"
        const val ACTION_CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD"
        const val ACTION_RESUME_DOWNLOAD = "RESUME_DOWNLOAD"
        const val EXTRA_DOWNLOAD_URL = "download_url"
        const val EXTRA_FILE_NAME = "file_name"
        const val EXTRA_MIME_TYPE = "mime_type"
        const val EXTRA_COOKIES = "download_cookies"
        const val EXTRA_USER_AGENT = "download_user_agent"
        const val EXTRA_DOWNLOAD_ID = "download_id"
        const val EXTRA_RECORD_ID = "record_id"
        /**
         * 1024 * 128 = 131072 bytes.
         */
        internal const val BUFFER_SIZE = 1024 * 128
    }
    
    /**
     * Because of SupervisorJob, one failing coroutine cancels neither its siblings nor the scope;
     * onDestroy cancels the scope and with it every coroutine launched here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * This is assigned only after connectivityManager, so a non-null value means the lateinit is
     * initialized when onDestroy unregisters it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback?=null
    private var isReceiverRegistered = false
    /**
     * This is true only after startForeground succeeded; updateSummaryNotification does nothing
     * while it is false, and maybeStopService reads it to decide whether to leave the foreground.
     */
    private var isForegroundService = false

    /**
     * Keyed by the system DownloadManager id; the receiver and cancelDownload remove entries, and
     * the receiver puts back any entry whose download is still in progress.
     */
    private val activeDownloads = ConcurrentHashMap<Long, DownloadTracker>()
    /**
     * Keyed by record id; its size is the running count checked against MAX_CONCURRENT_DOWNLOADS,
     * and it also holds performDownload's placeholder job until startCustomDownload replaces it.
     */
    internal val customJobs = ConcurrentHashMap<String, Job>()
    /**
     * handlePause and onLost set this to true, handleResume sets it to false and
     * cancelCustomDownload removes it; handleResume treats true on a job still in customJobs as a
     * job that is still pausing.
     */
    internal val pauseFlags = ConcurrentHashMap<String, Boolean>()
    /**
     * Holds whole start intents, which checkQueueAndStartNext replays through
     * handleDownloadRequest in arrival order. The queue lives only in memory.
     */
    private val pendingDownloads = ConcurrentLinkedQueue<Intent>()
    // Ids that onLost paused, for resumeOnNetworkAvailable; a pause by the user is not in it
    internal val networkPausedIds = ConcurrentHashMap.newKeySet<String>()
    
    /**
     * Links a system download id to its record, its file path, its notification and a job; the
     * receiver and cancelDownload cancel that job when the download ends.
     */
    data class DownloadTracker(
        val downloadId: Long,
        val recordId: String,
        val fileName: String,
        val destinationPath: String,
        val notificationId: Int,
        val job: Job
    )
    
    /**
     * Only broadcasts for ids in activeDownloads are handled, and any other id returns right away.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (downloadId == -1L) return
            // Removing the tracker first means a repeated broadcast for the same id finds nothing
            // and returns.
            val tracker = activeDownloads.remove(downloadId) ?: return
            tracker.job.cancel()
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            val dmc = dm.query(query)
            // No row means the system no longer knows this id, so no status is recorded; only the
            // stop check runs.
            if (!dmc.moveToFirst()) {
                dmc.close()
                maybeStopService()
                return
            }
            val status = dmc.getInt(dmc.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val bytesSoFar = dmc
                .getLong(dmc.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = dmc.getLong(dmc.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // The reason column is read only for failures; every other status leaves reason null.
            val reason = if (status == DownloadManager.STATUS_FAILED) {
                dmc.getInt(dmc.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            } else {
                null
            }
            // The cursor is closed before the handlers run, and the early return above closes it
            // as well.
            dmc.close()
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // DownloadManager reports a total of -1 while the size is unknown, so the
                    // bytes received stand in; for example, total -1 with 5000 bytes received
                    // records 5000.
                    val finalSize = if (total > 0) total else bytesSoFar
                    onDownloadComplete(
                        tracker.recordId,
                        tracker.fileName,
                        finalSize,
                        tracker.destinationPath,
                        tracker.notificationId
                    )
                }

                DownloadManager.STATUS_FAILED -> {
                    val errorMessage = translateFailureReason(reason ?: DownloadManager.ERROR_UNKNOWN)
                    onDownloadError(
                        tracker.recordId,
                        tracker.notificationId,
                        errorMessage,
                        bytesSoFar.takeIf { it >= 0 },
                        total.takeIf { it >= 0 }
                    )
                }

                else -> {
                    // A pending, running or paused download goes back into the map, so a later
                    // broadcast for this id is still handled.
                    activeDownloads[downloadId] = tracker
                }
            }
            // After success or failure the tracker is gone, so this may stop the service;
            // onDownloadComplete and onDownloadError have already checked the queue.
            maybeStopService()
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // From API 33 a runtime receiver must be declared exported or not. This one is exported
        // because the completion broadcast comes from the system download provider, outside this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            StartupDebugger.log(this, "DownloadService onCreate Started")
            ContextCompat.registerReceiver(
                this,
                downloadCompleteReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
        } else {
            // Before API 33 there is no export flag, so the deprecated overload is used.
            @Suppress("DEPRECATION")
            registerReceiver(downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        isReceiverRegistered = true
        setupNetworkCallback()
    }
    
    /**
     * Cancelling the scope also drops repository writes launched here that have not run yet.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        // Tracker jobs are canceled one by one as well, then the map is cleared, so no tracker
        // outlives the service.
        activeDownloads.values.forEach { it.job.cancel() }
        activeDownloads.clear()
        if (isReceiverRegistered) {
            // runCatching covers an unregister that throws, and the flag keeps a second call from
            // trying again.
            runCatching { unregisterReceiver(downloadCompleteReceiver) }
            isReceiverRegistered = false
        }
        networkCallback?.let {
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
        }
    }
    
    /**
     * This runs on the main thread, so handlers that call runBlocking hold that thread until the
     * repository read returns.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        StartupDebugger.log(this, "DownloadService Started: ${intent?.action}")
        // A null intent has no action and falls into the else branch, which stops the service.
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                handleDownloadRequest(intent)
            }
            ACTION_CANCEL_DOWNLOAD -> {
                handleDownloadCancel(intent)
            }
            ACTION_PAUSE_DOWNLOAD -> {
                handlePause(intent)
            }
            ACTION_RESUME_DOWNLOAD -> {
                handleResume(intent)
            }
            ACTION_DELETE_FILE -> {
                handleDelete(intent)
            }
            else -> {
                handleUnknownAction(intent)
            }
        }
        
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // queued intents and running jobs are not restored.
        return START_NOT_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder?  = null
    
    private fun createNotificationChannel() {
        // Android versions before 8 have no channels, and the channel id passed to the builders is
        // ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Calling this in every onCreate is harmless: creating an existing channel again keeps the
        // importance the user chose.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows active download progress for Chromux"
            setShowBadge(false)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * Only the URL is required. File name, MIME type, cookies and user agent may be null;
     * performDownload fills in the name and MIME type.
     */
    private fun handleDownloadRequest(intent: Intent) {
        val url = intent.getStringExtra(EXTRA_DOWNLOAD_URL)
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        val mime = intent.getStringExtra(EXTRA_MIME_TYPE)
        val cookies = intent.getStringExtra(EXTRA_COOKIES)
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        if (url != null) {
            // For example, with three entries in customJobs the intent is queued and the toast
            // reads "Download Queued (Limit: 3)".
            if (customJobs.size >= MAX_CONCURRENT_DOWNLOADS) {
                pendingDownloads.add(intent)
                showToast("Download Queued (Limit: $MAX_CONCURRENT_DOWNLOADS)")
                return
            }
            // The service goes into the foreground before the job starts, so startForeground is
            // attempted while the start request is handled.
            ensureForegroundState()
            processDownload(url, fileName, mime, cookies, userAgent)
        } else {
            // stopSelf without a start id asks the service as a whole to stop.
            stopSelf()
        }
    }
    
    private fun handleUnknownAction(intent: Intent?) {
        stopSelf()
    }
    
    /**
     * This blocks the main thread in runBlocking while the record is read. A read that throws
     * yields null and the method returns without touching files or notifications.
     */
    private fun handleDelete(intent: Intent?) {
        val recordId = intent?.getStringExtra(EXTRA_RECORD_ID) ?: return
        val record = runCatching {
            runBlocking {
                DownloadRepository.getRecord(this@DownloadService, recordId)
            }
        }.getOrNull()
        // tempPath is used only when destinationPath is null. An empty destinationPath is kept, so
        // the check below returns without trying tempPath.
        val path = record?.destinationPath ?: record?.tempPath
        if (path.isNullOrEmpty()) return
        val file = runCatching { File(path) }.getOrNull()
        if (file != null) {
            runCatching {
                // Only a regular file is deleted. A missing path or a directory is left as it is,
                // and the result of delete is ignored.
                if (file.exists() && file.isFile) {
                    file.delete()
                }
            }
        }
        val helper = NotificationManagerCompat.from(this)
        // The null tag matches how NotificationManagerCompat posts, so the canceled notification for
        // this record is removed.
        helper.cancel(null, notificationIdFor(recordId.hashCode().toLong()))
    }
    
    /**
     * A record id takes precedence over a download id. With neither, every system download in
     * activeDownloads is canceled, but no custom job is.
     */
    private fun handleDownloadCancel(intent: Intent?=null) {
        val recordId = intent?.getStringExtra(EXTRA_RECORD_ID)
        if (!recordId.isNullOrEmpty()) {
            cancelCustomDownload(recordId)
            return
        }
        val downloadId = intent?.getLongExtra(EXTRA_DOWNLOAD_ID, -1L) ?: -1L
        if (downloadId != -1L) {
            cancelDownload(downloadId)
        } else {
            // The keys are copied first because cancelDownload removes entries from the map while
            // this loop runs.
            activeDownloads.keys.toList().forEach { cancelDownload(it) }
        }
    }

    /**
     * This only records the request. It cancels no job and changes no notification, and an intent
     * without a record id is ignored.
     */
    private fun handlePause(intent: Intent?) {
        val recordId = intent?.getStringExtra(EXTRA_RECORD_ID) ?: return
        pauseFlags[recordId] = true
    }
    
    internal fun handleResume(intent: Intent?) {
        val recordId = intent?.getStringExtra(EXTRA_RECORD_ID) ?: return
        // One job at a time writes the file: a running job goes on by itself, and one that is
        // pausing stops first, then the resume follows.
        val running = customJobs[recordId]
        if (running != null) {
            // If the job is not pausing, the resume request is dropped because that job keeps
            // running. If it is pausing, the retry waits on Main for the join and then re-reads
            // customJobs.
            if (pauseFlags[recordId] == true) serviceScope.launch(Dispatchers.Main) { running.join(); handleResume(intent) }
            return
        }
        // The flag is cleared before the new job starts, so the pause that stopped the old job is
        // not still set.
        pauseFlags[recordId] = false
        val record = runCatching {
            runBlocking {
                DownloadRepository.getRecord(this@DownloadService, recordId)
            }
        }.getOrNull()
        // This uses the same path choice as handleDelete: destinationPath first, and tempPath only
        // when it is null.
        val partialPath = (record?.destinationPath ?: record?.tempPath)
        // With no record or no path, nothing is started and no message is shown.
        if (record != null && !partialPath.isNullOrEmpty()) {
            // Unlike a new request, a resume over the limit is not queued; it is refused with a
            // toast.
            if (customJobs.size >= MAX_CONCURRENT_DOWNLOADS) {
                showToast("Cannot resume: Max downloads reached")
                return
            }
            ensureForegroundState()
            val target = File(partialPath)
            // This is the same id that performDownload computed, so the resumed job reuses the
            // record's notification.
            val notificationId = notificationIdFor(recordId.hashCode().toLong())
            startCustomDownload(
                recordId,
                record.url,
                target,
                record.mimeType,
                record.cookies,
                record.userAgent,notificationId
            )
        }
    }
    
    private fun processDownload(
        url: String,
        fileName: String?,
        mimeType: String?,
        cookies: String?,
        userAgent: String?
    ) {
        // Undispatched, performDownload takes its slot in customJobs before this returns, so the
        // limit check of the next request counts it.
        serviceScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            // performDownload runs in this launched coroutine, and the job it puts in customJobs
            // is this coroutine's job.
            performDownload(url, this@DownloadService, fileName, mimeType, cookies, userAgent)
        }
    }

    /**
     * A reason that matches none of the constants is printed as a number; for example, reason 404
     * gives "Download failed: 404".
     */
    private fun translateFailureReason(reason: Int): String {
        return when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME -> "Download cannot resume"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Storage device not found"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "File already exists"
            DownloadManager.ERROR_FILE_ERROR -> "File system error"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Server error"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Insufficient storage"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Too many redirects"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "Network data error"
            DownloadManager.ERROR_UNKNOWN -> "Unknown error"
            else -> "Download failed: $reason"
        }
    }

    /**
     * The record is written asynchronously, and the queue is checked at once, not after the write
     * finishes.
     */
    private fun onDownloadComplete(
        recordId: String,
        fileName: String,
        bytesDownloaded: Long,
        destinationPath: String,
        notificationId: Int
    ) {
        serviceScope.launch {
            persistDownloadComplete(
                bytesDownloaded,
                this@DownloadService,
                recordId,
                destinationPath,
                fileName,
                notificationId
            )
        }
        checkQueueAndStartNext()
    }
    
    internal fun formatDuration(seconds: Long): String {
        // Examples: 125 gives "2m 5s". Exactly 60 gives "60s", because the test is strictly
        // greater than 60.
        return if (seconds > 60) "${seconds / 60}m ${seconds % 60}s" else "${seconds}s"
    }
    
    /**
     * Examples: 2_097_152 gives "2.0 MB/s", while exactly 1_048_576 gives "1024 KB/s" and 1023
     * gives "0 KB/s". format uses the default locale, so the decimal separator may be a comma.
     */
    internal fun formatSpeed(bytesPerSecond: Long): String {
        val mbps = bytesPerSecond / 1_048_576.0
        return if (bytesPerSecond > 1_048_576) "%.1f MB/s".format(mbps) else "%d KB/s".format(bytesPerSecond / 1024)
    }
    
    private fun onDownloadError(
        recordId: String?,
        notificationId: Int?,
        errorMessage: String,
        downloadedBytes: Long?=null,
        totalBytes: Long?=null
    ) {
        // The FAILED status is written in the background, and isPaused = false clears any earlier
        // pause.
        if (recordId != null) {
            serviceScope.launch {
                DownloadRepository.updateRecordShort(
                    this@DownloadService,
                    recordId,
                    DownloadStatus.FAILED,
                    downloadedBytes,
                    totalBytes,
                    isPaused = false
                )
            }
        }
        // No recordId is passed here, so this failure notification has no Retry button.
        val notification = createDownloadErrorNotification(
            errorMessage
        )
        val helper = NotificationManagerCompat.from(this)
        // Without a notification id nothing is posted; the queue check and the toast still run.
        if (notificationId != null) {
            try {
                helper.notify(notificationId, notification)
            } catch (_: SecurityException) {}
        }
        checkQueueAndStartNext()
        showToast("Download Failed: $errorMessage")
    }
    
    private fun ensureForegroundState() {
        if (!isForegroundService) {
            val summary = createSummaryNotification()
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(this, SUMMARY_NOTIFICATION_ID, summary, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                } else {
                    startForeground(SUMMARY_NOTIFICATION_ID, summary)
                }
                isForegroundService = true
            } catch (_: Exception) {
                val helper = NotificationManagerCompat.from(this)
                helper.notify(SUMMARY_NOTIFICATION_ID, summary)
            }
        } else {
            // Once in the foreground, only the summary count is refreshed.
            updateSummaryNotification()
        }
    }
    
    private fun setupNetworkCallback() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // onAvailable fires for each matching network, including right after registration
                // for networks already up. At that point networkPausedIds is empty, so nothing is
                // resumed.
                override fun onAvailable(network: Network) {
                    serviceScope.launch { resumeOnNetworkAvailable(this@DownloadService) }
                }
                
                // onLost fires for each lost network, so losing one of several matching networks
                // still pauses every running job. The keys include performDownload's placeholder,
                // and "Waiting for Network..." is shown as the notification title at indeterminate
                // progress.
                override fun onLost(network: Network) {
                    customJobs.keys.forEach { id ->
                        pauseFlags[id] = true
                        networkPausedIds.add(id)
                        notifyProgressWithRecord(
                            notificationId = notificationIdFor(id.hashCode().toLong()),
                            fileName = "Waiting for Network...",
                            progress = 0,
                            statusInfo = "Network Lost",
                            indeterminate = true,
                            recordId = id
                        )
                    }
                }
            }
            val request = NetworkRequest.Builder().build()
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        } catch (_: Exception) {}
    }
    
    /**
     * The toast is posted to the main looper because callers include coroutines on the IO
     * dispatcher.
     */
    private fun showToast(msg: String) {
        Handler(Looper.getMainLooper())
            .post { Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show() }
    }
    
    /**
     * This replaces whatever job holds recordId's slot, such as performDownload's placeholder,
     * without canceling it. A null url is passed on as an empty string.
     */
    internal fun startCustomDownload(
        recordId: String,
        url: String?,
        target: File,
        mime: String?,
        cookies: String?,
        userAgent: String?,
        notificationId: Int
    ) {
        // Started only once it holds its slot in customJobs, so the removal in its finally block
        // always comes after
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            runCustomDownloadJob(
                target,
                recordId,
                url.orEmpty(),
                userAgent,
                cookies,
                notificationId,
                mime
            )
        }
        // The slot is filled before start, so the limit check and the summary count include this
        // job from here on.
        customJobs[recordId] = job
        job.start()
        // This refreshes the summary count, which now includes the new job.
        updateSummaryNotification()
    }

    /**
     * At most one queued request starts per call. The stop check still runs afterwards and, when
     * work remains, refreshes the summary instead.
     */
    internal fun checkQueueAndStartNext() {
        if (customJobs.size < MAX_CONCURRENT_DOWNLOADS && pendingDownloads.isNotEmpty()) {
            val nextIntent = pendingDownloads.poll()
            if (nextIntent != null) {
                handleDownloadRequest(nextIntent)
            }
        }
        maybeStopService()
    }

    private fun maybeStopService() {
        // All three collections must be empty; a single queued intent keeps the service running.
        if (activeDownloads.isEmpty() && customJobs.isEmpty() && pendingDownloads.isEmpty()) {
            if (isForegroundService) {
                // STOP_FOREGROUND_REMOVE also takes down the summary notification.
                stopForegroundSafely(removeNotification = true)
                isForegroundService = false
            }
            stopSelf()
        } else {
            updateSummaryNotification()
        }
    }

    /**
     * The paused notification reuses the download's id, so it replaces the progress notification,
     * and it is not ongoing. PendingIntent identity ignores extras, so a request code per record,
     * such as a hash of 5 xor 0x2000 = 8197, keeps one record's Resume intent from overwriting
     * another's under FLAG_UPDATE_CURRENT.
     */
    internal fun notifyPaused(recordId: String, fileName: String, notificationId: Int) {
        val resumeIntent = Intent(this, DownloadService::class.java).apply {
            action = ACTION_RESUME_DOWNLOAD
            putExtra(EXTRA_RECORD_ID, recordId)
        }
        val resumePending = PendingIntent.getService(
            this,
            (recordId.hashCode() xor 0x2000),
            resumeIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle("Paused")
            setContentText(fileName)
            setSmallIcon(android.R.drawable.stat_sys_download_done)
            setOnlyAlertOnce(true)
            addAction(android.R.drawable.ic_media_play, "Resume", resumePending)
        }.build()
        val helper = NotificationManagerCompat.from(this)
        helper.notify(notificationId, notification)
    }

    private fun stopForegroundSafely(removeNotification: Boolean) {
        // From API 24 the flag form chooses between removing the notification and detaching it so
        // it stays posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(
                if (removeNotification) STOP_FOREGROUND_REMOVE
                else STOP_FOREGROUND_DETACH
            )
        } else {
            @Suppress("DEPRECATION")
            stopForeground(removeNotification)
        }
    }

    private fun cancelCustomDownload(recordId: String) {
        pauseFlags.remove(recordId)
        // Removing the job before canceling it frees the slot at once, so the queue check below
        // can fill it.
        customJobs.remove(recordId)?.cancel()
        serviceScope.launch {
            DownloadRepository.updateRecordShort(
                this@DownloadService,
                recordId,
                DownloadStatus.CANCELED,
                isPaused = false
            )
        }
        val notificationId = notificationIdFor(recordId.hashCode().toLong())
        // The record is read on the main thread. A read that throws skips the Canceled
        // notification and falls through to removing the notification.
        runCatching {
            val record = runBlocking {
                DownloadRepository.getRecord(
                    this@DownloadService,
                    recordId
                )
            }
            val path = record?.destinationPath ?: record?.tempPath
            if (record != null && !path.isNullOrEmpty()) {
                val f = File(path)
                if (f.exists() && f.isFile) {
                    notifyCanceledWithDelete(
                        recordId,
                        record.fileName,
                        path,
                        notificationId
                    )
                    // This returns from cancelCustomDownload, not just the runCatching block, so
                    // the queue is checked here too, which stops the service once nothing is left.
                    checkQueueAndStartNext()
                    return
                }
            }
        }
        // With no file on disk, the download's notification is simply removed.
        val helper = NotificationManagerCompat.from(this)
        helper.cancel(null, notificationId)
        checkQueueAndStartNext()
    }
    
    private fun cancelDownload(downloadId: Long) {
        val tracker = activeDownloads.remove(downloadId) ?: return
        val downloadManager = (getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
        // Removal from DownloadManager is attempted, and a failure is ignored.
        runCatching { downloadManager?.remove(downloadId) }
        serviceScope.launch {
            DownloadRepository.updateRecordShort(
                this@DownloadService,
                tracker.recordId,DownloadStatus.CANCELED,
                isPaused = false
            )
        }
        val path = tracker.destinationPath
        // Only a regular file at the tracker's path is deleted.
        runCatching {
            val file = File(path)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
        tracker.job.cancel()
        val helper = NotificationManagerCompat.from(this)
        helper.cancel(null, tracker.notificationId)
        // This does not check the queue, so queued intents wait for the next completion, failure
        // or cancel.
        maybeStopService()
    }
    
    /**
     * onLost calls this too, passing a status text as fileName. Each call rebuilds the
     * notification, and because it is ongoing the user cannot swipe it away while it shows.
     */
    internal fun notifyProgressWithRecord(
        notificationId: Int,
        fileName: String,
        progress: Int,
        statusInfo: String,
        indeterminate: Boolean,
        recordId: String
    ) {
        val cancelPendingIntent = run {
            val cancelIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_CANCEL_DOWNLOAD
                putExtra(EXTRA_RECORD_ID, recordId)
            }
            // The cancel PendingIntent uses the notification id as its request code and the pause
            // one uses the record hash; their different actions keep them apart in any case.
            PendingIntent.getService(
                this,
                notificationId,
                cancelIntent,
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
        }
        val pausePendingIntent = run {
            val pauseIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_PAUSE_DOWNLOAD
                putExtra(EXTRA_RECORD_ID, recordId)
            }
            PendingIntent.getService(
                this,
                (recordId.hashCode()),
                pauseIntent,
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
        }
        // Every notification opens the main activity through one PendingIntent with request code
        // 0.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(fileName)
            setContentText(statusInfo)
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentIntent(openIntent)
            setOngoing(true)
            setOnlyAlertOnce(true)
            // Values above 100 are capped (150 shows 100), while negative values pass through
            // unchanged.
            val progressValue = progress.coerceAtMost(100)
            setProgress(100, progressValue, indeterminate)
            addAction(
                android.R.drawable.ic_media_pause,
                "Pause",
                pausePendingIntent
            )
            addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Cancel",
                cancelPendingIntent
            )
            setPriority(Notification.PRIORITY_LOW)
        }.build()
        val helper =NotificationManagerCompat.from(this)
        helper.notify(notificationId, notification)
    }
    
    private fun notifyProgress(
        notificationId: Int,
        downloadId: Long,
        fileName: String,
        progress: Int,
        statusInfo: String,
        indeterminate: Boolean
    ) {
        val cancelPendingIntent = run {
            val cancelIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_CANCEL_DOWNLOAD
                putExtra(EXTRA_DOWNLOAD_ID, downloadId)
            }
            PendingIntent.getService(
                this,
                notificationId,
                cancelIntent,
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
        }
        val notification = createProgressNotification(
            fileName,
            progress,
            statusInfo,
            indeterminate,
            cancelPendingIntent
        )
        val helper = NotificationManagerCompat.from(this)
        try {
            helper.notify(notificationId, notification)
        } catch (e: SecurityException) {
            //  Ignore notification errors
        }
    }
    
    private fun createProgressNotification(
        fileName: String,
        progress: Int,
        status: String,
        indeterminate: Boolean,
        cancelIntent: PendingIntent
    ): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(status)
            setContentText(fileName)
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentIntent(openIntent)
            setOngoing(true)
            val progressValue = progress.coerceAtMost(100)
            setProgress(100, progressValue, indeterminate)
            setOnlyAlertOnce(true)
            addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Cancel",
                cancelIntent
            )
            setPriority(Notification.PRIORITY_LOW)
        }.build()
    }
    
    internal fun createDownloadCompleteNotification(
        fileName: String,
        destinationPath: String,
        mimeType: String?
    ): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle("Download Complete")
            setContentText(fileName)
            setSmallIcon(android.R.drawable.stat_sys_download_done)
            setContentIntent(openIntent)
            setAutoCancel(true)
            setPriority(Notification.PRIORITY_DEFAULT)
            setOnlyAlertOnce(true)
        }
        val contentUri = if (destinationPath.contains("content://")) {
            Uri.parse(destinationPath)
        } else {
            // getUriForFile throws for a path outside the provider's configured roots. That
            // becomes null here, and the notification then has no Open or Share button.
            runCatching {
                FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    File(destinationPath)
                )
            }.getOrNull()
        }
        if (contentUri != null) {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                val type = if (mimeType.isNullOrBlank()) "*/*" else mimeType
                setDataAndType(contentUri, type)
                // NEW_TASK is needed to start an activity from a notification, and the read grant
                // lets the viewer open the provider URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val contentPending = PendingIntent.getActivity(
                this,
                destinationPath.hashCode(),
                viewIntent,
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
            builder.addAction(android.R.drawable.ic_menu_view, "Open", contentPending)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                val type = if (mimeType.isNullOrBlank()) "*/*" else mimeType
                this.type = type
                putExtra(Intent.EXTRA_STREAM, contentUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val sharePending = PendingIntent.getActivity(
                this,
                destinationPath.hashCode() xor 0x1000,
                Intent.createChooser(shareIntent, "Share download"),
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
            builder.addAction(android.R.drawable.ic_menu_share, "Share", sharePending)
        }
        return builder.build()
    }

    /**
     * A Retry button is added only when recordId is given; it sends ACTION_RESUME_DOWNLOAD for
     * that record.
     */
    internal fun createDownloadErrorNotification(
        errorMessage: String,
        recordId: String?
    = null): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle("Download Failed")
            setContentText(errorMessage)
            setSmallIcon(android.R.drawable.stat_notify_error)
            setContentIntent(openIntent)
            setAutoCancel(true)
            setPriority(Notification.PRIORITY_DEFAULT)
        }
        if (recordId != null) {
            val retryIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_RESUME_DOWNLOAD
                putExtra(EXTRA_RECORD_ID, recordId)
            }
            // The request code is the plain record hash, while notifyPaused uses the hash xor
            // 0x2000, so the two resume PendingIntents for one record stay distinct.
            val retryPending = PendingIntent.getService(
                this,
                recordId.hashCode(),
                retryIntent,
                FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
            )
            builder.addAction(android.R.drawable.ic_menu_rotate, "Retry", retryPending)
        }
        return builder.build()
    }

    internal fun updateSummaryNotification() {
        // Before the service is in the foreground this does nothing, even when
        // ensureForegroundState posted the summary as an ordinary notification.
        if (!isForegroundService) return
        val helper = NotificationManagerCompat.from(this)
        try {
            // Posting under the foreground id replaces the content of the foreground notification.
            helper.notify(SUMMARY_NOTIFICATION_ID, createSummaryNotification())
        } catch (_: SecurityException) {}
    }

    internal fun notificationIdFor(downloadId: Long): Int {
        // For example, 5 gives 2005 and Int.MAX_VALUE gives 2000. A negative hash stays negative
        // after %, so -5 gives 1995. The sum uses Int arithmetic, so a remainder within 2000 of
        // Int.MAX_VALUE wraps to a negative id.
        return (downloadId % Int.MAX_VALUE).toInt() + DOWNLOAD_NOTIFICATION_OFFSET
    }

    /**
     * The Canceled notification reuses the download's id. Its Delete button sends
     * ACTION_DELETE_FILE, and handleDelete then removes the file and this notification.
     */
    private fun notifyCanceledWithDelete(
        recordId: String,
        fileName: String,
        path: String,
        notificationId: Int
    ) {
        val deleteIntent = Intent(this, DownloadService::class.java).apply {
            action = ACTION_DELETE_FILE
            putExtra(EXTRA_RECORD_ID, recordId)
        }
        val deletePending = PendingIntent.getService(
            this,
            (recordId.hashCode() xor 0x3000),
            deleteIntent,
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle("Canceled")
            setContentText(fileName)
            setSmallIcon(android.R.drawable.stat_notify_error)
            setOnlyAlertOnce(true)
            addAction(
                android.R.drawable.ic_menu_delete,
                "Delete file", deletePending
            )
        }.build()
        val helper = NotificationManagerCompat.from(this)
        helper.notify(notificationId, notification)
    }
    
    private fun createSummaryNotification(): Notification {
        val activeCount = activeDownloads.size + customJobs.size
        // Examples: 0 gives "Chromux downloads", 1 gives "1 active download" and 2 gives "2 active
        // downloads"; placeholder jobs are counted too.
        val title = if (activeCount > 0) "$activeCount active download${if (activeCount > 1) "s" else ""}" else "Chromux downloads"

        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(title)
            setContentText("Managing background downloads")
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentIntent(openIntent)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setPriority(Notification.PRIORITY_LOW)
        }.build()
    }
}

// Creates the destination and the record of a new download, then starts it as a custom job.
private suspend fun performDownload(
    url: String,
    service: DownloadService,
    fileName: String?,
    mimeType: String?,
    cookies: String?,
    userAgent: String?
) {
    // The record id is a random UUID, and the notification id is derived from its hash.
    val recordId = UUID.randomUUID().toString()
    // The placeholder makes the next request's limit check count this download before the
    // destination and record exist.
    service.customJobs[recordId] = currentCoroutineContext().job
    // The rest runs on the IO dispatcher; startCustomDownload replaces the slot with its own job.
    yield()
    // A missing MIME type becomes application/octet-stream, and that value is also passed to
    // guessFileName and createDestination.
    val mime = mimeType ?: "application/octet-stream"
    // The name is guessed from the URL alone, since no content disposition is passed.
    val name = fileName ?: URLUtil.guessFileName(url, null, mime)
    // Only the first value of the returned pair is used, as the path that the record and the file
    // target share.
    val destination = DownloadRepository.createDestination(service, name, mime).first
    DownloadRepository.saveRecord(
        service,
        DownloadRecord(
            recordId, url, name, mime, destination, null, DownloadStatus.PENDING, 0L, -1L, true,
            System.currentTimeMillis(), cookies, userAgent
        )
    )
    // The record is saved before the job starts, so handleResume and cancelCustomDownload can
    // already read it.
    service.startCustomDownload(
        recordId, url, File(destination), mime, cookies, userAgent,
        service.notificationIdFor(recordId.hashCode().toLong())
    )
}

// Stores a download that the system download manager finished and posts its completion.
private suspend fun persistDownloadComplete(
    bytes: Long,
    service: DownloadService,
    recordId: String,
    path: String,
    fileName: String,
    notificationId: Int
) {
    // The finished size is known at this point, so downloaded and total bytes are both set to it.
    DownloadRepository.updateRecord(
        service, recordId, DownloadStatus.COMPLETED, downloadedBytes = bytes, totalBytes = bytes, filePath = path
    )
    DownloadRepository.markComplete(service, path, bytes)
    val mime = DownloadRepository.getRecord(service, recordId)?.mimeType
    NotificationManagerCompat.from(service)
        .notify(notificationId, service.createDownloadCompleteNotification(fileName, path, mime))
}

// Resumes the downloads that onLost paused, each once the job it ran has stopped.
private suspend fun resumeOnNetworkAvailable(service: DownloadService) {
    // The loop runs over a snapshot, so ids that onLost adds meanwhile wait for the next
    // onAvailable.
    for (id in service.networkPausedIds.toList()) {
        // The id is removed before the wait, so an onAvailable arriving later does not pick it up
        // again.
        service.networkPausedIds.remove(id)
        // With no job in the slot there is nothing to wait for, and the status check follows at
        // once.
        service.customJobs[id]?.join()
        // A job that failed on the lost connection resumes too; one canceled or finished meanwhile stays
        val status = DownloadRepository.getRecord(service, id)?.status
        if (status == DownloadStatus.PAUSED || status == DownloadStatus.FAILED) {
            // handleResume reads only the record id extra, so this intent needs no action.
            service.handleResume(Intent().putExtra(DownloadService.EXTRA_RECORD_ID, id))
        }
    }
}
