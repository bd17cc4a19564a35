/*
 * Forwards a tapped history item to the fragment: type 0 opens it, and any other type toggles its
 * selection.
 */
package unnamed

import com.app.chromux.HistoryFragment
import com.app.chromux.utils.HistoryManager.HistoryItem

class HistoryItemClickHandler(val historyFragment: HistoryFragment, val type: Int) : (HistoryItem) -> Unit {
    
    override fun invoke(historyItem: HistoryItem) {
        when (this.type) {
            0 -> { // Regular click
                historyFragment.openHistoryItem(historyItem)
            }
            else -> { // Selection click
                historyFragment.toggleItemSelection(historyItem)
            }
        }
    }
}
