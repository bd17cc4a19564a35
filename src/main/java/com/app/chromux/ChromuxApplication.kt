/*
 * Sets up process-wide state when the app starts, and clears caches when memory runs low. onCreate
 * publishes the instance, then runs its initializers in a fixed order. Preferences come first
 * because applyTheme and initializeSecurity read the companion's prefs. Glide is configured before
 * the image cache manager is tuned. Each step catches its own exceptions, so one failing step does
 * not stop the later ones, and the companion's volatile prefs and instance let other threads see
 * the values written here.
 */
package com.app.chromux

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.app.chromux.news.workers.NewsUpdateWorker
import com.app.chromux.utils.CompatibilityChecker
import com.app.chromux.utils.ImageCacheManager
import com.app.chromux.utils.StartupDebugger
import com.bumptech.glide.Glide

import java.util.concurrent.TimeUnit

import androidx.multidex.MultiDex
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

class ChromuxApplication : Application(), Configuration.Provider {

    // WorkManager initializes itself on demand from this, since its start-up provider is not
    // merged into the manifest.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        private const val TAG = "ChromuxApplication"
        // Starting delay for the news worker's retries: 10 s, growing exponentially on each later
        // retry within WorkManager's limits.
        private const val MIN_BACKOFF_MILLIS = 10000L

        private const val PREFS_NAME = "ChromuxSettings"

        // Readable from anywhere but only written inside the module; it is null before onCreate's
        // first step and after onTerminate, so callers must handle null.
        @Volatile
        var prefs: SharedPreferences? = null
            internal set

