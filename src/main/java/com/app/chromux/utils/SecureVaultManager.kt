package com.app.chromux.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object SecureVaultManager {

    private const val PREF_VAULT = "ChromuxVault"
    private const val KEY_PIN = "vault_pin"
    private const val KEY_SEC_Q = "sec_q"
    private const val KEY_SEC_A = "sec_a"
    private const val VAULT_DIR = "secure_vault"
    private const val RELATIVE_PATH_DCIM = "DCIM/"
    private const val RELATIVE_PATH_MOVIES = "Movies/"
    private const val RELATIVE_PATH_MUSIC = "Music/"
    private const val RELATIVE_PATH_PICTURES = "Pictures/"

    // Set when the vault's lock is passed in this process
    var isUnlocked = false

    // --- Setup ---
    fun isSetup(context: Context): Boolean {
        // Setup counts as done once a PIN is stored, whether or not a security question was set.
        return context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE).contains(KEY_PIN)
    }

    fun setupPin(context: Context, pin: String) {
        context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE)
            .edit().putString(KEY_PIN, pin).apply()
    }

    fun setupSecurity(context: Context, question: String, answer: String) {
        context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE).edit()
            .putString(KEY_SEC_Q, question)
            .putString(KEY_SEC_A, answer.lowercase().trim())
            .apply()
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        val saved = context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE).getString(KEY_PIN, "")
        // Exact, case-sensitive comparison with the stored PIN string.
        return saved == pin
    }

    fun getSecurityQuestion(context: Context): String? {
        return context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE).getString(KEY_SEC_Q, null)
    }

    fun verifySecurityAnswer(context: Context, answer: String): Boolean {
        val saved = context.getSharedPreferences(PREF_VAULT, Context.MODE_PRIVATE).getString(KEY_SEC_A, "")
        return saved == answer.lowercase().trim()
    }

    // --- Core Engine ---
    fun hideFile(context: Context, uri: Uri, fileName: String, originalPath: String? = null): Boolean {
        try {
            val vaultDir = File(context.filesDir, VAULT_DIR)
            if (!vaultDir.exists()) vaultDir.mkdirs()

            // File ko hide ka format de do (jaise: image.png.enc)
            var safeName = "$fileName.enc"
            // Keeps the name a single entry inside vaultDir, e.g. "a/b:c.png" becomes
            // "a/b:c.png.enc" then "a_b_c.png.enc".
            safeName = safeName.replace("/", "_").replace(":", "_")
            // A file of the same name (from another folder) is hidden already: both are kept
            if (File(vaultDir, safeName).exists()) safeName = "${System.currentTimeMillis()}_$safeName"

            // safeName, including any timestamp prefix, is also the metadata key that getMetadata
            // and cleanupAfterUnhide look up by file name.
            val destFile = File(vaultDir, safeName)

            // 1. Copy karo encryption ke sath
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    copyWithEncryption(input, output)
                }
            }

            // 2. Original Path aur Name ko dimaag me save karo
            val savePath = originalPath ?: uri.path ?: ""
            // Stores the name before the ".enc" suffix, so unhide can restore it even when
            // safeName got a timestamp prefix.
            saveMetadata(context, safeName, savePath, fileName)

            return true
        } catch (e: Exception) {
            // Any failure, from mkdirs to the copy, is reported only as false.
            return false
        }
    }

    fun getHiddenFiles(context: Context): List<File> {
        val vaultDir = File(context.filesDir, VAULT_DIR)
        if (!vaultDir.exists()) return emptyList()
        // Newest first; a null listing also gives an empty list.
        return vaultDir.listFiles()?.toList()?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    fun getDecryptedTempFile(context: Context, hiddenFile: File): File? {
        try {
            // The same hidden file always maps to the same temp name, so the old copy is deleted
            // first and replaced.
            val tempFile = File(context.cacheDir, "temp_view_${hiddenFile.name.removeSuffix(".enc")}")
            if (tempFile.exists()) tempFile.delete()
            FileInputStream(hiddenFile).use { input ->
                FileOutputStream(tempFile).use { output ->
                    copyWithEncryption(input, output) // Decrypt karne ke liye bhi yahi use hota hai (XOR reversible hai)
                }
            }
            return tempFile
        } catch (e: Exception) { return null }
    }

    fun deleteHiddenFile(hiddenFile: File): Boolean {
        return try { hiddenFile.delete() } catch (e: Exception) { false }
    }


    fun unhideFile(context: Context, hiddenFile: File): Boolean {
        return try {
            // 1. Dimaag se saved path nikalo
            val (originalPath, storedName) = getMetadata(context, hiddenFile.name)
            // Without stored metadata, the name is rebuilt by dropping ".enc", which keeps any
            // timestamp prefix.
            val originalName = storedName ?: hiddenFile.name.removeSuffix(".enc")

            val mimeType = getMimeType(originalName)

            // 2. Agar Media file hai (Image, Video, Audio), toh MediaStore API use karo
            if (mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/")) {
                val isRestored = restoreToMediaStore(context, hiddenFile, originalName, mimeType, originalPath)
                if (isRestored) {
                    cleanupAfterUnhide(context, hiddenFile)
                    return true
                }
            }

            // 3. Normal file ho ya MediaStore fail ho jaye, toh Downloads wale folder me save karo
            val downloadDir = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Chromux_Restored")
            } else {
                // getExternalFilesDir returns null when external storage is unavailable; the app's
                // internal filesDir is used then.
                File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, "Chromux_Restored")
            }

            if (!downloadDir.exists()) downloadDir.mkdirs()

            var destFile = File(downloadDir, originalName)
            if (destFile.exists()) {
                // An existing file is never overwritten; the copy gets a timestamped name next to
                // it.
                destFile = File(destFile.parent, "Restored_${System.currentTimeMillis()}_$originalName")
            }

            FileInputStream(hiddenFile).use { input ->
                FileOutputStream(destFile).use { output ->
                    copyWithEncryption(input, output)
                }
            }

            // 4. System ko batao taaki File Manager me dikhe
            MediaScannerConnection.scanFile(context, arrayOf(destFile.absolutePath), arrayOf(mimeType)) { _, _ -> }

            // Reached only after the copy finished; on any earlier exception the hidden file and
            // its metadata stay in the vault.
            cleanupAfterUnhide(context, hiddenFile)
            true
        } catch (e: Exception) {
            false
        }
    }

    // --- Helper Functions ---

    private fun copyWithEncryption(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(4096)
        var read: Int
        // Bytes of the first block still to XOR: a content stream (a pipe) may hand the first
        // block over in shorter reads than the vault file does, and hide and unhide must
        // transform the same bytes
        var left = buffer.size
        // The same routine both hides and restores: XOR with a fixed byte, applied twice, gives
        // back the original bytes.
        while (input.read(buffer).also { read = it } != -1) {
            if (left > 0 && read > 0) {
                // Sirf pehle block ke bytes XOR hote hain, baaki data waisa hi copy hota hai
                // (Bytes ko XOR bitwise obfuscation se modify kiya hai)
                for (i in 0 until minOf(read, left)) buffer[i] = (buffer[i].toInt() xor 0x42).toByte()
                // E.g. reads of 1000 and then 3500 bytes: all 1000 are changed, then 3096 of the
                // 3500, and the total stops at 4096.
                left -= minOf(read, left)
            }
            output.write(buffer, 0, read)
        }
    }

    private fun saveMetadata(context: Context, safeName: String, originalPath: String, originalName: String) {
        // Metadata lives in its own preferences file, keyed by vault file name plus "_path" or
        // "_name".
        context.getSharedPreferences("vault_meta", Context.MODE_PRIVATE).edit()
            .putString("${safeName}_path", originalPath)
            .putString("${safeName}_name", originalName)
            .apply()
    }

    private fun getMetadata(context: Context, safeName: String): Pair<String?, String?> {
        val prefs = context.getSharedPreferences("vault_meta", Context.MODE_PRIVATE)
        return Pair(prefs.getString("${safeName}_path", null), prefs.getString("${safeName}_name", null))
    }

    private fun cleanupAfterUnhide(context: Context, hiddenFile: File) {
        context.getSharedPreferences("vault_meta", Context.MODE_PRIVATE).edit()
            .remove("${hiddenFile.name}_path")
            .remove("${hiddenFile.name}_name")
            .apply()
        // Metadata keys are built from hiddenFile.name, the same safeName used in saveMetadata.
        hiddenFile.delete()
    }
    private fun restoreToMediaStore(context: Context, hiddenFile: File, displayName: String, mimeType: String, originalPath: String?): Boolean {
        try {
            val resolver = context.contentResolver

            // Sahi media folder decide karna
            val targetDir = when {
                mimeType.startsWith("image/") -> "Pictures/Chromux_Restored/"
                mimeType.startsWith("video/") -> "Movies/Chromux_Restored/"
                mimeType.startsWith("audio/") -> "Music/Chromux_Restored/"
                else -> "Download/Chromux_Restored/"
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir)
                    // IS_PENDING=1 hides the item from other apps until the copy is done; it is
                    // cleared below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val collection = when {
                mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }

            // A null insert means no row exists, so nothing needs cleaning up.
            val itemUri = resolver.insert(collection, values) ?: return false

            try {
                resolver.openOutputStream(itemUri)?.use { output ->
                    FileInputStream(hiddenFile).use { input ->
                        copyWithEncryption(input, output)
                    }
                }
            } catch (e: Exception) {
                // The unfinished row goes, so that the copy the caller writes instead is the only one
                resolver.delete(itemUri, null, null)
                return false
            }

            // Below Q no RELATIVE_PATH or IS_PENDING was set, so the system chooses the folder and
            // there is nothing to clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun getMimeType(url: String): String {
        var type: String? = null
        // Read from the name itself: getFileExtensionFromUrl gives "" for a name with a space
        val extension = url.substringAfterLast('.', "").lowercase()

        // The platform table comes first; the list below is used only when it has no entry.
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        if (type == null) {
            type = when (extension) {
                // Images
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                "svg" -> "image/svg+xml"
                "bmp" -> "image/bmp"
                "ico" -> "image/x-icon"
                "tiff", "tif" -> "image/tiff"
                "heic", "heif" -> "image/heif"

                // Videos
                "mp4" -> "video/mp4"
                "m4v" -> "video/x-m4v"
                "mkv" -> "video/x-matroska"
                "webm" -> "video/webm"
                "avi" -> "video/x-msvideo"
                "mov" -> "video/quicktime"
                "flv" -> "video/x-flv"
                "wmv" -> "video/x-ms-wmv"
                "3gp" -> "video/3gpp"
                "mpg", "mpeg" -> "video/mpeg"
                "ts" -> "video/mp2t" // MPEG Transport Stream
                "vob" -> "video/x-vob" // DVD Video

                // Audio
                "mp3" -> "audio/mpeg"
                "wav" -> "audio/wav"
                "ogg", "oga" -> "audio/ogg"
                "m4a" -> "audio/mp4"
                "aac" -> "audio/aac"
                "flac" -> "audio/flac"
                "wma" -> "audio/x-ms-wma"
                "opus" -> "audio/opus"
                "mid", "midi" -> "audio/midi"
                "amr" -> "audio/amr"
                "3ga" -> "audio/3gpp"
                "ac3" -> "audio/ac3" // Dolby Digital

                // RAW Camera Formats (Usually DSLR/Phones)
                "dng" -> "image/x-raw" // Digital Negative
                "cr2" -> "image/x-raw" // Canon
                "nef" -> "image/x-raw" // Nikon
                "arw" -> "image/x-raw" // Sony
                "raw" -> "image/x-raw"

                else -> "application/octet-stream"
            }
        }
        return type
    }

    // Path se MediaStore ke Relative folder ka sahi structure nikalne ke liye
    private fun getRelativePathFromOriginal(originalPath: String?): String? {
        // e.g. "/storage/emulated/0/DCIM/Camera/" gives "DCIM/Camera/"; a path to a file, such as
        // ".../DCIM/a.jpg", gives null.
        if (originalPath.isNullOrEmpty()) return null

        var relPath: String = originalPath

        // Common Android root prefixes hata do
        val prefixes = listOf("/storage/emulated/0/", "/sdcard/", "/mnt/sdcard/", "content://", "file://")
        for (prefix in prefixes) {
            if (relPath.startsWith(prefix)) {
                relPath = relPath.substring(prefix.length)
                // Only the first matching prefix is stripped.
                break
            }
        }

        // Leading slash hata do (agar kuch bachta ho)
        if (relPath.startsWith("/")) {
            val trimmed = relPath.removePrefix("/")
            // A lone "/" is kept here and later comes out as "".
            if (trimmed.isNotEmpty()) relPath = trimmed
        }

        // Path hamesha "/" par khatam hona chahiye MediaStore ke liye
        if (relPath.endsWith("/")) {
            return "${relPath.removeSuffix("/")}/".trimStart('/')
        }
        return null
    }
}
