/*
 * Persists the browser tab list and the active tab id in private SharedPreferences as a JSON array
 * string, and reads them back. saveTabs turns each tab into a JSON object and writes both keys in
 * one edit. loadTabs rebuilds the tabs from that array and fills in defaults for missing optional
 * fields. Both run on the IO dispatcher and catch errors instead of throwing.
 */
package com.app.chromux.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.app.chromux.TabManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class TabRepository(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun loadTabs(): Pair<List<TabManager.BrowserTab>, String?> = withContext(Dispatchers.IO) {
        val tabs = mutableListOf<TabManager.BrowserTab>()
        try {
            val tabsJson = prefs.getString(KEY_TABS, null)
            val activeTabId = prefs.getString(KEY_ACTIVE_TAB_ID, null)

            // A missing or empty stored string yields an empty tab list, while the stored active
            // id is still returned.
            if (!tabsJson.isNullOrEmpty()) {
                val jsonArray = JSONArray(tabsJson)
                for (i in 0 until jsonArray.length()) {
                    // id and url are required, so if either is missing the catch below discards
                    // the whole list, not just that entry. Other fields fall back to defaults, and
                    // a missing timestamp becomes the load time.
                    val obj = jsonArray.getJSONObject(i)
                    tabs.add(
                        TabManager.BrowserTab(
                            id = obj.getString("id"),
                            url = obj.getString("url"),
                            title = obj.optString("title", "New Tab"),
                            favicon = obj.optString("favicon", ""),
                            isActive = obj.optBoolean("isActive", false),
                            timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                        )
                    )
                }
            }
            
            Pair(tabs, activeTabId)
        } catch (e: Exception) {
            Pair(emptyList(), null)
        }
    }

    suspend fun saveTabs(tabs: List<TabManager.BrowserTab>, activeTabId: String?) {
        withContext(Dispatchers.IO) {
            try {
                val jsonArray = JSONArray()
                for (tab in tabs) {
                    val obj = JSONObject().apply {
                        put("id", tab.id)
                        put("url", tab.url)
                        put("title", tab.title)
                        put("favicon", tab.favicon)
                        put("isActive", tab.isActive)
                        put("timestamp", tab.timestamp)
                    }
                    jsonArray.put(obj)
                }

                // Both keys are written in one edit. A null activeTabId removes its key, which
                // loadTabs reads back as null. apply writes to disk asynchronously.
                prefs.edit()
                    .putString(KEY_TABS, jsonArray.toString())
                    .putString(KEY_ACTIVE_TAB_ID, activeTabId)
                    .apply()
            } catch (e: Exception) {
                // Failures are only logged, so callers get no signal that the save did not happen.
                Log.e(TAG, "Failed to save tabs", e)
            }
        }
    }

    companion object {
        private const val TAG = "TabRepository"
        private const val PREFS_NAME = "tab_manager"
        private const val KEY_TABS = "tabs_json"
        private const val KEY_ACTIVE_TAB_ID = "active_tab_id"
    }
}
