package unnamed

/**
 * Orders news newest first. The number is the index the minifier gave this comparator among its
 * merged lambdas; it selects nothing here.
 */
class NewsItemComparator(@Suppress("UNUSED_PARAMETER") index: Int) : Comparator<NewsItem> {
    override fun compare(a: NewsItem, b: NewsItem) = b.publishDate.compareTo(a.publishDate)
}
