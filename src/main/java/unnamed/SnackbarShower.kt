/*
 * Shows the given message as a snackbar on the media fragment.
 */
package unnamed

import com.app.chromux.MediaFragment

class SnackbarShower(private val fragment: MediaFragment, private val message: String) {
    fun run() { fragment.showSnackbar(message) }
}
