/*
 * Keeps the browser's tab list and the id of the active tab in memory, guarded by one lock, and
 * loads them from TabRepository when the manager is built. Loading runs as a coroutine on the main
 * dispatcher; until it ends, saves are skipped, and tabs added meanwhile are placed after the
 * saved ones. The mutating methods change the list under the lock, then take a snapshot outside it
 * and start a save and an observer update from that snapshot. Readers get copies of the tabs,
 * never the live list.
 */
package com.app.chromux

import android.content.Context
import com.app.chromux.data.TabRepository
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TabManager(private val context: Context) {
    
    internal val repository = TabRepository(context)
    private val scope = CoroutineScope(Dispatchers.Main)
    
    private val tabs = mutableListOf<BrowserTab>()
    /**
     * Id of the active tab, or null when there is none. getActiveTab reads the isActive flags
     * instead, so both must be changed together.
     */
    private var activeTabId: String? = null

    /**
     * Set under the lock once loading ends. persistStateAsync and addObserver read it to decide
     * whether to save or to call back at once.
     */
    private var isLoaded = false
    
    /**
     * Iteration always goes through a toList copy, so observers may be added or removed during a
     * callback.
     */
    private val observers = Collections.synchronizedSet(mutableSetOf<TabChangeListener>())
    private val lock = Any()
    
    data class BrowserTab(
        val id: String,
        val url: String,
        val title: String,
        val favicon: String = "",
        val isActive: Boolean = false,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    /**
     * Declared after tabs, lock and observers, so the load coroutine finds them set up. Callers
     * can join this job to wait for the saved state.
     */
    val initializationJob: Job = loadState()

    private fun loadState() = scope.launch {
        val (savedTabs, savedActiveId) = repository.loadTabs()
        val addedBeforeLoad = synchronized(lock) {
            // Tabs added before the saved ones came in stay after them, and the active one of them
            // stays active
            val added = tabs.isNotEmpty()
            // Example: two tabs added early and three saved tabs give the three saved ones, with
            // their flags cleared, followed by the two new ones. The early tab keeps its active
            // id.
            tabs.addAll(0, if (added) savedTabs.map { it.copy(isActive = false) } else savedTabs)
            // Otherwise the active id is the saved one; the consistency check below picks a
            // fallback when it names no saved tab.
            activeTabId = activeTabId ?: savedActiveId
            ensureActiveTabConsistencyLocked()
            isLoaded = true
            added
        }
        // The tabs added before loading were not saved, so that the saved ones stay
        if (addedBeforeLoad) persistStateAsync()
        // Notify observers that we loaded
        notifyObservers()
    }

    private fun persistStateAsync() {
        // Before the saved tabs are loaded a save would overwrite them; loadState saves afterwards
        if (!isLoaded) return
        // The snapshot is taken now, so changes made after this call don't go into this save.
        val (snapshotTabs, snapshotActiveId) = getSnapshot()
        // Fire and forget
        scope.launch {
            TabSaveJob(this@TabManager, snapshotTabs, snapshotActiveId).execute()
        }
    }

    fun addObserver(observer: TabChangeListener) {
        observers.add(observer)
        // Before loading ends there is no immediate callback. The observer gets its first state
        // from loadState's notification.
        if (isLoaded) {
            val (snapshotTabs, snapshotActiveId) = getSnapshot()
            observer.onTabsChanged(snapshotTabs, snapshotActiveId)
        }
    }
    
    fun removeObserver(observer: TabChangeListener) {
        observers.remove(observer)
    }
    
    fun addTab(url: String, title: String = "New Tab"): BrowserTab {
        val createdTab = synchronized(lock) {
            // With 30 tabs, the tab with the smallest timestamp is dropped first, so adding leaves
            // 30. Only one tab is removed per call.
            enforceTabLimitLocked()

            val tabId = generateTabId()
            val timestamp = System.currentTimeMillis()
            val newTab = BrowserTab(
                id = tabId,
                url = url,
                title = title,
                isActive = true,
                timestamp = timestamp
            )

            // Clears every other flag, so the new tab is the only one marked active.
            for (i in tabs.indices) {
                if (tabs[i].isActive) {
                    tabs[i] = tabs[i].copy(isActive = false)
                }
            }

            tabs.add(newTab)
            activeTabId = tabId
            newTab
        }

        persistStateAsync()
        notifyObservers()

        return createdTab
    }
    
    fun closeTab(tabId: String): Boolean {
        var removed = false
        synchronized(lock) {
            val findIndex = tabs.indexOfFirst { it.id == tabId }
            if (findIndex != -1) {
                val wasActive = tabs.removeAt(findIndex).id == activeTabId
                if (wasActive) {
                    activeTabId = null
                }

                // When a tab that is not active is closed, activeTabId still names a tab, so no
                // new tab is chosen.
                if (tabs.isNotEmpty() && activeTabId == null) {
                    // Example: remaining timestamps 100, 300 and 200 pick index 1. Its timestamp
                    // is set to now, so the tab limit evicts it last.
                    val mostRecentIndex = tabs.indices.maxByOrNull { tabs[it].timestamp } ?: 0
                    val nextTab = tabs[mostRecentIndex]
                    val timestamp = System.currentTimeMillis()
                    for (i in tabs.indices) {
                        tabs[i] = tabs[i].copy(isActive = false)
                    }
                    tabs[mostRecentIndex] = nextTab.copy(isActive = true, timestamp = timestamp)
                    activeTabId = nextTab.id
                }
                removed = true
            }
        }
        
        if (removed) {
            persistStateAsync() // Update DB
            notifyObservers()
        }
        
        return removed
    }

    /**
     * 모든 탭 제거
     */
    fun clearAllTabs() {
        synchronized(lock) {
            tabs.clear()
            activeTabId = null
        }
        persistStateAsync()
        notifyObservers()
    }
    
    fun switchToTab(tabId: String): Boolean {
        val switchedTab = synchronized(lock) {
            val tabIndex = tabs.indexOfFirst { it.id == tabId }
            if (tabIndex == -1) {
                return@synchronized null
            }

            for (i in tabs.indices) {
                // Each flag is set from an id match, so exactly the chosen tab is flagged.
                tabs[i] = tabs[i].copy(isActive = tabs[i].id == tabId)
            }

            activeTabId = tabId
            tabs[tabIndex]
        } ?: return false
        
        persistStateAsync()
        
        // These callbacks run on the caller's thread, unlike notifyObservers, which posts to the
        // main dispatcher.
        // A copy of the observers, so that one may add or remove observers meanwhile
        val copy = observers.toList()
        copy.forEach { it.onTabSwitched(switchedTab) }
        // getAllTabs takes a fresh copy under the lock for each observer, while activeTabId is
        // read outside the lock.
        copy.forEach { it.onTabsChanged(getAllTabs(), activeTabId) }
        return true
    }
    
    fun getActiveTab(): BrowserTab? {
        return synchronized(lock) {
            // Falls back to the first tab when none is flagged. Returns null only for an empty
            // list.
            tabs.firstOrNull { it.isActive }?.copy()
                ?: tabs.firstOrNull()?.copy()
        }
    }
    
    fun getAllTabs(): List<BrowserTab> {
        synchronized(lock) {
            return ArrayList(tabs.map { it.copy() })
        }
    }
    
    fun getTab(tabId: String): BrowserTab? {
        synchronized(lock) {
            return tabs.firstOrNull { it.id == tabId }?.copy()
        }
    }
    
    /**
     * A null favicon keeps the old one, while an empty string replaces it. Activeness and
     * timestamp stay unchanged.
     */
    fun updateTab(tabId: String, url: String, title: String, favicon: String? = null) {
        var updated = false
        synchronized(lock) {
            val index = tabs.indexOfFirst { it.id == tabId }
            if (index != -1) {
                val oldTab = tabs[index]
                tabs[index] = oldTab.copy(
                    url = url,
                    title = title,
                    favicon = favicon ?: oldTab.favicon
                )
                updated = true
            }
        }
        if (updated) {
            persistStateAsync()
            notifyObservers()
        }
    }

    fun getTabCount(): Int {
        synchronized(lock) {
            return tabs.size
        }
    }

    private fun getSnapshot(): Pair<List<BrowserTab>, String?> {
        synchronized(lock) {
            // Tabs and active id are read under one lock, so the pair always matches.
            return Pair(ArrayList(tabs.map { it.copy() }), activeTabId)
        }
    }

    private fun notifyObservers() {
        val (snapTabs, snapId) = getSnapshot()
        val copy = observers.toList()
        // Delivery is posted for later, so observers see the state as it was at this call, even if
        // more changes follow.
        scope.launch(Dispatchers.Main) {
            TabsChangedNotifier(copy, snapTabs, snapId).notifyListeners()
        }
    }


    /**
     * Caller must hold the lock. A removed active tab leaves activeTabId null, and addTab then
     * sets it to the new tab.
     */
    private fun enforceTabLimitLocked() {
        if (tabs.size < TAB_LIMIT) return
        val oldestIndex = tabs.withIndex()
            .minByOrNull { it.value.timestamp }
            ?.index ?: return
        val removed = tabs.removeAt(oldestIndex)
        if (removed.id == activeTabId) {
            activeTabId = null
        }
    }

    /**
     * Caller must hold the lock. Example: a saved id that names no tab, and no flagged tab, makes
     * the tab with the largest timestamp active.
     */
    private fun ensureActiveTabConsistencyLocked() {
        if (tabs.isEmpty()) {
            activeTabId = null
            return
        }
        if (tabs.any { it.id == activeTabId }) {
            return
        }
        val newActive = tabs.firstOrNull { it.isActive } ?: tabs.maxByOrNull { it.timestamp }
        newActive?.let {
            val index = tabs.indexOf(it)
            tabs[index] = it.copy(isActive = true)
            activeTabId = it.id
        }
    }
    
    private fun generateTabId(): String = UUID.randomUUID().toString()
    
    companion object {
        private const val TAG = "TabManager"
        // The size at which addTab evicts the oldest tab before adding.
        private const val TAB_LIMIT = 30
    }
}
