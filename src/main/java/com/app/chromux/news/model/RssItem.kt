package com.app.chromux.news.model

/** An article read from a feed or from the Room cache. */
data class RssItem(
    val title: String,
    val link: String,
    val description: String,
    val imageUrl: String?,
    val category: NewsCategory,
    // The placeholder items name no language
    val language: NewsLanguage = NewsLanguage.ENGLISH,
    // Epoch milliseconds
    val publishDate: Long
)
