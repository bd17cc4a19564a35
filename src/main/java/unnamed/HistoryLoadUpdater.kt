/*
 * Replaces the fragment's history list with the given items, redraws the whole adapter and
 * switches between the empty state and the list; it changes views, so it must run on the main
 * thread.
 */
package unnamed

import android.view.View
import com.app.chromux.HistoryFragment
import com.app.chromux.utils.HistoryManager.HistoryItem

fun updateHistoryList(fragment: HistoryFragment, items: List<HistoryItem>) {
    fragment.historyList.clear()
    fragment.historyList.addAll(items)
    fragment.historyAdapter.notifyDataSetChanged()
    
    // Show/hide empty view
    if (fragment.historyList.isEmpty()) {
        fragment.binding.emptyState.visibility = View.VISIBLE
        fragment.binding.recyclerView.visibility = View.GONE
    } else {
        fragment.binding.emptyState.visibility = View.GONE
        fragment.binding.recyclerView.visibility = View.VISIBLE
    }
}
