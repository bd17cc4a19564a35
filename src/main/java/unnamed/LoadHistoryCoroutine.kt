/*
 * Reads all history from the HistoryManager singleton, copies each entry into a HistoryItem, sorts
 * newest first, and passes the list to updateHistoryList on the main thread; any exception shows
 * the error toast there instead.
 */
package unnamed

import com.app.chromux.HistoryFragment
import com.app.chromux.utils.HistoryManager
import com.app.chromux.utils.HistoryManager.HistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HistoryFragment.loadHistoryItems() {
    try {
        if (context == null) return
        
        val historyManager = HistoryManager.getInstance()
        val historyItems = historyManager.getAllHistory(requireContext())
        // Sorting by descending timestamp puts the most recent visit at index 0.
        val convertedItems = historyItems.map { item ->
            HistoryItem(
                item.id,
                item.title,
                item.url,
                item.timestamp
            )
        }.sortedByDescending { it.timestamp }
        
        withContext(Dispatchers.Main) {
            updateHistoryList(this@loadHistoryItems, convertedItems)
        }
        
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showHistoryErrorToast()
        }
    }
}
