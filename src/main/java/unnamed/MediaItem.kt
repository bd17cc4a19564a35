package unnamed

/**
 * 媒体内容项。
 *
 * @property duration  时长文本；可为 null
 * @property fileSize  大小文本；可为 null
 * @property isSample  是否为示例内容
 */
data class MediaItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val type: String,
    val url: String,
    val thumbnailUrl: String,
    val duration: String?,
    val fileSize: String?,
    val isSample: Boolean
) {
    /**
     * The text names the class MediaItem and includes url and thumbnailUrl in
     * full.
     */
    override fun toString(): String =
        "MediaItem(id=$id, title=$title, subtitle=$subtitle, type=$type, url=$url" +
            ", thumbnailUrl=$thumbnailUrl, duration=$duration, fileSize=$fileSize, isSample=$isSample)"
}
