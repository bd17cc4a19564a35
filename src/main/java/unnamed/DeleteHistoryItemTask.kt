/*
 * Deletes one history entry through the history manager, then moves to the main thread to apply
 * the outcome. A true or false result goes to a result handler; a thrown exception brings up an
 * error toast instead.
 */
package unnamed

import com.app.chromux.HistoryFragment
import com.app.chromux.utils.HistoryManager
import com.app.chromux.utils.HistoryManager.HistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteHistoryItemTask(
    private val fragment: HistoryFragment,
    private val item: HistoryItem
) {

    suspend fun run() {
        // The delete runs on the caller's dispatcher; only the follow-up UI steps are moved to
        // Dispatchers.Main.
        try {
            val deleted =
                HistoryManager.getInstance()
                    .deleteHistoryItem(
                        fragment.requireContext(),
                        item.id
                    )

            withContext(Dispatchers.Main) {
                HistoryDeleteUpdate(deleted, fragment, item).update()
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ShowDeleteErrorToast(fragment).show()
            }
        }
    }
}
