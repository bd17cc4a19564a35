package unnamed

import android.widget.Toast
import com.app.chromux.HistoryFragment

// Runs on the main thread after loading the history failed
fun HistoryFragment.showHistoryErrorToast() {
    // Skipped when the fragment is detached, since requireContext would throw.
    if (context != null) {
        Toast.makeText(requireContext(), "Error loading history", Toast.LENGTH_SHORT).show()
    }
}
