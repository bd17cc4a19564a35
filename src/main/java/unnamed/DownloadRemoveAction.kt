/*
 * Removes a download's stored record, then its DownloadManager entry. Any exception from either
 * step is caught and dropped.
 */
package unnamed

import com.app.chromux.DownloadsFragment

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that removes a download's record and then its DownloadManager entry.
 */
class DownloadRemoveAction(
    val fragment: DownloadsFragment,
    val downloadItem: DownloadItem
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            DownloadRepository.removeRecord(fragment.requireContext(), downloadItem.id)
            try {
                // The manager entry is removed only when the id parses as a Long. An id such as
                // "abc" skips this step, but its record is already gone.
                val downloadId = downloadItem.id.toLongOrNull()
                if (downloadId != null) {
                    fragment.downloadManager?.remove(downloadId)
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
    }
}
