/*
 * Shows a short toast saying a history item could not be deleted, using the fragment's context,
 * which requires it attached.
 */
package unnamed

import android.widget.Toast
import com.app.chromux.HistoryFragment

class ShowDeleteErrorToast(private val fragment: HistoryFragment) {

    fun show() {
        Toast.makeText(
            fragment.requireContext(),
            "Error deleting item",
            Toast.LENGTH_SHORT
        ).show()
    }
}
