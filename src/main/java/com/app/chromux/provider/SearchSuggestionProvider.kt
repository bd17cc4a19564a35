/*
 * Answers search-suggestion queries as a read-only content provider: query matches the URI, takes
 * the search text from selectionArgs or the last path segment, and getSearchSuggestions turns it
 * into a MatrixCursor. Rows come from three sources in a fixed order: a built-in site list,
 * matching history entries, and one search-engine row. onCreate must first set preferences, which
 * getSearchEngineSuggestions reads on every non-empty query. Insert, delete and update change
 * nothing.
 */
package com.app.chromux.provider

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import com.app.chromux.utils.HistoryManager
import unnamed.SearchEngineOptions

/**
 * Content Provider for Chromux search suggestions.
 */
class SearchSuggestionProvider : ContentProvider() {
    companion object {
        private const val TAG = "SearchSuggestionProvider"
        const val AUTHORITY = "com.app.chromux.search"
        
        // URI matching for different types of requests
        private const val SEARCH_SUGGEST = 1
        private const val SHORTCUT_REFRESH = 2
        
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST)
            addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST)
            addURI(AUTHORITY, "shortcut/*", SHORTCUT_REFRESH)
        }
        
        // Column names for search suggestions
        private val SUGGESTION_COLUMNS = arrayOf(
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1
        )
    }
    
    /**
     * Assigned only in onCreate when a context exists; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    
    data class SearchSuggestion(
        val title: String,
        val url: String,
        val subtitle: String,
        val iconResource: Int
    )
    
    /**
     * Returns false when there is no context or opening the preferences throws, leaving
     * preferences unset.
     */
    override fun onCreate(): Boolean {
        return try {
            context?.let {
                preferences = it.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
                true
            } ?: false
        } catch (e: Exception) {
            false
        }
    }
    
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Shortcut refreshes and unmatched URIs get null, not an empty cursor.
        return when (uriMatcher.match(uri)) {
            SEARCH_SUGGEST -> {
                val query = getQueryFromUri(uri, selectionArgs)
                getSearchSuggestions(query)
            }
            SHORTCUT_REFRESH -> null
            else -> {
                null
            }
        }
    }
    
    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            SEARCH_SUGGEST -> "vnd.android.cursor.dir/vnd.${AUTHORITY}.suggestion"
            else -> null
        }
    }
    
    /**
     * The provider is read-only: insert yields no URI and delete/update report zero rows affected.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    
    private fun getQueryFromUri(uri: Uri, selectionArgs: Array<out String>?): String {
        return when {
            selectionArgs?.isNotEmpty() == true -> selectionArgs[0]
            // The bare suggest path has no words after search_suggest_query.
            uri.pathSegments.size > 1 -> uri.lastPathSegment!!
            else -> ""
        }
    }
    
    private fun getSearchSuggestions(query: String): Cursor {
        val cursor = MatrixCursor(SUGGESTION_COLUMNS)
        
        // Without this check, contains("") is true for every site title, so all five built-in
        // sites would be listed; an empty query instead yields the columns with no rows.
        if (query.isEmpty()) {
            return cursor
        }
        
        // Rows are added only after all three sources return, so an exception from any of them,
        // such as unset preferences, leaves the cursor empty.
        try {
            // Collect suggestions from all sources
            val allSuggestions = mutableListOf<SearchSuggestion>()
            
            // List order becomes cursor order, and each _ID is the list index, restarting at 0 per
            // query; at most 5 + 5 + 1 = 11 rows.
            allSuggestions.addAll(getPopularWebsiteSuggestions(query)) // Popular websites
            allSuggestions.addAll(getHistorySuggestions(query)) // Recent history
            allSuggestions.addAll(getSearchEngineSuggestions(query)) // Search engine
            
            // Add suggestions to cursor
            allSuggestions.forEachIndexed { index, suggestion ->
                cursor.addRow(arrayOf<Any>(
                    index.toLong(), // _ID
                    suggestion.title, // TEXT_1 (display text)
                    suggestion.subtitle, // TEXT_2 (subtitle)
                    suggestion.url, // INTENT_DATA (URL to open)
                    suggestion.iconResource // ICON_1
                ))
            }
        } catch (e: Exception) {
            // Return the cursor as filled so far on error
        }
        
        return cursor
    }
    
    /**
     * Matches on title or URL ignoring case: "com" matches the four ".com" URLs but not the ".org"
     * one, while "wiki" matches by title.
     */
    internal fun getPopularWebsiteSuggestions(query: String): List<SearchSuggestion> {
        val popularSites = listOf(
            SearchSuggestion("Google", "https://www.google.com", "Search engine", android.R.drawable.ic_menu_search),
            SearchSuggestion("YouTube", "https://www.youtube.com", "Video sharing", android.R.drawable.ic_menu_gallery),
            SearchSuggestion("Facebook", "https://www.facebook.com", "Social media", android.R.drawable.ic_menu_share),
            SearchSuggestion("Twitter", "https://www.twitter.com", "Social media", android.R.drawable.ic_menu_share),
            SearchSuggestion("Wikipedia", "https://www.wikipedia.org", "Encyclopedia", android.R.drawable.ic_menu_info_details)
        )
        
        // Filter popular sites based on query
        return popularSites.filter { site ->
            site.title.contains(query, ignoreCase = true) ||
            site.url.contains(query, ignoreCase = true)
        }.take(5)
    }
    
    private fun getHistorySuggestions(query: String): List<SearchSuggestion> {
        // Without a context no history is read and the other sources still fill the cursor.
        val context = context ?: return emptyList()
        return try {
            val historyManager = HistoryManager.getInstance()
            val matchingHistory = historyManager.searchHistory(context, query)
            
            // Keeps the first five matches in the order searchHistory returns them; a blank title
            // falls back to showing the URL.
            matchingHistory.take(5).map { history ->
                SearchSuggestion(
                    title = history.title.takeIf { it.isNotBlank() } ?: history.url,
                    url = history.url,
                    subtitle = "From history",
                    iconResource = android.R.drawable.ic_menu_recent_history
                )
            }
        } catch (e: Exception) {
            // History failures are swallowed here so the site and search-engine rows are still
            // returned.
            emptyList()
        }
    }
    
    private fun getSearchEngineSuggestions(query: String): List<SearchSuggestion> {
        // Preferences are read before the context check, so unset preferences throw even when
        // there is no context.
        val searchEngine = preferences.getString("search_engine", "Google") ?: "Google"
        val context = context ?: return emptyList()
        // The subtitle's engine name comes from the "search_engine" preference, while the target
        // URL comes from buildSearchUrl.
        val searchUrl = SearchEngineOptions.buildSearchUrl(context, query)
        
        // Always exactly one row, labelled with the raw query text.
        return listOf(
            SearchSuggestion(
                title = "Search for \"$query\"",
                url = searchUrl,
                subtitle = "Search with $searchEngine",
                iconResource = android.R.drawable.ic_menu_search
            )
        )
    }
}
