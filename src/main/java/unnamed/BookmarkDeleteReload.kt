/*
 * Reloads the bookmark list after a single deletion, but only when that deletion reported success.
 */
package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager.BookmarkItem

class BookmarkDeleteReload(
    private val deleted: Boolean,
    private val fragment: BookmarksFragment,
    private val bookmark: BookmarkItem
) {
    fun run() {
        if (deleted) {
            fragment.loadBookmarks()
        }
    }
}
