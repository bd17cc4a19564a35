package unnamed

/** Where a web tab was opened from. */
enum class FragmentSource {
    DEFAULT,
    HOME_SEARCH,
    BOOKMARK,
    HISTORY,
    NEWS_SECTION
}
