/*
 * Forwards WebView page events to the WebFragment. Progress goes to its progress bar, and title
 * and touch-icon updates are stored on the fragment and pushed to its tab entry. Page video goes
 * fullscreen by adding the view WebView supplies, inside a black container, over the activity's
 * decor view. The fragment's customView, customViewCallback and fullscreenContainer hold that
 * state until onHideCustomView clears it.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.app.chromux.WebFragment

/** Page progress, title and icon for the web tab, and fullscreen for page video. */
class ChromeClient(private val fragment: WebFragment) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        fragment.binding.progressBar.progress = newProgress
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        fragment.currentTitle = title
        fragment.updateTabInManager()
    }

    override fun onReceivedTouchIconUrl(view: WebView, url: String?, precomposed: Boolean) {
        fragment.currentFavicon = url
        fragment.updateTabInManager()
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Adding the container to the decor view puts the video above the fragment's own layout.
        val decor = fragment.activity?.window?.decorView as? ViewGroup
        // Only one custom view at a time
        if (fragment.customView != null || decor == null) {
            // Telling WebView the view is hidden lets the page leave fullscreen instead of waiting
            // for a view that never appears.
            callback.onCustomViewHidden()
            return
        }
        val container = FrameLayout(decor.context).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        decor.addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fragment.customView = view
        fragment.customViewCallback = callback
        fragment.fullscreenContainer = container
        fragment.setImmersiveMode(true)
    }

    override fun onHideCustomView() {
        // If nothing is shown there is nothing to remove, so a second call does nothing.
        if (fragment.customView == null) return
        (fragment.fullscreenContainer?.parent as? ViewGroup)?.removeView(fragment.fullscreenContainer)
        fragment.fullscreenContainer = null
        fragment.customView = null
        fragment.customViewCallback?.onCustomViewHidden()
        fragment.customViewCallback = null
        fragment.setImmersiveMode(false)
    }
}
