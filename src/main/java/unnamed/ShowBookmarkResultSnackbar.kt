/*
 * Reports a bookmark attempt on the web fragment; false means the page was already bookmarked, not
 * an error.
 */
package unnamed

import com.app.chromux.WebFragment

class ShowBookmarkResultSnackbar(
    private val added: Boolean,
    private val fragment: WebFragment
) {

    fun show() {
        if (added) {
            fragment.showSnackbar("Bookmark added")
        } else {
            fragment.showSnackbar("Already bookmarked")
        }
    }
}
