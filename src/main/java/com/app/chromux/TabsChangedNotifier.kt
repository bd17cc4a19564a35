/*
 * Delivers one fixed tab snapshot and active tab id to each listener, in list order.
 */
package com.app.chromux

class TabsChangedNotifier(
    private val listeners : List<TabChangeListener>,
    private val tabs : List<TabManager.BrowserTab>,
    private val activeTabId : String?
) {

    fun notifyListeners() {
        listeners.forEach { listener ->
            try {
                // An exception from one listener is swallowed, so the remaining listeners are
                // still notified.
                listener.onTabsChanged(tabs, activeTabId)
            } catch (_: Exception) {
            }
        }
    }
}
