/*
 * Turns a horizontal swipe on a bookmarks or history row into that fragment's delete call. With
 * type 0 the fragment must be a BookmarksFragment; with any other value it must be a
 * HistoryFragment. The item is read from that fragment's adapter at the swiped row's position.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.BookmarksFragment
import com.app.chromux.HistoryFragment

/**
 * Swiping a row left or right deletes its item; rows cannot be dragged.
 */
open class SwipeToDeleteCallback(val fragment: Fragment, val type: Int = 1) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        // NO_POSITION means the row is no longer bound to an adapter item, so there is nothing to
        // delete.
        if (position != RecyclerView.NO_POSITION) {
            deleteItem(position)
        }
    }

    open fun deleteItem(position: Int) {
        when (type) {
            0 -> {
                val fragment = fragment as BookmarksFragment
                fragment.deleteBookmark(fragment.bookmarksAdapter.getBookmarkAt(position))
            }
            else -> {
                val fragment = fragment as HistoryFragment
                fragment.deleteHistoryItem(fragment.historyAdapter.getHistoryItemAt(position))
            }
        }
    }
}
