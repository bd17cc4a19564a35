package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the stored bookmarks in the caller's coroutine context and shows them on the main thread.
 */
class LoadBookmarksTask(private val fragment: BookmarksFragment) {
    suspend fun run() {
        // requireContext throws if the fragment is detached. The read runs in whatever context the
        // caller is in.
        val bookmarks = BookmarkManager.getInstance().getAllBookmarks(fragment.requireContext())
        // Views may only be touched on the main thread.
        withContext(Dispatchers.Main) {
            // The adapter refills the fragment's own list, which the empty state then reads.
            fragment.bookmarksAdapter.updateBookmarks(bookmarks)
            fragment.updateEmptyState()
        }
    }
}
