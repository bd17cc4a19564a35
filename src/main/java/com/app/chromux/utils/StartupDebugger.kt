package com.app.chromux.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Debug logger that appends lines to chromux_debug_log.txt in the public Downloads folder.
 */
object StartupDebugger {

    private const val TAG = "StartupDebugger"
    private const val LOG_FILE_NAME = "chromux_debug_log.txt"

    /**
     * Write a single timestamped log line to the debug log file (append mode).
     */
    fun log(context: Context, message: String) {
        try {
            // Locale.US keeps the digits ASCII whatever the device language is.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(Date())
            val logLine = "$timestamp [${context.packageName}] $message"

            // Write to the public Downloads folder
            writeToFile(logLine)
        } catch (e: Exception) {
            // Silently fail
        }
    }

    /**
     * Every failure is swallowed, so logging never throws to the caller.
     */
    private fun writeToFile(line: String) {
        try {
            // Use public Downloads folder
            val downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val logFile = File(downloadsDir, LOG_FILE_NAME)

            // Append mode: lines build up across calls and app runs, and each call opens and
            // closes the file.
            FileWriter(logFile, true).use { writer ->
                writer.append(line).append('\n')
            }
        } catch (e: Exception) {
            // Silently fail
        }
    }
}
