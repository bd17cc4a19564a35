/*
 * Routes a bookmark tap to the fragment: mode 0 opens it, and any other mode toggles its
 * selection.
 */
package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager.BookmarkItem

class BookmarkItemClickHandler(val fragment: BookmarksFragment, val mode: Int) : Function1<BookmarkItem, Unit> {
    override fun invoke(bookmark: BookmarkItem) {
        // Both outer branches repeat the same inner choice, so the outcome depends only on mode;
        // for example, mode 1 toggles selection.
        when (mode) {
            0 -> {

                when (mode) {
                    0 -> fragment.openBookmark(bookmark)
                    else -> fragment.toggleItemSelection(bookmark)
                }
            }
            else -> {

                when (mode) {
                    0 -> fragment.openBookmark(bookmark)
                    else -> fragment.toggleItemSelection(bookmark)
                }
            }
        }
    }
}
