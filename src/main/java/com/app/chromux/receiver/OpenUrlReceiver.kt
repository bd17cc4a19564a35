package com.app.chromux.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.app.chromux.MainActivity

/**
 * BroadcastReceiver that handles standalone "Open in Browser" actions.
 */
class OpenUrlReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "OpenUrlReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Pin the received intent to this package
            intent.setPackage(context.packageName)
            
            when (intent.action) {
                "com.app.chromux.OPEN_URL" -> {
                    // A missing or empty extra shows a toast instead of launching anything.
                    val url = intent.getStringExtra("url")
                    if (!url.isNullOrEmpty()) {
                        openUrlInBrowser(context, url)
                    } else {
                        showError(context, "Invalid URL")
                    }
                }
                Intent.ACTION_VIEW -> {
                    // Handle deep links (e.g., http://...) if they somehow match this receiver
                    // (Usually handled by Activity, but safe to catch here)
                    val url = intent.dataString
                    if (!url.isNullOrEmpty()) {
                        openUrlInBrowser(context, url)
                    } else {
                        showError(context, "No URL provided")
                    }
                }
            }
        } catch (e: Exception) {
            showError(context, "Failed to open URL")
        }
    }
    
    private fun openUrlInBrowser(context: Context, url: String) {
        try {
            // Only http/https URLs with a non-empty host pass, so javascript:, file: and intent:
            // URLs are rejected before launch.
            if (!isValidUrl(url)) {
                showError(context, "Invalid URL format")
                return
            }
            
            // Launch MainActivity, relying on MainActivity logic to handle it
            val browserIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting from a receiver context; CLEAR_TOP reuses an existing instance
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                
                // The URL is passed both as the intent data and as the open_url extra, so
                // MainActivity can read either one.
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
                putExtra("open_url", url)
            }
            
            context.startActivity(browserIntent)
            
        } catch (e: Exception) {
            showError(context, "Failed to open URL in browser")
        }
    }
    
    private fun isValidUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host
            (scheme == "http" || scheme == "https") && !host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Toast errors are swallowed so that error reporting can never itself throw out of onReceive.
     */
    private fun showError(context: Context, message: String) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }
}
