/*
 * Shows a short toast for a bookmark-add result, using the fragment's context.
 */
package unnamed

import android.widget.Toast
import com.app.chromux.BookmarksFragment

class BookmarkAddResultToast(val added: Boolean, val fragment: BookmarksFragment) {
    fun run() {
        if (added) {
            // Only a successful add changes the list, so only this branch reloads it.
            fragment.loadBookmarks()
            Toast.makeText(fragment.requireContext(), "Bookmark added", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(fragment.requireContext(), "Already bookmarked or error", Toast.LENGTH_SHORT).show()
        }
    }
}
