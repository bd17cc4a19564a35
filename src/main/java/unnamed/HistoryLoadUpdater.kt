package unnamed

import android.view.View
import com.app.chromux.HistoryFragment

/**
 * Replaces the whole list and redraws every row, so callers must pass the complete new list, not a
 * delta.
 */
fun updateHistoryList(fragment: HistoryFragment, items: List<HistoryItem>) {
    fragment.historyList.clear()
    fragment.historyList.addAll(items)
    fragment.historyAdapter.notifyDataSetChanged()
    
    // Show/hide empty view
    if (fragment.historyList.isEmpty()) {
        fragment.binding.emptyView.visibility = View.VISIBLE
        fragment.binding.historyRecyclerView.visibility = View.GONE
    } else {
        fragment.binding.emptyView.visibility = View.GONE
        fragment.binding.historyRecyclerView.visibility = View.VISIBLE
    }
}
