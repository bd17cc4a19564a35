/*
 * Exposes three JavaScript callable methods; each hands a runnable to the fragment's activity UI
 * thread, since page calls arrive off it. With no activity, or on any exception, the call is
 * dropped.
 */
package unnamed

import android.webkit.JavascriptInterface

import com.app.chromux.WebFragment

class WebBridge(@JvmField val webFragment: WebFragment) {

    @JavascriptInterface
    fun copyToClipboard(text: String) {
        try {
            webFragment.activity?.runOnUiThread(ClipboardCopyRunnable(this, text))
        } catch (e: Exception) { }
    }

    @JavascriptInterface
    fun bookmarkPage(url: String, title: String) {
        try {
            webFragment.activity?.runOnUiThread(PageActionRunnable(this, url, title))
        } catch (e: Exception) { }
    }

    @JavascriptInterface
    fun shareUrl(url: String, title: String) {
        try {
            // Same runnable class as bookmarkPage, built through the overload that takes the
            // bridge last.
            webFragment.activity?.runOnUiThread(PageActionRunnable(url, title, this))
        } catch (e: Exception) { }
    }
}
