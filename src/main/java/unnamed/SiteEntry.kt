package unnamed

/**
 * One site of the All Sites directory; note is kept with custom sites but not shown.
 */
data class SiteEntry(val name: String, val url: String, val note: String)
