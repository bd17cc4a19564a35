/*
 * Adds a bookmark through the shared BookmarkManager on the calling coroutine's dispatcher, then
 * switches to the main dispatcher so the result toast runs on the UI thread.
 */
package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddBookmarkTask(
    private val bookmarksFragment: BookmarksFragment,
    private val title: String,
    private val url: String,
) {

    suspend fun run() {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        val bookmarkAdded = BookmarkManager.getInstance()
            .addBookmark(bookmarksFragment.requireContext(), this.title, this.url)
        withContext(
            Dispatchers.Main
        ) { BookmarkAddResultToast(bookmarkAdded, bookmarksFragment).run() }
    }
}
