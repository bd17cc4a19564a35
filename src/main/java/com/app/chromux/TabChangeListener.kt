package com.app.chromux

/** Told by TabManager when the tabs or the active tab change. */
interface TabChangeListener {
    /**
     * The whole list comes on each call; activeTabId is nullable.
     */
    fun onTabsChanged(tabs: List<TabManager.BrowserTab>, activeTabId: String?)

    fun onTabSwitched(tab: TabManager.BrowserTab)
}
