package com.app.chromux.utils

import android.content.Context
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import java.io.File

/**
 * Manages the Glide image caches (memory and disk).
 */
class ImageCacheManager private constructor() {

    companion object {
        private const val TAG = "ImageCacheManager"

        // Simple singleton
        private var instance: ImageCacheManager? = null

        // Memory cache size for Glide
        private const val MEMORY_CACHE_SIZE = 50 * 1024 * 1024L // 50MB

        fun getInstance(): ImageCacheManager {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: ImageCacheManager().also { instance = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the other cache jobs, and IO suits the
     * file and disk work.
     */
    private val cacheScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Cancel all background cache work
     */
    fun cleanup() {
        try {
            // Once cancelled, this scope cannot be reused, so every later launch on this instance
            // is cancelled at once and does nothing.
            cacheScope.cancel()
        } catch (_: Exception) {
        }
    }

    /**
     * Clear old cache entries
     */
    fun cleanupOldCache(context: Context) {
        cacheScope.launch {
            try {
                // 7 days is 604,800,000 ms, compared against each file's last-modified time.
                val maxAge = 7 * 24 * 60 * 60 * 1000L // 7 days
                val cacheDir = File(context.cacheDir, "image_manager_disk_cache")

                if (cacheDir.exists()) {
                    val currentTime = System.currentTimeMillis()
                    // Only top-level entries are checked. A null listing, such as on an I/O error,
                    // deletes nothing, and a non-empty subdirectory is not removed by delete.
                    cacheDir.listFiles()?.forEach { file ->
                        if (currentTime - file.lastModified() > maxAge) {
                            file.delete()
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clear all image caches
     */
    fun clearAllCaches(context: Context) {
        try {
            // Clear memory cache (synchronous)
            Glide.get(context).clearMemory()

            // Clear disk cache (background thread)
            cacheScope.launch {
                try {
                    // Glide does not allow clearDiskCache on the main thread, which is why it runs
                    // in the IO scope.
                    Glide.get(context).clearDiskCache()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Clear memory cache only
     */
    fun clearMemoryCache(context: Context) {
        try {
            Glide.get(context).clearMemory()
        } catch (_: Exception) {
        }
    }

    /**
     * Get total cache size
     */
    fun getCacheSize(context: Context): Long {
        return try {
            val cacheDir = File(context.cacheDir, "image_manager_disk_cache")
            if (cacheDir.exists()) {
                // The walk includes the directory itself and all nested entries, so their length
                // values are part of the sum.
                cacheDir.walkTopDown().map { it.length() }.sum()
            } else {
                0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Get cache size in MB
     */
    fun getCacheSizeMB(context: Context): Double {
        val sizeBytes = getCacheSize(context)
        // For example, 5,242,880 bytes gives 5.0.
        return sizeBytes / (1024.0 * 1024.0)
    }

    /**
     * Get cache statistics
     */
    fun getCacheStats(context: Context): CacheStats {
        return try {
            val cacheDir = File(context.cacheDir, "image_manager_disk_cache")
            val totalSize = if (cacheDir.exists()) {
                cacheDir.walkTopDown().map { it.length() }.sum()
            } else 0L

            // This counts only top-level entries while totalSize is recursive, so the average can
            // exceed a real file size.
            val fileCount = if (cacheDir.exists()) {
                cacheDir.listFiles()?.size ?: 0
            } else 0

            CacheStats(
                totalSize = totalSize,
                fileCount = fileCount,
                averageSize = if (fileCount > 0) totalSize / fileCount else 0L
            )
        } catch (_: Exception) {
            CacheStats(0L, 0, 0L)
        }
    }

    /**
     * Check if cache directory exists
     */
    fun isCacheAvailable(context: Context): Boolean {
        return try {
            val cacheDir = File(context.cacheDir, "image_manager_disk_cache")
            cacheDir.exists()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Optimize cache settings
     */
    fun optimizeCacheSettings(context: Context) {
        try {
            val builder = GlideBuilder()
            builder.setMemoryCache(LruResourceCache(MEMORY_CACHE_SIZE)) // 50MB
            builder.setDiskCache(InternalCacheDiskCacheFactory(context))
            // Only when the Application has not set Glide up: a second init would tear its
            // configuration down.
            if (!Glide.isInitialized()) Glide.init(context, builder)
        } catch (_: Exception) {
            // Errors are ignored
        }
    }

    /**
     * Preload critical images (each load is started on the main thread)
     */
    fun preloadCriticalImages(context: Context, imageUrls: List<String>) {
        cacheScope.launch {
            try {
                // Empty URLs are dropped. Each remaining URL switches to Main in turn, so loads
                // are started one after another.
                imageUrls.filter { it.isNotEmpty() }.forEach { url ->
                    withContext(Dispatchers.Main) {
                        Glide.with(context).load(url).preload()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }


    /**
     * Cache statistics data class
     */
    data class CacheStats(
        val totalSize: Long,        // Size in bytes
        val fileCount: Int,         // Number of cached files
        val averageSize: Long       // Average file size
    )
}
