/*
 * Queues Glide preload requests for lists of image URLs on one background coroutine scope,
 * switching to the main thread for each request. A single lazily created instance owns that scope,
 * and `cleanup` cancels it for good, so later preload calls on the same instance launch nothing.
 * Both preload entry points skip empty URLs and build the same request options (no transform, 5
 * second timeout, full disk caching, 400x300 size), differing only in priority. Exceptions are
 * caught and dropped throughout, so callers never see a failure.
 */
package com.app.chromux.utils

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class ImagePreloader private constructor() {
    
    companion object {
        private const val TAG = "ImagePreloader"
        private var instance: ImagePreloader? = null
        
        /**
         * Returns the stored instance, or creates it under a lock; the second null check inside
         * the lock stops two racing threads from each building one.
         */
        fun getInstance(): ImagePreloader {
            return instance ?: synchronized(this) {
                instance ?: ImagePreloader().also { instance = it }
            }
        }
    }
    
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope itself.
     */
    private val preloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    fun preloadImages(context: Context, imageUrls: List<String>) {
        // One coroutine walks the whole list in order; e.g. ["a", "", "b"] issues two requests and
        // skips the empty string.
        preloadScope.launch {
            try {
                imageUrls.forEach { imageUrl ->
                    if (imageUrl.isNotEmpty()) {
                        preloadSingleImage(context, imageUrl)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }
    
    fun preloadImagesWithPriority(context: Context, imageUrls: List<String>, priority: Priority = Priority.HIGH) {
        preloadScope.launch {
            try {
                imageUrls.forEach { imageUrl ->
                    if (imageUrl.isNotEmpty()) {
                        // Glide requests are built on the main thread; `preload()` only queues the
                        // load, so each step returns without waiting for the image to arrive.
                        withContext(Dispatchers.Main) {
                            Glide.with(context)
                                .load(imageUrl)
                                .apply(
                                    RequestOptions()
                                        .dontTransform() // No transformations for preloading
                                        .timeout(5000) // 5 second timeout for preloading
                                        .priority(priority)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .skipMemoryCache(false)
                                        .override(400, 300) // Smaller size for preloading
                                )
                                .preload()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * Shares its options with `preloadImagesWithPriority` except for the fixed HIGH priority; the
     * outer catch only covers failures while queuing the request.
     */
    private suspend fun preloadSingleImage(context: Context, imageUrl: String) {
        try {
            withContext(Dispatchers.Main) {
                Glide.with(context)
                    .load(imageUrl)
                    .apply(
                        RequestOptions()
                            .dontTransform() // No transformations for preloading
                            .timeout(5000) // 5 second timeout for preloading
                            .priority(Priority.HIGH)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .override(400, 300) // Smaller size for preloading
                    )
                    .preload()
            }
        } catch (e: Exception) {
        }
    }
    
    fun clearPreloadCache(context: Context) {
        try {
            // Only the memory cache is cleared; disk cache entries remain, so `getCacheSize` is
            // unaffected.
            Glide.get(context).clearMemory()
        } catch (e: Exception) {
        }
    }
    
    fun getCacheSize(context: Context): Long {
        return try {
            val cacheDir = File(context.cacheDir, "image_manager_disk_cache")
            if (cacheDir.exists()) {
                // Adds up `length()` of every entry found recursively under Glide's default disk
                // cache folder; a missing folder or any exception yields 0.
                cacheDir.walkTopDown().sumOf { it.length() }
            } else {
                0L
            }
        } catch (e: Exception) {
            0L
        }
    }
    
    fun cleanup() {
        try {
            preloadScope.cancel()
        } catch (e: Exception) {
        }
    }
}
