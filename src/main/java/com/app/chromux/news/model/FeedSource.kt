package com.app.chromux.news.model

/** One RSS or Atom feed; its items take the feed's category and language. */
data class FeedSource(
    val name: String,
    val url: String,
    val category: NewsCategory,
    val language: NewsLanguage
)
