/*
 * Copies a text to the system clipboard through the web fragment's context, then confirms with a
 * snackbar.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class ClipboardCopyRunnable(val host: WebBridge, val text: String) : Runnable {
    override fun run() {

        // With no fragment context the copy is skipped, but the snackbar still shows.
        val clipboard = host.webFragment.context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText("Chromux Browser", text)
        clipboard?.setPrimaryClip(clip)
        host.webFragment.showSnackbar("Copied to clipboard")
    }
}
