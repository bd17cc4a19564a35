/*
 * Immutable snapshot of one download's progress and settings, with nullable paths, cookies and
 * user agent.
 */
package unnamed

data class DownloadRecord(
    val id: String,
    val url: String,
    val fileName: String,
    val mimeType: String,
    val destinationPath: String?,
    val tempPath: String?,
    val status: DownloadStatus,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val supportsResume: Boolean,
    val lastUpdated: Long,
    val cookies: String?,
    val userAgent: String?,
) {
    /**
     * Lists all thirteen properties in declaration order, under the label Record instead of the
     * class name.
     */
    override fun toString(): String =
        "Record(id=$id, url=$url, fileName=$fileName, mimeType=$mimeType, destinationPath=$destinationPath, tempPath=$tempPath, status=$status, downloadedBytes=$downloadedBytes, totalBytes=$totalBytes, supportsResume=$supportsResume, lastUpdated=$lastUpdated, cookies=$cookies, userAgent=$userAgent)"
}
