/*
 * Room access to cached news articles. insertNews merges incoming articles with stored ones inside
 * one transaction, so the read and the replace see the same rows. The list queries return the
 * newest articles first by publishDate.
 */
package com.app.chromux.news.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class NewsDao {

    // A refresh rewrites the article but keeps the read and bookmark flags of a stored row
    @Transaction
    open fun insertNews(news: List<NewsEntity>) {
        // The whole table is read to look up flags by link. For example, a stored row with isRead
        // true still has isRead true after the same link is fetched again.
        val stored = getAllNews().associateBy { it.link }
        replaceNews(news.map { item ->
            stored[item.link]?.let { item.copy(isRead = it.isRead, isBookmarked = it.isBookmarked) } ?: item
        })
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun replaceNews(news: List<NewsEntity>)

    @Query("SELECT * FROM news ORDER BY publishDate DESC")
    abstract fun getAllNews(): List<NewsEntity>

    @Query("SELECT * FROM news WHERE category = :category ORDER BY publishDate DESC")
    abstract fun getNewsByCategory(category: String): List<NewsEntity>

    @Update
    abstract fun updateNews(news: NewsEntity)

    @Query("SELECT * FROM news WHERE isBookmarked = 1 ORDER BY publishDate DESC")
    abstract fun getBookmarkedNews(): List<NewsEntity>

    @Query("SELECT COUNT(*) FROM news")
    abstract fun getNewsCount(): Int

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM news WHERE cachedAt < :cutoff")
    abstract fun deleteOldNews(cutoff: Long): Int

    @Query("SELECT link FROM news WHERE isRead = 1")
    abstract fun getReadArticleLinks(): List<String>
}
