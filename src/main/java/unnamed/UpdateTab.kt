/*
 * Private wrapper that passes tab updates on to updateTabInManager.
 */
package unnamed

import com.app.chromux.WebFragment

private fun WebFragment.updateTab() {
    updateTabInManager()
}
