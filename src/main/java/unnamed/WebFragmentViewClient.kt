package unnamed

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.app.chromux.WebFragment
import com.app.chromux.utils.AdBlocker
import java.io.ByteArrayInputStream

/** Keeps the web tab's state, top bar, tab entry and history in step with page loads. */
class WebFragmentViewClient(private val fragment: WebFragment) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        fragment.isLoading = true
        // Set at the start, so the top bar shows the new address while the page loads.
        fragment.currentUrl = url
        // The new page's title is not known yet; the chrome client sets it when it arrives
        fragment.currentTitle = null
        fragment.binding.progressBar.visibility = View.VISIBLE
        fragment.updateTopBar()
        fragment.updateTabInManager()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        fragment.isLoading = false
        fragment.currentUrl = url
        // A blank title from WebView keeps the title received earlier.
        fragment.currentTitle = view.title?.takeIf { it.isNotBlank() } ?: fragment.currentTitle
        fragment.binding.progressBar.visibility = View.GONE
        fragment.updateTopBar()
        fragment.updateTabInManager()
        // History always gets a title: the page title if there is one, else one derived from the
        // URL.
        fragment.addToHistory(url, fragment.currentTitle ?: fragment.extractTitleFromUrl(url))
    }

    // Runs on a WebView worker thread; a blocked ad request gets an empty response
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        if (AdBlocker.shouldBlock(view.context, request.url.toString())) {
            // An empty body stands in for the blocked resource, so it is never fetched.
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        } else {
            // The default returns null, which lets WebView load the request itself.
            super.shouldInterceptRequest(view, request)
        }
}
