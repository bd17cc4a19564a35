/*
 * Gathers news items for a category by choosing a fixed set of RSS feed URLs for English or Hindi
 * and parsing every feed concurrently on the IO dispatcher. getFeeds only selects the URLs.
 * fetchNews runs the parser once per URL, merges the results, drops items whose link is empty or
 * repeated, and returns at most 50 items, newest first. One parser instance is shared by all of
 * these concurrent parse calls.
 */
package com.app.chromux.data

import com.app.chromux.news.data.RssParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

import unnamed.NewsItem

class NewsRepository {

    private val rssParser = RssParser()

    /**
     * Get RSS feed URLs based on category and language
     */
    private fun getFeeds(category: String, isHindi: Boolean): List<String> {
        // The language flag picks the table first and the category then picks a list. Any category
        // without its own branch gets the general list, including "politics" in Hindi, which has
        // no politics branch.
        return if (isHindi) {
            when (category) {
                "technology" -> listOf(
                    "https://www.livehindustan.com/rss/gadgets",
                    "https://hindi.news18.com/rss/tech.xml",
                    "https://feeds.feedburner.com/gadgets360-hindi-latest",
                )
                "business" -> listOf(
                    "https://hindi.economictimes.indiatimes.com/rssfeeds/1977021501.cms",
                    "https://www.livehindustan.com/rss/business",
                    "https://hindi.news18.com/rss/business.xml",
                )
                "sports" -> listOf(
                    "https://hindi.news18.com/rss/sports.xml",
                    "https://www.livehindustan.com/rss/cricket",
                    "https://www.amarujala.com/rss/sports.xml",
                )
                "entertainment" -> listOf(
                    "https://hindi.news18.com/rss/entertainment.xml",
                    "https://www.livehindustan.com/rss/entertainment",
                    "https://www.amarujala.com/rss/entertainment.xml",
                )
                else -> listOf(
                    "https://hindi.news18.com/rss/khabar/nation.xml",
                    "https://www.livehindustan.com/rss/national",
                    "https://www.amarujala.com/rss/breaking-news.xml",
                )
            }
        } else {
            // English lists hold two to four URLs. An unmatched category, including an empty
            // string, gets the four-URL general list.
            when (category) {
                "technology" -> listOf(
                    "https://feeds.feedburner.com/gadgets360-latest",
                    "https://techcrunch.com/feed/",
                    "https://www.theverge.com/rss/index.xml",
                    "https://www.wired.com/feed/rss",
                )
                "business" -> listOf(
                    "https://feeds.feedburner.com/ndtvprofit-latest",
                    "https://finance.yahoo.com/news/rssindex",
                    "https://www.business-standard.com/rss/home_page_top_stories.rss",
                )
                "sports" -> listOf(
                    "https://feeds.feedburner.com/ndtv-sports",
                    "https://www.espncricinfo.com/rss/content/story/feeds/0.xml",
                    "https://api.foxsports.com/v1/rss?partnerKey=YOUR_PARTNER_KEY",
                )
                "entertainment" -> listOf(
                    "https://feeds.feedburner.com/ndtv-entertainment",
                    "https://www.eonline.com/syndication/feeds/rssfeeds/topstories.xml",
                    "https://www.bollywoodlife.com/feed/",
                )
                "politics" -> listOf(
                    "https://feeds.feedburner.com/ndtv-politics",
                    "https://www.thehindu.com/news/national/feeder/default.rss",
                )
                else -> listOf(
                    "https://feeds.feedburner.com/ndtvnews-top-stories",
                    "https://timesofindia.indiatimes.com/rssfeedstopstories.cms",
                    "https://www.thehindu.com/news/feeder/default.rss",
                    "http://feeds.bbci.co.uk/news/world/rss.xml",
                )
            }
        }
    }

    /**
     * Fetch news from multiple sources in parallel
     */
    suspend fun fetchNews(category: String, isHindi: Boolean): List<NewsItem> =
        withContext(Dispatchers.IO) {
            // Every list above has at most four URLs, so the cap of eight below drops nothing for
            // the current tables.
            val feeds = getFeeds(category, isHindi)

            // Fetch from multiple sources in parallel
            val allItems = feeds.take(8).map { url ->
                async {
                    // Each URL runs in its own async child of the withContext scope, so all parses
                    // run at once. awaitAll waits for all of them, and if any parse throws, the
                    // failure propagates out of fetchNews.
                    rssParser.parse(url, category)
                }
            }.awaitAll().flatten()

            // Deduplicate by link
            val seen = mutableSetOf<String>()
            // Items with empty links are removed first. seen.add returns false for a link already
            // kept, so only the first item per link survives, in feed order. The stable sort then
            // orders by publishDate, newest first, and take(50) trims the result, for example 120
            // unique items become 50.
            allItems
                .filter { it.link.isNotEmpty() }
                .filter { seen.add(it.link) }
                .sortedByDescending { it.publishDate }
                .take(50)
        }
}
