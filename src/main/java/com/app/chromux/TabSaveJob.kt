/*
 * Holds a tab list and active tab id, and saves them through the manager's repository when execute
 * is called.
 */
package com.app.chromux

// Background Tab Saving
class TabSaveJob(
    private val manager : TabManager,
    private val tabs : List<TabManager.BrowserTab>,
    private val activeTabId : String?
) {

    suspend fun execute() {
        manager.repository.saveTabs(tabs, activeTabId)
    }
}
