/*
 * Bookmarks the page through the BookmarkManager singleton, then shows a snackbar with the result
 * on the main thread; any exception shows a separate failure snackbar instead.
 */
package unnamed

import com.app.chromux.WebFragment
import com.app.chromux.utils.BookmarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebFragment.addBookmarkAndNotify(pageUrl: String, pageTitle: String) {
    // Returns quietly when the fragment is detached, because requireContext below would throw.
    if (context == null) return
    
    try {
        val bookmarkManager = BookmarkManager.getInstance()
        val success = bookmarkManager.addBookmark(requireContext(), pageTitle, pageUrl)
        
        withContext(Dispatchers.Main) {
            if (success) {
                ShowBookmarkResultSnackbar(true, this@addBookmarkAndNotify).show()
            } else {
                ShowBookmarkResultSnackbar(false, this@addBookmarkAndNotify).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ShowBookmarkFailedSnackbar(this@addBookmarkAndNotify).show()
        }
    }
}
