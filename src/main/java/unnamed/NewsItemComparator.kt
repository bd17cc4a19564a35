package unnamed

/**
 * Orders news newest first.
 */
class NewsItemComparator : Comparator<NewsItem> {
    /**
     * The arguments are swapped to sort descending. Equal dates return 0, so a stable sort keeps
     * their input order.
     */
    override fun compare(a: NewsItem, b: NewsItem) = b.publishDate.compareTo(a.publishDate)
}
