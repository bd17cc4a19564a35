/*
 * Immutable value holding one download's file details, status, progress counters and optional
 * error reason.
 */
package unnamed

data class DownloadItem(
    val id: String,
    val name: String,
    val path: String,
    val size: Long,
    val date: Long,
    val type: String,
    val status: String,
    val progress: Int = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val errorReason: String? = null
) {
    /**
     * Returns a copy; this instance stays unchanged.
     */
    fun copyWithStatus(newStatus: String): DownloadItem {
        return this.copy(status = newStatus)
    }
}
