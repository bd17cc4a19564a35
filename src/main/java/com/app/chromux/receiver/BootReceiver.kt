package com.app.chromux.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.app.chromux.utils.StartupDebugger

/**
 * BroadcastReceiver that handles device boot completion and app updates.
 * 
 * This receiver listens for system events and performs necessary initialization:
 * - BOOT_COMPLETED: Initialize browser settings after device restart
 * - LOCKED_BOOT_COMPLETED: Boot completion before the user unlocks the device
 * - PACKAGE_REPLACED: Reinitialize after app update
 * - MY_PACKAGE_REPLACED: Special handling for self package updates
 * - PACKAGE_UPDATED: Handle package updates for this specific app
 */
class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
        private const val ACTION_MY_PACKAGE_REPLACED = Intent.ACTION_MY_PACKAGE_REPLACED
        private const val ACTION_LOCKED_BOOT_COMPLETED = Intent.ACTION_LOCKED_BOOT_COMPLETED
        private const val ACTION_BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED
        private const val ACTION_PACKAGE_REPLACED = Intent.ACTION_PACKAGE_REPLACED
        private const val ACTION_PACKAGE_UPDATED = "android.intent.action.PACKAGE_UPDATED"
        private const val PREFS_NAME = "ChromuxSettings"
    }
    
    /**
     * Handle incoming broadcast intents with comprehensive error handling
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val action = intent.action
            // Unknown actions fall through the when with no effect, and every handler failure is
            // swallowed so the broadcast never throws.
            StartupDebugger.log(context, "BootReceiver Received: $action")
            
            when (action) {
                ACTION_BOOT_COMPLETED -> handleBootCompleted(context)
                ACTION_LOCKED_BOOT_COMPLETED -> handleLockedBootCompleted(context)
                ACTION_PACKAGE_REPLACED -> handlePackageReplaced(context, intent)
                ACTION_MY_PACKAGE_REPLACED -> handleAppUpdated(context, intent)
                ACTION_PACKAGE_UPDATED -> handlePackageUpdated(context, intent)
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Handle device boot completion
     * Performs initialization tasks after system restart
     */
    private fun handleBootCompleted(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            val androidVersion = Build.VERSION.RELEASE
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            
            // Initialize default browser settings if needed
            initializeBrowserSettings(prefs)
            
            // Clear old cache files if they exist
            cleanupOldCacheFiles(context, prefs)
            
            // Update boot statistics
            val bootTime = System.currentTimeMillis()
            // The boot count is a read-then-write with apply(), so two overlapping boots could
            // both read the same count.
            prefs.edit()
                .putLong("last_boot_time", bootTime)
                .putInt("boot_count", prefs.getInt("boot_count", 0) + 1)
                .apply()
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Handle locked boot completion (before user unlocks device)
     */
    private fun handleLockedBootCompleted(context: Context) {
        try {
            val androidVersion = Build.VERSION.RELEASE
            val packageName = context.packageName
        } catch (e: Exception) {
        }
    }
    
    /**
     * Handle package replacement (any app update)
     */
    private fun handlePackageReplaced(context: Context, intent: Intent) {
        try {
            val packageName = intent.dataString
            
            if (packageName != null) {
                val targetPackage = context.packageName
                // intent.dataString is a "package:<name>" URI, so only that URI with our package
                // name picks out our own updates.
                if (packageName == "package:$targetPackage") {
                    handleAppUpdated(context, intent)
                }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Handle specific app update
     * Performs post-update initialization and migration tasks
     */
    private fun handleAppUpdated(context: Context, intent: Intent) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val packageName = intent.dataString
            // Read before it is overwritten below.
            val oldVersion = prefs.getString("last_app_version", "unknown")
            val newVersion = "3.3.0"
            
            // Perform post-update tasks if needed; they compare against the stored version, so
            // they run before it is overwritten.
            performPostUpdateTasks(context, prefs)
            
            // Update stored version info
            prefs.edit()
                .putString("last_app_version", newVersion)
                .putLong("last_update_time", System.currentTimeMillis())
                .putInt("update_count", prefs.getInt("update_count", 0) + 1)
                .apply()
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Initialize default browser settings if not already configured
     */
    private fun initializeBrowserSettings(preferences: SharedPreferences) {
        try {
            // Only initialize if this is the first boot or settings were cleared
            if (!preferences.contains("settings_initialized_after_boot")) {
                val editor = preferences.edit()
                
                // Set default browser preferences if they don't exist
                if (!preferences.contains("javascript_enabled")) {
                    editor.putBoolean("javascript_enabled", true)
                }
                if (!preferences.contains("popup_blocker")) {
                    editor.putBoolean("popup_blocker", true)
                }
                if (!preferences.contains("dark_mode")) {
                    editor.putBoolean("dark_mode", false)
                }
                if (!preferences.contains("search_engine")) {
                    editor.putString("search_engine", "Google")
                }
                
                // Mark as initialized after boot
                editor.putBoolean("settings_initialized_after_boot", true)
                editor.putLong("settings_init_time", System.currentTimeMillis())
                editor.apply()
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Clean up old cache files to free up storage space
     */
    private fun cleanupOldCacheFiles(context: Context, preferences: SharedPreferences) {
        try {
            val lastCleanup = preferences.getLong("last_cache_cleanup", 0L)
            val currentTime = System.currentTimeMillis()
            // This is 604,800,000 ms. When last_cache_cleanup is missing it reads as 0, so the
            // first boot always cleans.
            val weekInMillis = 7 * 24 * 60 * 60 * 1000L // 7 days
            
            // Only cleanup if it's been more than a week since last cleanup
            if (currentTime - lastCleanup > weekInMillis) {
                
                try {
                    val cacheDir = context.cacheDir
                    if (cacheDir != null) {
                        // This deletes the whole cache directory, including the directory itself,
                        // and not only old files.
                        cacheDir.deleteRecursively()
                    }
                } catch (e: Exception) {
                }
                
                // The timestamp is stored even if deletion threw, so a failed cleanup is not
                // retried until a week passes.
                preferences.edit()
                    .putLong("last_cache_cleanup", currentTime)
                    .apply()
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Perform post-update initialization and migration tasks
     */
    private fun performPostUpdateTasks(context: Context, preferences: SharedPreferences) {
        try {
            // Get version information
            val lastVersion = preferences.getString("last_app_version", "")
            // Must match the version string written in handleAppUpdated for the comparison to mean
            // anything.
            val currentVersion = "3.3.0"
            
            // Perform version-specific migration if needed
            if (lastVersion?.isNotEmpty() == true && lastVersion != currentVersion) {
                performVersionMigration(context, preferences, lastVersion, currentVersion)
            }
            
            // Clear any temporary files from previous versions
            clearTemporaryFiles(context)
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Perform version-specific migration tasks
     */
    private fun performVersionMigration(
        context: Context,
        preferences: SharedPreferences, 
        fromVersion: String,
        toVersion: String
    ) {
        try {
            context.packageName
        } catch (e: Exception) {
        }
    }
    
    /**
     * Clear temporary files that might remain from previous versions
     */
    private fun clearTemporaryFiles(context: Context) {
        try {
            // Clear any temporary files in cache directory
            context.cacheDir?.listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith("temp_")) {
                    file.delete()
                }
            }
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Handle package updated broadcast - specifically for our app
     */
    private fun handlePackageUpdated(context: Context, intent: Intent) {
        try {
            // Check if this is for our app
            val packageName = intent.dataString
            
            if (packageName != null) {
                val currentPackageName = context.packageName
                packageName.endsWith(currentPackageName)
            }
        } catch (e: Exception) {
        }
    }
}
