package unnamed

/** An article as the news list shows it; the id is the hash of its link. */
data class NewsItem(
    val id: String,
    val title: String,
    val description: String,
    val link: String,
    val imageUrl: String?,
    val category: String,
    // Epoch milliseconds
    val publishDate: Long,
    val source: String
)
