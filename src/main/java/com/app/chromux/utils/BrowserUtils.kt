/*
 * Wipes the app's local browsing data: WebView cache, cookies, four preference files and the files
 * and cache directories, swallowing every failure so callers learn nothing of what was left.
 */
package com.app.chromux.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

object BrowserUtils {
    
    private const val TAG = "BrowserUtils"
    
    fun clearAllSecurityData(context: Context) {
        try {
            // 清理WebView缓存
            clearWebCache(context)
            
            // 清理Cookies
            CookieManager.getInstance().apply {
                // Cookie acceptance is switched off and not turned back on here.
                setAcceptCookie(false)
                removeAllCookies(null)
                flush()
            }
            
            // 清理SharedPreferences
            val prefsList = listOf(
                "ChromuxSettings",
                "history_preferences",
                "bookmarks_preferences",
                "downloads_preferences"
            )
            
            // ChromuxSettings is among these, so bookmarks go too; one failing file does not stop
            // the rest.
            for (prefsName in prefsList) {
                try {
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply()
                } catch (e: Exception) {
                    // 忽略单个SharedPreferences清理错误
                }
            }
            
            // 清理应用私有目录
            context.filesDir?.deleteRecursively()
            context.cacheDir?.deleteRecursively()
            context.externalCacheDir?.deleteRecursively()
            
        } catch (e: Exception) {
            // 忽略清理错误
        }
    }
    
    fun clearWebCache(context: Context) {
        try {
            // A temporary WebView exists only so clearCache(true), whose cache is per app, can
            // wipe it for every WebView; it is destroyed at once.
            val webView = WebView(context)
            
            webView.apply {
                clearCache(true)
                clearHistory()
                clearFormData()
                destroy()
            }
            
            // 清理缓存目录
            context.cacheDir?.deleteRecursively()
            context.externalCacheDir?.deleteRecursively()
            
        } catch (e: Exception) {
            // 忽略WebView清理错误
        }
    }
}
