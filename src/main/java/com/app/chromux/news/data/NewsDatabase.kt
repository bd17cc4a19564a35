/*
 * Caches RSS news items in a Room-backed DAO and reads them back as RssItem values, running each
 * DAO call on the IO dispatcher. On write, items become NewsEntity rows stamped with the current
 * time and a source name taken from the link's host; on read, rows are mapped back to RssItem.
 * Read and bookmark flags are changed by loading every row and matching on link. Every public
 * method catches all exceptions: readers then return an empty list or zero, and writers do
 * nothing. getInstance hands out one shared instance per process.
 */
package com.app.chromux.news.data

import android.content.Context
import android.net.Uri
import android.util.Log

import com.app.chromux.news.model.NewsCategory
import com.app.chromux.news.model.NewsLanguage
import com.app.chromux.news.model.RssItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewsDatabase(private val context: Context) {
    
    private val roomDatabase = NewsRoomDatabase.getDatabase(context)
    private val newsDao = roomDatabase.newsDao()
    
    companion object {
        private const val TAG = "NewsDatabase"
        
        @Volatile
        private var INSTANCE: NewsDatabase? = null
        
        // Double-checked locking: the volatile read skips the lock once set, and the re-check
        // inside synchronized stops two racing threads from each building an instance. Using
        // applicationContext keeps the long-lived singleton from holding an Activity.
        fun getInstance(context: Context): NewsDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: NewsDatabase(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }
    
    /**
     * A null imageUrl is stored as an empty string, which the readers turn back into null with
     * takeIf. cachedAt is read once per item, so items in one batch may differ by a few
     * milliseconds. Any failure, including in the insert, is swallowed.
     */
    suspend fun cacheNewsItems(items: List<RssItem>) {
        try {
            withContext(Dispatchers.IO) {
                // Convert RssItems to NewsEntities
                val newsEntities = items.map { newsItem ->
                    NewsEntity(
                        link = newsItem.link,
                        title = newsItem.title,
                        description = newsItem.description,
                        imageUrl = newsItem.imageUrl ?: "",
                        publishDate = newsItem.publishDate,
                        category = newsItem.category.name,
                        language = newsItem.language.name,
                        cachedAt = System.currentTimeMillis(),
                        sourceFeed = extractSourceName(newsItem.link)
                    )
                }
                
                // Insert news items
                newsDao.insertNews(newsEntities)
            }
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * An unrecognised stored category falls back to ALL and an unknown language to ENGLISH, so one
     * bad row does not empty the whole result.
     */
    suspend fun getCachedNewsItems(): List<RssItem> {
        return try {
            withContext(Dispatchers.IO) {
                newsDao.getAllNews().map { entity ->
                    RssItem(
                        title = entity.title,
                        link = entity.link,
                        description = entity.description,
                        imageUrl = entity.imageUrl.takeIf { it.isNotEmpty() },
                        category = try { NewsCategory.valueOf(entity.category) } catch (e: Exception) { NewsCategory.ALL },
                        publishDate = entity.publishDate,
                        language = try { NewsLanguage.valueOf(entity.language) } catch (e: Exception) { NewsLanguage.ENGLISH }
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Filters on the enum's name string, the same form cacheNewsItems stores, so
     * NewsCategory.SPORTS would match rows whose category column holds "SPORTS".
     */
    suspend fun getNewsByCategory(category: NewsCategory): List<RssItem> {
        return try {
            withContext(Dispatchers.IO) {
                newsDao.getNewsByCategory(category.name).map { entity ->
                    RssItem(
                        title = entity.title,
                        link = entity.link,
                        description = entity.description,
                        imageUrl = entity.imageUrl.takeIf { it.isNotEmpty() },
                        category = NewsCategory.valueOf(entity.category),
                        publishDate = entity.publishDate,
                        language = try { NewsLanguage.valueOf(entity.language) } catch (e: Exception) { NewsLanguage.ENGLISH }
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Scans all cached rows for the first one whose link equals the item's link; if none matches,
     * nothing is written. copy keeps every other column unchanged.
     */
    suspend fun markAsRead(item: RssItem) {
        try {
            withContext(Dispatchers.IO) {
                // Find the news entity and update its read status
                val allNews = newsDao.getAllNews()
                val entity = allNews.find { it.link == item.link }
                
                entity?.let {
                    val updatedEntity = it.copy(isRead = true)
                    newsDao.updateNews(updatedEntity)
                }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * The flag is flipped from the stored row's value, not from the item passed in, so calling
     * this twice restores the original state.
     */
    suspend fun toggleBookmark(item: RssItem) {
        try {
            withContext(Dispatchers.IO) {
                // Find the news entity and update its bookmark status
                val allNews = newsDao.getAllNews()
                val entity = allNews.find { it.link == item.link }
                
                entity?.let {
                    val updatedEntity = it.copy(isBookmarked = !it.isBookmarked)
                    newsDao.updateNews(updatedEntity)
                }
            }
        } catch (e: Exception) {
        }
    }
    
    suspend fun getBookmarkedNews(): List<RssItem> {
        return try {
            withContext(Dispatchers.IO) {
                newsDao.getBookmarkedNews().map { entity ->
                    RssItem(
                        title = entity.title,
                        link = entity.link,
                        description = entity.description,
                        imageUrl = entity.imageUrl.takeIf { it.isNotEmpty() },
                        category = NewsCategory.valueOf(entity.category),
                        publishDate = entity.publishDate,
                        language = try { NewsLanguage.valueOf(entity.language) } catch (e: Exception) { NewsLanguage.ENGLISH }
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Returns 0 on failure, which callers cannot tell apart from an empty cache.
     */
    suspend fun getNewsCount(): Int {
        return try {
            withContext(Dispatchers.IO) {
                newsDao.getNewsCount()
            }
        } catch (e: Exception) {
            0
        }
    }
    
    suspend fun clearOldCache(daysToKeep: Int = 7) {
        try {
            withContext(Dispatchers.IO) {
                // With the default of 7 days, 7*24*60*60 is computed as Int (604800) and then
                // multiplied by 1000L, giving 604,800,000 ms as a Long, so the millisecond product
                // does not overflow Int.
                val cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L)
                val deletedCount = newsDao.deleteOldNews(cutoffTime)
                Log.d(TAG, "Cleared $deletedCount old news items")
            }
        } catch (e: Exception) {
        }
    }
    
    suspend fun clearAllNews() {
        try {
            withContext(Dispatchers.IO) {
                // Reuses the age-based delete rather than a separate delete-all query, so it
                // depends on deleteOldNews comparing against a timestamp.
                val cutoffTime = System.currentTimeMillis() + 1000 // Future time to delete all
                newsDao.deleteOldNews(cutoffTime)
            }
        } catch (e: Exception) {
        }
    }
    
    suspend fun getReadArticleLinks(): List<String> {
        return try {
            withContext(Dispatchers.IO) {
                newsDao.getReadArticleLinks()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    private fun extractSourceName(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host
            host?.removePrefix("www.")?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }
}
