/*
 * Keeps the app's bookmarks as one JSON array string under the "bookmarks" key of the
 * "ChromuxSettings" preferences, and offers add, read, search, edit, favourite, delete, stats and
 * export on it. The singleton holds no data of its own. Each call takes a Context and reads the
 * whole array, and each write method changes it and stores the whole string back with apply().
 * Reads go through getAllBookmarks, which turns the array into BookmarkItem values sorted newest
 * first, so the filters, stats and export share its order and its empty result on bad data.
 */
package com.app.chromux.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class BookmarkManager private constructor() {
    
    companion object {
        private const val TAG = "BookmarkManager"
        private const val BOOKMARKS_KEY = "bookmarks"
        
        private var instance: BookmarkManager? = null
        
        /**
         * Checks instance before and inside the lock, so later calls skip synchronization and
         * racing first calls still store one instance.
         */
        fun getInstance(): BookmarkManager {
            return instance ?: synchronized(this) {
                instance ?: BookmarkManager().also { instance = it }
            }
        }
    }
    
    /**
     * One stored bookmark as rebuilt by getAllBookmarks; timestamp is the epoch-millisecond time
     * of adding, and the defaults match what the parser uses when category or isFavorite is
     * missing.
     */
    data class BookmarkItem(
        val id: String,
        val title: String,
        val url: String,
        val timestamp: Long,
        val category: String = "General",
        val tags: List<String> = emptyList(),
        val isFavorite: Boolean = false
    )
    
    /**
     * recentBookmarks is at most 5, being the size of the first five newest items.
     */
    data class BookmarkStats(
        val totalBookmarks: Int,
        val categories: Int,
        val favorites: Int,
        val recentBookmarks: Int
    )
    
    /**
     * Returns false when an entry with exactly the same url string already exists (so "a.com" and
     * "a.com/" are both kept) or when reading, parsing or writing throws; a new bookmark always
     * starts as not favourite.
     */
    fun addBookmark(context: Context, title: String, url: String, category: String = "General", tags: List<String> = emptyList()): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            // A missing key yields "[]", so the first add starts from an empty array.
            val bookmarksJson = prefs.getString(BOOKMARKS_KEY, "[]") ?: "[]"
            
            val bookmarksArray = JSONArray(bookmarksJson)
            
            // 检查是否已存在
            for (i in 0 until bookmarksArray.length()) {
                val bookmark = bookmarksArray.getJSONObject(i)
                // getString throws if an entry has no url, which lands in the catch and returns
                // false rather than adding.
                if (bookmark.getString("url") == url) {
                    return false // 已存在
                }
            }
            
            // 添加新书签
            val bookmarkObject = JSONObject().apply {
                // This random UUID is the only key that delete, update and toggle match on.
                put("id", UUID.randomUUID().toString())
                put("title", title)
                put("url", url)
                put("timestamp", System.currentTimeMillis())
                put("category", category)
                put("tags", JSONArray(tags))
                put("isFavorite", false)
            }
            
            bookmarksArray.put(bookmarkObject)
            
            // 保存
            prefs.edit().putString(BOOKMARKS_KEY, bookmarksArray.toString()).apply()
            
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun getAllBookmarks(context: Context): List<BookmarkItem> {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val bookmarksJson = prefs.getString(BOOKMARKS_KEY, "[]") ?: "[]"
            
            val bookmarksArray = JSONArray(bookmarksJson)
            val bookmarks = mutableListOf<BookmarkItem>()
            
            // Any entry lacking id, title, url or a numeric timestamp throws out of this loop, so
            // one bad entry makes the whole call return an empty list.
            for (i in 0 until bookmarksArray.length()) {
                val obj = bookmarksArray.getJSONObject(i)
                
                // 解析标签
                val tagsArray = obj.optJSONArray("tags")
                // Missing tags give an empty list rather than null.
                val tags = mutableListOf<String>()
                if (tagsArray != null) {
                    for (j in 0 until tagsArray.length()) {
                        tags.add(tagsArray.getString(j))
                    }
                }
                
                bookmarks.add(BookmarkItem(
                    id = obj.getString("id"),
                    title = obj.getString("title"),
                    url = obj.getString("url"),
                    timestamp = obj.getLong("timestamp"),
                    category = obj.optString("category", "General"),
                    tags = tags,
                    isFavorite = obj.optBoolean("isFavorite", false)
                ))
            }
            
            // Newest first: bookmarks added at 1000 and 3000 ms come back as 3000, then 1000; the
            // stats and export rely on this order.
            bookmarks.sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    fun getBookmarksByCategory(context: Context, category: String): List<BookmarkItem> {
        return getAllBookmarks(context).filter { it.category == category }
    }
    
    fun getFavoriteBookmarks(context: Context): List<BookmarkItem> {
        return getAllBookmarks(context).filter { it.isFavorite }
    }
    
    /**
     * Case-insensitive substring match on title, url, category or any tag; an empty query matches
     * every bookmark.
     */
    fun searchBookmarks(context: Context, query: String): List<BookmarkItem> {
        return getAllBookmarks(context).filter { bookmark ->
            bookmark.title.contains(query, ignoreCase = true) ||
            bookmark.url.contains(query, ignoreCase = true) ||
            bookmark.category.contains(query, ignoreCase = true) ||
            bookmark.tags.any { it.contains(query, ignoreCase = true) }
        }
    }
    
    /**
     * Rebuilds the array without entries whose id matches; it returns true even if no id matched,
     * so true does not mean something was removed.
     */
    fun deleteBookmark(context: Context, bookmarkId: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val bookmarksJson = prefs.getString(BOOKMARKS_KEY, "[]") ?: "[]"
            
            val bookmarksArray = JSONArray(bookmarksJson)
            val newArray = JSONArray()
            
            for (i in 0 until bookmarksArray.length()) {
                val bookmark = bookmarksArray.getJSONObject(i)
                if (bookmark.getString("id") != bookmarkId) {
                    newArray.put(bookmark)
                }
            }
            
            prefs.edit().putString(BOOKMARKS_KEY, newArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Replaces title, url, category and tags of the first entry with this id, keeping id,
     * timestamp and isFavorite; unlike addBookmark it does not check for a duplicate url, and it
     * returns true even when no id matches.
     */
    fun updateBookmark(context: Context, bookmarkId: String, title: String, url: String, category: String, tags: List<String>): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val bookmarksJson = prefs.getString(BOOKMARKS_KEY, "[]") ?: "[]"
            
            val bookmarksArray = JSONArray(bookmarksJson)
            
            for (i in 0 until bookmarksArray.length()) {
                val bookmark = bookmarksArray.getJSONObject(i)
                if (bookmark.getString("id") == bookmarkId) {
                    bookmark.put("title", title)
                    bookmark.put("url", url)
                    bookmark.put("category", category)
                    bookmark.put("tags", JSONArray(tags))
                    break
                }
            }
            
            // The array is written back even when nothing changed.
            prefs.edit().putString(BOOKMARKS_KEY, bookmarksArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Flips isFavorite of the first matching entry, treating a missing flag as false; returns true
     * whether or not the id was found.
     */
    fun toggleFavorite(context: Context, bookmarkId: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val bookmarksJson = prefs.getString(BOOKMARKS_KEY, "[]") ?: "[]"
            
            val bookmarksArray = JSONArray(bookmarksJson)
            
            for (i in 0 until bookmarksArray.length()) {
                val bookmark = bookmarksArray.getJSONObject(i)
                if (bookmark.getString("id") == bookmarkId) {
                    val currentFavorite = bookmark.optBoolean("isFavorite", false)
                    bookmark.put("isFavorite", !currentFavorite)
                    break
                }
            }
            
            prefs.edit().putString(BOOKMARKS_KEY, bookmarksArray.toString()).apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun getBookmarkStats(context: Context): BookmarkStats {
        val bookmarks = getAllBookmarks(context)
        val categories = bookmarks.map { it.category }.distinct()
        val favorites = bookmarks.count { it.isFavorite }
        // With 12 bookmarks this is 5; with 3 it is 3.
        val recent = bookmarks.take(5).size
        
        return BookmarkStats(
            totalBookmarks = bookmarks.size,
            categories = categories.size,
            favorites = favorites,
            recentBookmarks = recent
        )
    }
    
    /**
     * Overwrites the array with an empty one instead of removing the key, so readers still see
     * "[]".
     */
    fun clearAllBookmarks(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            prefs.edit().putString(BOOKMARKS_KEY, "[]").apply()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Unlike the other methods, this lets JSON errors reach the caller.
     */
    @Throws(JSONException::class)
    fun exportBookmarks(context: Context): String {
        val bookmarks = getAllBookmarks(context)
        // exportDate is epoch milliseconds at export time, and the entries follow the newest-first
        // order of getAllBookmarks.
        val exportData = JSONObject().apply {
            put("exportDate", System.currentTimeMillis())
            put("totalBookmarks", bookmarks.size)
            
            val bookmarksArray = JSONArray()
            bookmarks.forEach { bookmark ->
                val obj = JSONObject().apply {
                    // id and isFavorite are left out, so an exported list carries no favourite
                    // flags.
                    put("title", bookmark.title)
                    put("url", bookmark.url)
                    put("category", bookmark.category)
                    put("tags", JSONArray(bookmark.tags))
                    put("timestamp", bookmark.timestamp)
                }
                bookmarksArray.put(obj)
            }
            
            put("bookmarks", bookmarksArray)
        }
        
        // Pretty-printed with an indent of two spaces.
        return exportData.toString(2)
    }
}
