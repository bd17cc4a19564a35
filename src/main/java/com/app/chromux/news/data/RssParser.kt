package com.app.chromux.news.data

import android.text.Html
import android.util.Xml
import com.app.chromux.news.model.FeedSource
import com.app.chromux.news.model.NewsCategory
import com.app.chromux.news.model.NewsLanguage
import com.app.chromux.news.model.RssItem
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import unnamed.NewsItem

/**
 * Reads the items of RSS 2.0, RSS 1.0 and Atom feeds. Each item takes its category and language
 * from the feed it came from.
 */
class RssParser {

    companion object {
        private val IMAGE_TAGS = setOf("enclosure", "media:content", "media:thumbnail")
        /**
         * Takes the first img src in the item HTML, quoted either way: <img alt="a" src='p.jpg'>
         * gives p.jpg.
         */
        private val IMG_SRC = Regex("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        // RFC 822 (RSS; z also reads +0530) and ISO 8601 (Atom, dc:date)
        private val DATE_PATTERNS = listOf(
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ"
        )
    }

    /**
     * A malformed document throws out of here. Items without a link are left out.
     */
    fun parseRssFeed(xml: String, source: FeedSource): List<RssItem> {
        val items = mutableListOf<RssItem>()
        val parser = Xml.newPullParser()
        // Tags keep their prefix (media:content, dc:date): Android's parser strips it by default
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // Channel-level title and link are never stored, since fields stays null outside an item.
        parser.setInput(StringReader(xml))
        // The texts and attributes of the item being read, by tag name; null outside an item
        var fields: MutableMap<String, String>? = null
        var tag = ""
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // tag is the innermost open element; its text events are appended under that
                    // name.
                    tag = parser.name
                    // Opening an item or entry starts a fresh map; attributes of the item tag
                    // itself are read too.
                    if (tag == "item" || tag == "entry") fields = mutableMapOf()
                    fields?.let { readAttributes(parser, tag, it) }
                }
                // next() reports CDATA and entities as part of the text
                XmlPullParser.TEXT -> fields?.let { it[tag] = it[tag].orEmpty() + parser.text }
                XmlPullParser.END_TAG -> {
                    val current = fields
                    // Only a closing item or entry emits; other closing tags just clear tag.
                    if (current != null && (parser.name == "item" || parser.name == "entry")) {
                        toRssItem(current, source)?.let { items.add(it) }
                        fields = null
                    }
                    // Cleared so that whitespace after a child closes is not appended to that
                    // child's field.
                    tag = ""
                }
            }
            event = parser.next()
        }
        return items
    }

    // data/NewsRepository reads feeds by URL and lists them with its own category name
    fun parse(url: String, category: String): List<NewsItem> = try {
        // Any failure, network or parsing, gives an empty list. The fetch blocks, so this must not
        // run on the main thread.
        val feed = URL(url)
        parseRssFeed(feed.readText(), FeedSource(feed.host, url, NewsCategory.ALL, NewsLanguage.ENGLISH)).map {
            // The id is the link's hash, so one article gets the same id on every fetch.
            NewsItem(it.link.hashCode().toString(), it.title, it.description, it.link, it.imageUrl, category, it.publishDate, feed.host)
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun readAttributes(parser: XmlPullParser, tag: String, fields: MutableMap<String, String>) {
        // With namespaces off, a null namespace finds attributes by their raw name. Only the first
        // alternate, or rel-less, link is kept.
        val href = parser.getAttributeValue(null, "href")
        val rel = parser.getAttributeValue(null, "rel")
        val url = parser.getAttributeValue(null, "url")
        val type = parser.getAttributeValue(null, "type").orEmpty()
        val medium = parser.getAttributeValue(null, "medium").orEmpty()
        // Atom keeps the article address in the href of its alternate link
        if (tag == "link" && href != null && (rel == null || rel == "alternate")) fields.getOrPut("link") { href }
        // An enclosure or media element is the image unless it declares another kind of media
        if (tag in IMAGE_TAGS && url != null && (type.isEmpty() || type.startsWith("image")) &&
            (medium.isEmpty() || medium == "image")
        ) {
            // getOrPut keeps the first image; a type of video/mp4 or a medium of video is passed
            // over.
            fields.getOrPut("image") { url }
        }
    }

    private fun toRssItem(fields: Map<String, String>, source: FeedSource): RssItem? {
        // The link is the cache key, so an item without one is skipped
        val link = fields["link"].orEmpty().trim()
        if (link.isEmpty()) return null
        // A description that is present but empty still wins over summary and content.
        val html = fields["description"] ?: fields["summary"] ?: fields["content"] ?: fields["content:encoded"].orEmpty()
        // Image: a tag attribute first, then the first img in the HTML, else null. Date: pubDate,
        // published, dc:date, then updated.
        return RssItem(
            title = plainText(fields["title"].orEmpty()),
            link = link,
            description = plainText(html),
            imageUrl = fields["image"] ?: IMG_SRC.find(html)?.groupValues?.get(1),
            category = source.category,
            language = source.language,
            publishDate = parseDate(fields["pubDate"] ?: fields["published"] ?: fields["dc:date"] ?: fields["updated"])
        )
    }

    // Feeds carry HTML and entities in titles and descriptions; the list shows plain text
    private fun plainText(html: String): String =
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ').trim()

    private fun parseDate(text: String?): Long {
        // Fractions of a second vary in length, so they are dropped before parsing
        val value = text?.trim()?.replace(Regex("\\.\\d+"), "")
        if (value != null) {
            // Tried in order and the first to parse wins. Locale.US lets English day and month
            // names parse under any device locale.
            for (pattern in DATE_PATTERNS) {
                try {
                    // A new format per call, because SimpleDateFormat is not thread-safe.
                    return SimpleDateFormat(pattern, Locale.US).parse(value)!!.time
                } catch (e: Exception) {
                }
            }
        }
        // An undated item counts as published when it was fetched
        return System.currentTimeMillis()
    }
}
