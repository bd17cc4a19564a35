/*
 * Reports the outcome of a batch bookmark deletion on screen.
 */
package unnamed

import android.widget.Toast
import com.app.chromux.BookmarksFragment

class BookmarkDeleteResultToast(
    private val deletedCount: Int,
    private val fragment: BookmarksFragment
) {
    fun run() {
        // A count of zero, including an empty selection, shows the failure toast; otherwise the
        // list reloads and the selection clears first.
        if (deletedCount > 0) {
            fragment.loadBookmarks()
            fragment.clearSelection()
            Toast.makeText(fragment.requireContext(), "$deletedCount bookmarks deleted", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(fragment.requireContext(), "Failed to delete bookmarks", Toast.LENGTH_SHORT).show()
    }
}
