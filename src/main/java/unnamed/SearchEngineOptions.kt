package unnamed

import android.content.Context
import java.net.URLEncoder

/** The search engines offered in settings, by the name stored in pref search_engine. */
object SearchEngineOptions {
    /**
     * linkedMapOf keeps insertion order, so engineNames lists the engines in this order.
     */
    private val searchUrls = linkedMapOf(
        "Google" to "https://www.google.com/search?q=",
        "Bing" to "https://www.bing.com/search?q=",
        "DuckDuckGo" to "https://duckduckgo.com/?q=",
        "Yahoo" to "https://search.yahoo.com/search?p=",
    )

    /**
     * The names are also the stored pref values. A renamed engine makes old choices fall back to
     * Google.
     */
    val engineNames: Array<String> = searchUrls.keys.toTypedArray()

    /** The chosen engine's search URL for [query]; an unknown stored name searches with Google. */
    fun buildSearchUrl(context: Context, query: String): String {
        val engine = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            .getString("search_engine", "Google")
        // URLEncoder turns spaces into plus signs: the query "a b" becomes q=a+b.
        return (searchUrls[engine] ?: searchUrls.getValue("Google")) + URLEncoder.encode(query, "UTF-8")
    }
}