        // Set at the start of onCreate and cleared in onTerminate.
        @Volatile
        internal var instance: ChromuxApplication? = null
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            // Runs before onCreate, so anything MultiDex sets up is in place before any
            // initializer below; a failure here is swallowed and startup continues.
            MultiDex.install(this)
        } catch (e: Exception) {
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first, so it is already set while every initializer below runs.
        instance = this

        StartupDebugger.log(this, "Application onCreate Started")



        // Preferences must load before applyTheme and initializeSecurity read them, and the
        // WebView suffix must be set before anything in the process touches WebView.
        try {
            initializeSharedPreferences()
            initializeWebView()
            initializeGlide()
            initializeImageCache()
            checkCompatibility()
            applyTheme()
            scheduleBackgroundWork()
            initializeSecurity()
        } catch (e: Exception) {
        }
    }

    private fun initializeSharedPreferences() {
        try {
            prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

            // The != false check is true when prefs is null or the key is missing or true. On the
            // first launch it writes false; on later launches nothing is written, and with a null
            // prefs the safe calls do nothing.
            if (prefs?.getBoolean("first_launch", true) != false) {
                prefs?.edit()?.putBoolean("first_launch", false)?.apply()
            }
        } catch (e: Exception) {

            // Retries the same lookup once. If it throws again, the exception leaves this method
            // and is caught in onCreate, which skips every later initializer.
            prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        }
    }

    private fun checkCompatibility() {
        try {
            val checker = CompatibilityChecker.getInstance()
            val androidCompat: CompatibilityChecker.CompatibilityReport = checker.checkAndroidCompatibility()
            val featureCompat: CompatibilityChecker.FeatureCompatibilityReport = checker.checkFeatureCompatibility(this)
            checker.getCompatibilitySummary(this)


            androidCompat.toString()
            featureCompat.toString()

        } catch (e: Exception) {
        }
    }

    private fun initializeWebView() {
        try {
            // setDataDirectorySuffix needs API 28. WebView cannot share one data directory across
            // processes, so each secondary process gets its own. The main process, whose name
            // equals packageName, keeps the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = getProcessName()
                if (processName != null && processName.isNotEmpty()) {
                    if (packageName != processName) {
                        WebView.setDataDirectorySuffix(processName)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun applyTheme() {
        try {
            // The == true check maps a null prefs or a missing key to light mode. The chosen mode
            // becomes the default for every AppCompat activity.
            val isDarkMode = prefs?.getBoolean("dark_mode", false) == true
            val mode = if (isDarkMode) {
                AppCompatDelegate.MODE_NIGHT_YES
            } else {
                AppCompatDelegate.MODE_NIGHT_NO
            }

            AppCompatDelegate.setDefaultNightMode(mode)
        } catch (e: Exception) {
        }
    }

    private fun scheduleBackgroundWork() {
        try {
            // The worker runs only with a connected network and a battery that is not low;
            // otherwise WorkManager holds it back.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // Repeats every 4 hours with a 1 hour flex window
            val newsUpdateRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(
                NewsUpdateWorker::class.java,
                4L,
                TimeUnit.HOURS,
                1L,
                TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // KEEP leaves an enqueued job with this name in place, so running this on every start
            // does not reset its 4-hour schedule.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "news_update_work",
                ExistingPeriodicWorkPolicy.KEEP,
                newsUpdateRequest
            )
        } catch (e: Exception) {
        }
    }

    private fun initializeSecurity() {
        try {
            // A logged_out flag set earlier triggers one wipe at the next start. The flag is then
            // reset, so the wipe runs only once.
            val isLoggedOut = prefs?.getBoolean("logged_out", false) == true
            if (isLoggedOut) {
                clearSensitiveData()
                prefs?.edit()?.putBoolean("logged_out", false)?.apply()
            }
        } catch (e: Exception) {
        }
    }

    private fun clearSensitiveData() {
        try {

            // A null callback removes the cookies without a completion callback; flush then writes
            // the cookie store to storage.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()


            // Also removes the cache directory itself, including the Glide disk cache that
            // InternalCacheDiskCacheFactory keeps under cacheDir.
            cacheDir.deleteRecursively()

        } catch (e: Exception) {
        }
    }

    private fun initializeGlide() {
        try {
            val builder = GlideBuilder()

            // 50 MB
            builder.setDiskCache(InternalCacheDiskCacheFactory(this, 52428800L))

            // These become the defaults for every Glide request: an 8 s HTTP timeout, high
            // priority, AUTOMATIC disk caching and the memory cache enabled. Per-request options,
            // as in HistoryAdapter, can override them.
            val options = RequestOptions()
                .set(HttpGlideUrlLoader.TIMEOUT, 8000)
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)

            builder.setDefaultRequestOptions(options)

            // Placed early in onCreate so that this builder applies before any image load.
            Glide.init(this, builder)
        } catch (e: Exception) {
        }
    }

    private fun initializeImageCache() {
        try {
            val imageCacheManager = ImageCacheManager.getInstance()
            imageCacheManager.optimizeCacheSettings(this)

        } catch (e: Exception) {
        }
    }

    @Suppress("unused")
    fun getAppVersion(): String {
        return try {
            // Flag 0 asks for no extra package data. A null versionName or any lookup failure
            // yields Unknown.
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    @Suppress("unused")
    fun clearAllData() {
        try {

            // Clears every key, including dark_mode and first_launch, while prefs itself stays
            // non-null.
            prefs?.edit()?.clear()?.apply()


            WebStorage.getInstance().deleteAllData()
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()


            cacheDir.deleteRecursively()
            filesDir.deleteRecursively()


            val workManager = WorkManager.getInstance(this)
            // Cancels the periodic news job. The next onCreate enqueues it again, because KEEP
            // finds no active work named news_update_work.
            workManager.cancelAllWork()

        } catch (e: Exception) {
        }
    }

    /**
     * Android invokes onTerminate only in emulated environments, not on production devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        try {
            instance = null
            prefs = null
        } catch (e: Exception) {
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            // Also wipes WebStorage, which onTrimMemory never does.
            cacheDir.deleteRecursively()
            WebStorage.getInstance().deleteAllData()
            // This also runs the TRIM_MEMORY_RUNNING_CRITICAL branch of
            // onTrimMemory, which deletes cacheDir a second time.
            onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL)
        } catch (e: Exception) {
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Only the three RUNNING levels clear cacheDir; every other level falls through with no
        // action.
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_LOW,
            TRIM_MEMORY_RUNNING_CRITICAL -> {
                try {

                    cacheDir.deleteRecursively()
                } catch (e: Exception) {
                }
            }
        }
    }
}
