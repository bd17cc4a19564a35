package com.app.chromux.utils

import android.content.Context
import android.net.Uri

/**
 * Blocks requests to the ad hosts listed in assets/ad_hosts.txt and counts them for the
 * AdShield dashboard. shouldBlock runs on WebView threads for every request.
 */
object AdBlocker {

    private const val PREFS_NAME = "ChromuxSettings"
    private const val HOSTS_FILE = "ad_hosts.txt"

    // A blocked response is never fetched, so the data it saves is an estimate per request.
    private const val ESTIMATED_BYTES_PER_AD = 20 * 1024L

    /** Listed host to its group: "" (general), "youtube" or "social". Null until loaded. */
    @Volatile
    private var hosts: Map<String, String>? = null

    fun init(context: Context) {
        // The volatile read skips the lock once loaded; hosts is only assigned once the map is
        // complete.
        if (hosts != null) return
        synchronized(this) {
            // Checked again under the lock, so the asset is read once.
            if (hosts != null) return
            val loaded = HashMap<String, String>()
            var group = ""
            context.applicationContext.assets.open(HOSTS_FILE).bufferedReader().useLines { lines ->
                for (raw in lines) {
                    // Entries and lookups are both lower-cased, so case in the file does not
                    // matter.
                    val line = raw.trim().lowercase()
                    // Hosts above the first "[name]" line are general. A host listed twice keeps
                    // the last group.
                    when {
                        line.isEmpty() || line.startsWith("#") -> {}
                        // A "[name]" line starts the group that its own switch controls.
                        line.startsWith("[") -> group = line.removeSurrounding("[", "]")
                        else -> loaded[line] = group
                    }
                }
            }
            hosts = loaded
        }
    }

    /** Ads blocked and the bytes they would have cost. */
    fun getStats(context: Context): Pair<Long, Long> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return Pair(prefs.getLong("ads_blocked_count", 0L), prefs.getLong("data_saved_bytes", 0L))
    }

    fun shouldBlock(context: Context, url: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("ad_blocking", true)) return false
        // Loads on first use if init was not called; an asset read failure then throws on the
        // WebView thread.
        val listed = hosts ?: run { init(context); hosts } ?: return false
        var host = Uri.parse(url).host?.lowercase() ?: return false
        // A listed domain also covers its subdomains, so the host is tried without its labels
        // one at a time.
        var group = listed[host]
        // For "a.b.c" it tries "b.c", then "c", and stops when no dot is left.
        while (group == null && host.contains('.')) {
            host = host.substringAfter('.')
            group = listed[host]
        }
        // A group with no switch of its own always blocks.
        val blocked = when (group) {
            null -> false
            "youtube" -> prefs.getBoolean("youtube_ad_blocking", true)
            "social" -> prefs.getBoolean("social_ad_blocking", true)
            else -> true
        }
        if (blocked) {
            // The lock makes read, add and write one step across WebView threads. Each block adds
            // 20 × 1024 = 20480 bytes.
            synchronized(this) {
                prefs.edit()
                    .putLong("ads_blocked_count", prefs.getLong("ads_blocked_count", 0L) + 1)
                    .putLong("data_saved_bytes", prefs.getLong("data_saved_bytes", 0L) + ESTIMATED_BYTES_PER_AD)
                    .apply()
            }
        }
        return blocked
    }
}
