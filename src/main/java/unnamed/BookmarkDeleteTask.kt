/*
 * Deletes one bookmark in the caller's coroutine context, then switches to Dispatchers.Main for UI
 * work: a success reloads the list through BookmarkDeleteReload, and any exception leads to an
 * error toast and a reload.
 */
package unnamed

import android.widget.Toast
import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager
import com.app.chromux.utils.BookmarkManager.BookmarkItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookmarkDeleteTask(
    private val fragment: BookmarksFragment,
    private val bookmark: BookmarkItem
) {
    suspend fun run() {
        try {
            val bookmarkManager = BookmarkManager.getInstance()
            val success = bookmarkManager.deleteBookmark(fragment.requireContext(), bookmark.id)
            withContext(Dispatchers.Main) { BookmarkDeleteReload(success, fragment, bookmark).run() }
        } catch (_: Exception) {
            // The user is told, and the list shows the bookmark again
            withContext(Dispatchers.Main) {
                // requireContext throws once the fragment is detached, so the error path skips all
                // UI when the fragment is no longer added.
                if (fragment.isAdded) {
                    Toast.makeText(fragment.requireContext(), "Failed to delete bookmark", Toast.LENGTH_SHORT).show()
                    fragment.loadBookmarks()
                }
            }
        }
    }
}
