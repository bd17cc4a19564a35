/*
 * Runs either a bookmark action or a share action on the web fragment; the constructor used picks
 * which.
 */
package unnamed

class PageActionRunnable private constructor(private val mode: Int, val host: WebBridge, val url: String, val title: String) : Runnable {
    constructor(host: WebBridge, url: String, title: String) : this(0, host, url, title)

    /**
     * The same parameter types in a different order select mode 1, the share action.
     */
    constructor(url: String, title: String, host: WebBridge) : this(1, host, url, title)

    override fun run() {
        when (mode) {
            0 -> {

                host.webFragment.bookmarkPage(url, title)
            }
            else -> host.webFragment.shareCurrentPage(
                    url.takeIf { it.isNotBlank() },
                    title.takeIf { it.isNotBlank() }
            )
        }
    }
}
