/*
 * Applies a history deletion result on the UI. On success it removes the item from the fragment's
 * list, passes that list to the adapter and refreshes the empty view; on failure it shows a short
 * toast.
 */
package unnamed

import android.util.Log
import android.widget.Toast
import com.app.chromux.HistoryFragment
import com.app.chromux.utils.HistoryManager.HistoryItem

class HistoryDeleteUpdate(
    private val deleted: Boolean,
    private val fragment: HistoryFragment,
    private val item: HistoryItem
) {

    fun update() {
        if (deleted) {
            // Removal finds the item by equality, and the empty-state refresh comes after the
            // adapter update so it sees the shortened list.
            fragment.historyList.remove(item)
            fragment.historyAdapter.updateList(fragment.historyList)
            fragment.updateEmptyState()
            Log.d("HistoryFragment", "History item deleted: ${item.title}")

        } else {
            Toast.makeText(
                fragment.requireContext(),
                "Failed to delete item",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
