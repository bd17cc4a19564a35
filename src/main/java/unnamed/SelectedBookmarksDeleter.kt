/*
 * Deletes each selected bookmark in turn and shows the success count on the main thread.
 */
package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SelectedBookmarksDeleter(private val fragment: BookmarksFragment) {
    suspend fun run() {
        var deletedCount = 0
        // Snapshot of the selection, taken before any deletion starts.
        val bookmarkIds = fragment.selectedItems.toList()
        val bookmarkManager = BookmarkManager.getInstance()
        
        // A failure doesn't stop the loop: 3 selected with 2 succeeding gives deletedCount 2.
        for (bookmarkId in bookmarkIds) {
            if (bookmarkManager.deleteBookmark(fragment.requireContext(), bookmarkId)) {
                deletedCount++
            }
        }
        withContext(Dispatchers.Main) {
            BookmarkDeleteResultToast(deletedCount, fragment).run()
        }
    }
}
