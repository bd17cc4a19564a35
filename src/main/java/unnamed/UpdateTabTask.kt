/*
 * Holds a web fragment so that run can call its updateTabInManager.
 */
package unnamed

import com.app.chromux.WebFragment

class UpdateTabTask(private val fragment: WebFragment) {

    fun run() {
        this.fragment.updateTabInManager()
    }
}
