/*
 * Gathers device facts into two data classes and joins them into one string. Each call reads Build
 * and PackageManager again; nothing is cached.
 */
package com.app.chromux.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Reports what this device offers the browser: its Android level and the features it uses.
 */
object CompatibilityChecker {

    // The app's minSdkVersion.
    private const val MIN_SDK = Build.VERSION_CODES.N

    data class CompatibilityReport(val sdkInt: Int, val release: String, val isSupported: Boolean)

    data class FeatureCompatibilityReport(
        val hasWebView: Boolean,
        val hasCamera: Boolean,
        val hasFingerprint: Boolean
    )

    /**
     * Returns the single object itself.
     */
    fun getInstance(): CompatibilityChecker = this

    /**
     * isSupported compares the running API level with N, which is 24. For example, a device at
     * level 23 reports false.
     */
    fun checkAndroidCompatibility(): CompatibilityReport =
        CompatibilityReport(Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.SDK_INT >= MIN_SDK)

    fun checkFeatureCompatibility(context: Context): FeatureCompatibilityReport {
        val pm = context.packageManager
        return FeatureCompatibilityReport(
            hasWebView = pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW),
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            hasFingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        )
    }

    /**
     * Relies on the data classes' generated toString, giving for example
     * "CompatibilityReport(sdkInt=34, release=14, isSupported=true),
     * FeatureCompatibilityReport(hasWebView=true, ...)".
     */
    fun getCompatibilitySummary(context: Context): String =
        "${checkAndroidCompatibility()}, ${checkFeatureCompatibility(context)}"
}
