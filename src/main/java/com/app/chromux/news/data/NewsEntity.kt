package com.app.chromux.news.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached article; the link identifies it across refreshes. */
@Entity(tableName = "news")
data class NewsEntity(
    @PrimaryKey val link: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val publishDate: Long,
    val category: String,
    val language: String,
    // When the row was last written, for deleteOldNews
    val cachedAt: Long,
    val sourceFeed: String,
    val isRead: Boolean = false,
    val isBookmarked: Boolean = false
)
