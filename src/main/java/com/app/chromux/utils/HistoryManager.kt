/*
 * Stores browsing history as one JSON array string under a single key in the "ChromuxSettings"
 * shared preferences, and holds no history in memory between calls. Methods that change history
 * parse the stored array, build a changed copy or edit it in place, and write the whole string
 * back. Methods that read go through getAllHistory, which turns entries into HistoryItem values
 * sorted newest first; the query, stats and export methods filter, re-sort or reshape that list.
 * Failures are caught: writers return false, and readers see an empty list.
 */
package com.app.chromux.utils

import android.content.Context
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoryManager private constructor() {
    
    companion object {
        private const val TAG = "HistoryManager"
        private const val HISTORY_KEY = "browsing_history"
        
        private var instance: HistoryManager? = null
        
        /**
         * Creates the instance on the first call. The second null check inside synchronized stops
         * two threads that both saw null from each building their own instance.
         */
        fun getInstance(): HistoryManager {
            return instance ?: synchronized(this) {
                instance ?: HistoryManager().also { instance = it }
            }
        }
    }
    
    /**
     * In-memory form of one stored entry. getAllHistory passes all seven fields, so the defaults
     * only apply when an item is built directly.
     */
    data class HistoryItem(
        val id: String,
        val title: String,
        val url: String,
        val timestamp: Long,
        val visitCount: Int = 1,
        val lastVisit: Long = System.currentTimeMillis(),
        val domain: String = ""
    )
    
    /**
     * Summary computed by getHistoryStats from the full list that getAllHistory returns.
     */
    data class HistoryStats(
        val totalItems: Int,
        val totalVisits: Int,
        val uniqueDomains: Int,
        val mostVisitedSite: String,
        val mostVisitedCount: Int
    )
    
    // Add a new history item
    fun addHistoryItem(context: Context, title: String, url: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            // A missing key yields "[]", so the first call starts from an empty array.
            val historyJson = prefs.getString(HISTORY_KEY, "[]") ?: "[]"
            val historyArray = JSONArray(historyJson)
            
            // Check if URL already exists
            var existingIndex = -1
            // Linear scan using exact string equality on the URL. Because a match is updated in
            // place rather than appended, this method never stores the same URL twice.
            for (i in 0 until historyArray.length()) {
                val item = historyArray.getJSONObject(i)
                if (item.getString("url") == url) {
                    existingIndex = i
                    break
                }
            }
            
            if (existingIndex >= 0) {
                // Update existing item
                val existingItem = historyArray.getJSONObject(existingIndex)
                existingItem.put("title", title)
                existingItem.put("timestamp", System.currentTimeMillis())
                // getInt throws if an entry has no visitCount. The catch then returns false before
                // anything is written. A stored count of 3 becomes 4.
                existingItem.put("visitCount", existingItem.getInt("visitCount") + 1)
                existingItem.put("lastVisit", System.currentTimeMillis())
            } else {
                // Add new item
                val newItem = JSONObject().apply {
                    put("id", UUID.randomUUID().toString())
                    put("title", title)
                    put("url", url)
                    put("timestamp", System.currentTimeMillis())
                    put("visitCount", 1)
                    put("lastVisit", System.currentTimeMillis())
                    // The domain is computed only when an entry is inserted; revisits keep the
                    // stored value.
                    put("domain", getDomainFromUrl(url))
                }
                // The stored array stays in insertion order; getAllHistory does the sorting.
                historyArray.put(newItem)
            }
            
            // apply() queues the write and returns, so true means the new string was handed to
            // preferences.
            prefs.edit().putString(HISTORY_KEY, historyArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // Get all history items; any unreadable entry yields an empty list
    fun getAllHistory(context: Context): List<HistoryItem> {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val historyJson = prefs.getString(HISTORY_KEY, "[]") ?: "[]"
            val historyArray = JSONArray(historyJson)
            val historyList = mutableListOf<HistoryItem>()
            
            for (i in 0 until historyArray.length()) {
                // The mandatory get calls throw for a non-object element or a missing id, title,
                // url or timestamp. Optional keys fall back instead: lastVisit falls back to
                // timestamp, and domain is recomputed from the URL.
                val item = historyArray.getJSONObject(i)
                historyList.add(
                    HistoryItem(
                        id = item.getString("id"),
                        title = item.getString("title"),
                        url = item.getString("url"),
                        timestamp = item.getLong("timestamp"),
                        visitCount = item.optInt("visitCount", 1),
                        lastVisit = item.optLong("lastVisit", item.getLong("timestamp")),
                        domain = item.optString("domain", getDomainFromUrl(item.getString("url")))
                    )
                )
            }
            // addHistoryItem refreshes timestamp on each revisit, so a revisited page moves to the
            // front.
            historyList.sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    // Get history items of a domain
    fun getHistoryByDomain(context: Context, domain: String): List<HistoryItem> {
        return getAllHistory(context).filter { it.domain == domain }
    }
    
    // Get recent history (last N items)
    fun getRecentHistory(context: Context, limit: Int = 20): List<HistoryItem> {
        // take requires a non-negative limit and throws IllegalArgumentException otherwise; this
        // is not caught here.
        return getAllHistory(context).sortedByDescending { it.lastVisit }.take(limit)
    }
    
    // Get most visited sites
    fun getMostVisitedSites(context: Context, limit: Int = 10): List<HistoryItem> {
        // The sort is stable, so sites with equal counts keep the newest-first order from
        // getAllHistory.
        return getAllHistory(context).sortedByDescending { it.visitCount }.take(limit)
    }
    
    // Search history
    fun searchHistory(context: Context, query: String): List<HistoryItem> {
        // Matching is case-sensitive, and an empty query matches every item.
        return getAllHistory(context).filter {
            it.title.contains(query) ||
            it.url.contains(query) ||
            it.domain.contains(query)
        }
    }
    
    // Delete a history item
    fun deleteHistoryItem(context: Context, historyId: String): Boolean {
        return deleteHistoryItems(context, setOf(historyId))
    }
    
    // Delete multiple history items
    fun deleteHistoryItems(context: Context, historyIds: Set<String>): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val historyJson = prefs.getString(HISTORY_KEY, "[]") ?: "[]"
            val historyArray = JSONArray(historyJson)
            val newHistoryArray = JSONArray()
            
            for (i in 0 until historyArray.length()) {
                val item = historyArray.getJSONObject(i)
                // An entry with no id is kept unless historyIds contains the empty string. A
                // non-object element still throws in getJSONObject, so the whole delete returns
                // false.
                val itemId: String = try {
                    item.getString("id")
                } catch (e: Exception) {
                    ""
                }
                if (!historyIds.contains(itemId)) {
                    newHistoryArray.put(item)
                }
            }
            
            // Unknown ids leave the array unchanged, but it is still rewritten and true is
            // returned.
            prefs.edit().putString(HISTORY_KEY, newHistoryArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // Clear old history (older than specified days)
    fun clearOldHistory(context: Context, days: Int): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val historyJson = prefs.getString(HISTORY_KEY, "[]") ?: "[]"
            val historyArray = JSONArray(historyJson)
            // For days = 7, the cutoff is now minus 604,800,000 ms.
            val cutoffTime = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000L)
            val newHistoryArray = JSONArray()
            
            for (i in 0 until historyArray.length()) {
                val item = historyArray.getJSONObject(i)
                // The comparison is strict and uses timestamp. An entry stamped exactly at the
                // cutoff is dropped, and days = 0 removes everything stamped before this call.
                if (item.getLong("timestamp") > cutoffTime) {
                    newHistoryArray.put(item)
                }
            }
            
            prefs.edit().putString(HISTORY_KEY, newHistoryArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // Clear all history
    fun clearAllHistory(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            // Writes an empty array rather than removing the key; readers treat both the same way.
            prefs.edit().putString(HISTORY_KEY, "[]").apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // Get history statistics
    fun getHistoryStats(context: Context): HistoryStats {
        val history = getAllHistory(context)
        val totalItems = history.size
        val totalVisits = history.sumOf { it.visitCount }
        // Items that share a host count as one domain.
        val uniqueDomains = history.map { it.domain }.distinct().size
        // Among equal counts, the first item in the list wins, i.e. the most recent. An empty
        // history gives "None" and 0.
        val mostVisited = history.maxByOrNull { it.visitCount }
        
        return HistoryStats(
            totalItems = totalItems,
            totalVisits = totalVisits,
            uniqueDomains = uniqueDomains,
            mostVisitedSite = mostVisited?.title ?: "None",
            mostVisitedCount = mostVisited?.visitCount ?: 0
        )
    }
    
    // Export history to JSON
    @Throws(JSONException::class)
    fun exportHistory(context: Context): String {
        // Because getAllHistory swallows errors, a read failure exports totalItems 0 with an empty
        // array.
        val history = getAllHistory(context)
        return JSONObject().apply {
            put("exportDate", System.currentTimeMillis())
            put("totalItems", history.size)
            
            val historyArray = JSONArray()
            // Exported entries leave out id, so the output carries no identifiers that
            // deleteHistoryItems could use.
            history.forEach { item ->
                historyArray.put(JSONObject().apply {
                    put("title", item.title)
                    put("url", item.url)
                    put("timestamp", item.timestamp)
                    put("visitCount", item.visitCount)
                    put("lastVisit", item.lastVisit)
                    put("domain", item.domain)
                })
            }
            put("history", historyArray)
        }.toString(2)
    }
    
    // Helper function to extract domain from URL
    private fun getDomainFromUrl(url: String): String {
        return try {
            val uri = URI(url)
            uri.host ?: url
        } catch (e: Exception) {
            url
        }
    }
}
