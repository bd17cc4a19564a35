/*
 * Loads the news list for the fragment's current category and shows it. Repository calls run in
 * the caller's coroutine context, and every UI change switches to Dispatchers.Main. Without
 * forceRefresh, offline items matching the category and language are shown first. If that cached
 * list is non-empty and the cache has not expired, loading stops there; otherwise the feed is
 * fetched. A failure shows the error state, and the finally block always clears the loading flag
 * and progress bar.
 */
package unnamed

import android.view.View
import android.widget.Toast

import com.app.chromux.NewsFeatureFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewsFeedLoader(
    private val fragment: NewsFeatureFragment,
    private val forceRefresh: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val category = fragment.mapCategory(fragment.currentCategory)

            // A forced refresh skips the offline copy and goes straight to the network.
            if (!forceRefresh) {
                // Show the offline copy first
                val cachedItems = fragment.repository?.getOfflineNews().orEmpty()
                    .filter {
                        // The ALL category keeps every cached item; any other category needs an
                        // exact match.
                        category == com.app.chromux.news.model.NewsCategory.ALL || it.category == category
                    }
                    .filter {
                        // The language is HINDI when isHindiLanguage is true, otherwise ENGLISH.
                        it.language == if (fragment.isHindiLanguage) {
                            com.app.chromux.news.model.NewsLanguage.HINDI
                        } else {
                            com.app.chromux.news.model.NewsLanguage.ENGLISH
                        }
                    }
                    .map { with(fragment) { it.toNewsItem() } }
                    .filter { it.title.isNotBlank() }
                    .sortedWith(NewsItemComparator())

                // An empty cache leaves whatever list is on screen untouched.
                if (cachedItems.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        updateNewsList(fragment, cachedItems)
                    }
                }

                // Stop here while the cached list just shown is still fresh (the list on screen
                // may be another category's)
                if (cachedItems.isNotEmpty() && !(fragment.repository?.isCacheExpired() ?: false)) {
                    // The finally block still runs after this return, so loading is cleared here
                    // as well.
                    return
                }
            }

            // A null repository gives an empty list, so updateNewsList receives no items rather
            // than an error.
            val items = if (forceRefresh) {
                fragment.repository?.refreshFeed(category).orEmpty()
            } else {
                fragment.repository?.getFeedItems(category).orEmpty()
            }.map { with(fragment) { it.toNewsItem() } }
                .filter { it.title.isNotBlank() }

            withContext(Dispatchers.Main) {
                updateNewsList(fragment, items)
            }
        } catch (e: Exception) {
            // Only the error views are changed here; any list already shown stays visible.
            withContext(Dispatchers.Main) {
                fragment.binding.errorState.visibility = View.VISIBLE
                fragment.binding.errorMessage.text = "Could not load news"
                Toast.makeText(fragment.requireContext(), "Failed to load news", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // This runs after success, the early return, or a caught exception.
            withContext(Dispatchers.Main) {
                fragment.isLoading = false
                fragment.binding.progressBar.visibility = View.GONE
            }
        }
    }
}
