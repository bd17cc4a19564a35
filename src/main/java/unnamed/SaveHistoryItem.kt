/*
 * Records a visit through the HistoryManager singleton, taking the title from the URL when the
 * page title is null or blank; exceptions are caught and ignored.
 */
package unnamed

import com.app.chromux.WebFragment
import com.app.chromux.utils.HistoryManager

internal fun WebFragment.saveHistoryItem(pageTitle: String?, pageUrl: String) {
    if (context == null) return
    
    try {
        val finalTitle = pageTitle?.takeIf { it.isNotBlank() } ?: extractTitleFromUrl(pageUrl)
        
        val historyManager = HistoryManager.getInstance()
        historyManager.addHistoryItem(requireContext(), finalTitle, pageUrl)
    } catch (e: Exception) {
        // Silently handle error
    }
}
