package unnamed

import android.net.Uri
import android.widget.ImageView
import com.app.chromux.HomeFragment
import com.app.chromux.R
import com.app.chromux.news.data.RssRepository
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fills the home news ticker with the first article of the news feed.
 */
class NewsTickerLoader(private val fragment: HomeFragment) {

    /**
     * Launched on Dispatchers.IO; the views are only touched after switching to Main.
     */
    suspend fun load() {
        // Every exception is swallowed, including the one requireContext throws after the fragment
        // detaches.
        try {
            // An empty feed returns before any view is touched.
            val item = RssRepository(fragment.requireContext()).getFeedItems().firstOrNull() ?: return
            withContext(Dispatchers.Main) {
                fragment.binding.textNewsTitle.text = item.title
                // The source is the site the article links to, e.g. "bbc.co.uk".
                fragment.binding.textNewsSource.text = Uri.parse(item.link).host?.removePrefix("www.") ?: "News"
                val thumb = fragment.binding.root.findViewById<ImageView>(R.id.img_news_thumb)
                // With no image URL, the thumbnail keeps what it showed before.
                // Glide.with(fragment) ties the load to the fragment's lifecycle.
                if (!item.imageUrl.isNullOrEmpty()) Glide.with(fragment).load(item.imageUrl).into(thumb)
            }
        } catch (e: Exception) {
            // The ticker keeps its placeholder text when no feed can be read.
        }
    }
}
