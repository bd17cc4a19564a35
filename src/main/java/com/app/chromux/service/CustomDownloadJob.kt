/*
 * Downloads a URL with OkHttp into either a plain file or a content URI. If bytes are already
 * present, it resumes with a Range header. If the target cannot be read or opened, it switches to
 * a file of the same name in the public Downloads folder. Inside the copy loop, progress goes to
 * DownloadRepository and the notification about once a second. A pause flag ends the loop with a
 * PAUSED record, while coroutine cancellation ends it without further reporting. Success records
 * COMPLETED, any exception records FAILED, and every exit frees the job slot and starts the next
 * queued download.
 */
package com.app.chromux.service

import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.DownloadRepository
import unnamed.DownloadStatus
import androidx.core.app.NotificationManagerCompat

/**
 * Runs on DownloadService and relies on its contentResolver, pauseFlags, customJobs map and
 * notification helpers; recordId keys both the repository record and the pause flag.
 */
internal suspend fun DownloadService.runCustomDownloadJob(
    target: File,
    recordId: String,
    url: String,
    userAgent: String?,
    cookies: String?,
    notificationId: Int,
    mime: String?
) {
    try {
        // A fresh client is built for each job, and redirects are followed so that a redirecting
        // link still reaches the file.
        val client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        var actualTarget = target
        // A File built from a content URI string keeps "content:" at the start of its path, which
        // is how a document-provider target is told apart from a plain file.
        var isContentUri = actualTarget.path.startsWith("content:")
        // File folds "content://" to "content:/", which drops the authority, so it is put back.
        var uri: Uri? = if (isContentUri) Uri.parse(actualTarget.path.replaceFirst("content:/", "content://")) else null

        var downloaded = 0L
        try {
            if (isContentUri && uri != null) {
                // statSize is -1 when the size is unknown, and maxOf turns that into 0, so the
                // download starts from the beginning.
                contentResolver.openFileDescriptor(uri, "r")?.use { downloaded = maxOf(it.statSize, 0L) }
            } else {
                downloaded = maxOf(actualTarget.length(), 0L)
            }
        } catch (e: Exception) {
            // The original target can't be read: continue in the public Downloads folder instead
            actualTarget = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                actualTarget.name
            )
            isContentUri = false
            // The fallback file may already hold bytes from an earlier run, and those are resumed
            // from rather than discarded.
            downloaded = if (actualTarget.exists()) actualTarget.length() else 0L

            DownloadRepository.updateRecord(
                this,
                recordId,
                DownloadStatus.DOWNLOADING,
                destinationPath = actualTarget.absolutePath,
                filePath = actualTarget.absolutePath
            )
            // Clearing the URI makes every later branch use the fallback File.
            uri = null
        }

        // For example, 1048576 bytes on disk give "bytes=1048576-", while an empty or missing
        // target sends no Range and fetches the whole body.
        val rangeHeader = if (downloaded > 0) "bytes=$downloaded-" else null
        val reqBuilder = Request.Builder().url(url)
        if (!userAgent.isNullOrBlank()) reqBuilder.header("User-Agent", userAgent)
        if (!cookies.isNullOrBlank()) reqBuilder.header("Cookie", cookies)
        if (rangeHeader != null) reqBuilder.header("Range", rangeHeader)

        val displayName = if (isContentUri) "Download" else actualTarget.name
        notifyProgressWithRecord(notificationId, displayName, 0, "Starting...", true, recordId)

        // execute() blocks until headers arrive, so cancellation can only be noticed after it
        // returns.
        val response = client.newCall(reqBuilder.build()).execute()
        // A download canceled while the server answered stops here, so its record stays CANCELED
        if (!currentCoroutineContext().isActive) { response.close(); return }

        // Any non-2xx code jumps to the outer catch, which marks the record FAILED and shows the
        // code in the error notification.
        if (!response.isSuccessful || response.body == null) { response.close(); throw IllegalStateException("HTTP ${response.code}") }
        // A server that ignores Range answers 200 with the whole body, which is then written from
        // byte zero.
        if (response.code != 206) downloaded = 0L

        val contentRange = response.header("Content-Range")
        val remoteTotal = if (contentRange != null && contentRange.contains("/")) {
            contentRange.substringAfter("/").toLongOrNull() ?: -1L
        } else {
            // Without Content-Range the body length covers only the rest, so the bytes already
            // present are added; an unknown length stays -1.
            response.body?.contentLength()?.takeIf { it >= 0 }?.plus(downloaded) ?: -1L
        }

        // This update happens before any body bytes are written, so the record already shows the
        // resume offset, the expected total and where the data goes.
        DownloadRepository.updateRecord(
            this,
            recordId,
            DownloadStatus.DOWNLOADING,
            downloadedBytes = downloaded,
            totalBytes = remoteTotal,
            filePath = if (isContentUri) uri.toString() else actualTarget.path,
            destinationPath = if (isContentUri) uri.toString() else actualTarget.path,
            isResumable = true
        )

        // Writing appends only to a resumed (206) response; a whole body replaces what is there.
        val outputStream: OutputStream = try {
            if (isContentUri && uri != null) {
                // A null stream from the resolver is turned into an exception so that the fallback
                // catch below takes over.
                contentResolver.openOutputStream(uri, if (downloaded > 0) "wa" else "wt") ?: throw IOException("Failed to open output stream for URI")
            } else {
                actualTarget.parentFile?.mkdirs()
                // The append flag follows downloaded, which was reset to zero for a non-206
                // answer, so a full body truncates the file.
                FileOutputStream(actualTarget, downloaded > 0)
            }
        } catch (e: Exception) {
            // The target can't be opened for writing: continue in the public Downloads folder
            // instead, which first gets the bytes already downloaded, so that the ranged rest
            // follows them
            val alreadyDownloaded = if (downloaded > 0) uri?.let { contentResolver.openInputStream(it) } ?: actualTarget.inputStream() else null
            actualTarget = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                actualTarget.name
            )
            isContentUri = false
            actualTarget.parentFile?.mkdirs()

            DownloadRepository.updateRecord(
                this,
                recordId,
                DownloadStatus.DOWNLOADING,
                destinationPath = actualTarget.absolutePath,
                filePath = actualTarget.absolutePath
            )
            // This stream is opened without append, so it starts empty, then receives the earlier
            // bytes; when nothing was downloaded, no copy happens and the body fills it from zero.
            FileOutputStream(actualTarget).also { out -> alreadyDownloaded?.use { it.copyTo(out) } }
        }

        outputStream.use { out ->
            response.body!!.byteStream().use { input ->
                val buffer = ByteArray(DownloadService.BUFFER_SIZE)
                var lastUpdateTime = System.currentTimeMillis()
                // Speed is measured over the bytes and time since the previous report, not since
                // the job began.
                var lastDownloadedBytes = downloaded
                var speedStartTime = System.currentTimeMillis()
                var speedText = ""
                var isPaused = false

                while (true) {
                    // A canceled job stops between reads; the cancel has already set its record
                    // and notification.
                    if (!currentCoroutineContext().isActive) return
                    // The pause flag is checked before each read, so a pause takes effect after at
                    // most one more buffer; the break skips completion through the isPaused check
                    // below.
                    if (pauseFlags[recordId] == true) {
                        isPaused = true
                        DownloadRepository.updateRecord(this, recordId, DownloadStatus.PAUSED, downloadedBytes = downloaded, totalBytes = remoteTotal)
                        break
                    }

                    val read = input.read(buffer)
                    // End of stream is the only normal way out of the loop besides pause and
                    // cancellation.
                    if (read == -1) break

                    out.write(buffer, 0, read)
                    downloaded += read

                    val now = System.currentTimeMillis()
                    // Progress is reported at most about once a second, which keeps repository
                    // writes and notification updates low.
                    // A job canceled during the read reports nothing more: its record stays CANCELED
                    if (now - lastUpdateTime > 1000 && currentCoroutineContext().isActive) {
                        // For example, 250 of 1000 bytes gives 25; with an unknown total of -1 the
                        // bar shows 0.
                        val percentage = if (remoteTotal > 0) (downloaded * 100 / remoteTotal).toInt() else 0
                        val elapsedMs = now - speedStartTime
                        // Without elapsed time the previous speed text is shown again
                        if (elapsedMs > 0) {
                            // For example, 2000000 bytes over 1250 ms gives 1600000 bytes per
                            // second.
                            val speedBytesPerSec = (downloaded - lastDownloadedBytes) * 1000 / elapsedMs
                            speedText = formatSpeed(speedBytesPerSec)
                            if (remoteTotal > 0 && speedBytesPerSec > 0) {
                                val remainingBytes = remoteTotal - downloaded
                                // For example, 8000000 remaining bytes at 1600000 per second gives
                                // 5 seconds; integer division drops any fraction.
                                val etaSec = remainingBytes / speedBytesPerSec
                                speedText += " • ${formatDuration(etaSec)}"
                            }
                        }

                        val reportedBytes = downloaded
                        DownloadRepository.updateRecord(
                            this,
                            recordId,
                            DownloadStatus.DOWNLOADING,
                            downloadedBytes = reportedBytes,
                            totalBytes = remoteTotal
                        )
                        val notifyName = if (isContentUri) "Downloading..." else actualTarget.name
                        notifyProgressWithRecord(notificationId, notifyName, percentage, speedText, false, recordId)
                        lastUpdateTime = now
                        // Resetting both marks starts a new measuring window for the next report.
                        speedStartTime = now
                        lastDownloadedBytes = reportedBytes
                    }
                }

                // The pause notification is posted after the record is already PAUSED; returning
                // here still runs the finally block.
                if (isPaused) {
                    val notifyName = if (isContentUri) "Download Paused" else actualTarget.name
                    notifyPaused(recordId, notifyName, notificationId)
                    return
                }
            }
        }

        val finalName = if (isContentUri) "Download Complete" else actualTarget.name
        val finalPath = if (isContentUri) uri.toString() else actualTarget.path
        // The total is set to the bytes actually written, so a download with an unknown server
        // size ends with a matching total.
        DownloadRepository.updateRecord(
            this,
            recordId,
            DownloadStatus.COMPLETED,
            downloadedBytes = downloaded,
            totalBytes = downloaded,
            filePath = finalPath
        )
        try {
            // markComplete gets the application context and the final path or URI string together
            // with the byte count.
            DownloadRepository.markComplete(applicationContext, finalPath, downloaded)
        } catch (e: Exception) {
            // A failure here doesn't fail the finished download
        }
        // The complete notification reuses the progress notification's id, so it replaces the
        // progress entry.
        NotificationManagerCompat.from(this).notify(notificationId, createDownloadCompleteNotification(finalName, finalPath, mime))

    } catch (e: Exception) {
        // Errors from the request, the fallback copy or the write loop all end here, and the
        // record keeps its last reported byte count.
        DownloadRepository.updateRecord(this, recordId, DownloadStatus.FAILED)
        NotificationManagerCompat.from(this).notify(notificationId, createDownloadErrorNotification(e.message ?: "Download failed", recordId))
    } finally {
        // This runs on every exit, including the early cancel and pause returns, so the job slot
        // is always released and the queue moves on.
        customJobs.remove(recordId)
        updateSummaryNotification()
        checkQueueAndStartNext()
    }
}
