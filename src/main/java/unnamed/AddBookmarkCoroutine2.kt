package unnamed

import com.app.chromux.WebFragment
import com.app.chromux.utils.BookmarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns early when detached, because requireContext would throw; both outcomes are shown on the
 * main thread.
 */
private suspend fun WebFragment.addBookmarkAndNotify(pageUrl: String, pageTitle: String) {
    if (context == null) return
    
    try {
        val bookmarkManager = BookmarkManager.getInstance()
        val success = bookmarkManager.addBookmark(requireContext(), pageUrl, pageTitle)
        
        withContext(Dispatchers.Main) {
            if (success) {
                showBookmarkResultSnackbar(true)
            } else {
                showBookmarkResultSnackbar(false)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showBookmarkFailedSnackbar()
        }
    }
}
