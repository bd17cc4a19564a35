/*
 * Immutable bookmark record holding id, title, url and a Long timestamp.
 */
package unnamed

data class BookmarkItem(
    val id: String,
    val title: String,
    val url: String,
    val timestamp: Long
)
