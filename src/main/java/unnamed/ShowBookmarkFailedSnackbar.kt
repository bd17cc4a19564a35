/*
 * Shows the bookmark failure message through the web fragment's snackbar helper.
 */
package unnamed

import com.app.chromux.WebFragment

class ShowBookmarkFailedSnackbar(private val fragment: WebFragment) {

    fun show() {
        fragment.showSnackbar("Failed to add bookmark")
    }
}
