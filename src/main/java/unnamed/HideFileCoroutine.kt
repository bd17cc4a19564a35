/*
 * Hides a gallery item in two stages: SecureVaultManager.hideFile copies it under a name built
 * from the title, and then the original is removed. Feedback and deletion run on the Main
 * dispatcher. The delete route depends on the API level and on all-files access. It either deletes
 * in place and reloads the media list, or hands off to a system consent dialog through
 * deleteResultLauncher.
 */
package unnamed

import android.app.RecoverableSecurityException
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import androidx.core.net.toUri
import com.app.chromux.MediaFragment
import com.app.chromux.utils.SecureVaultManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the item into the secure vault, then removes the original from the
 * gallery and reports the outcome on the Main dispatcher.
 */
private suspend fun hideFileCoroutine(vaultItem: MediaItem, fragment: MediaFragment) {
    val sourceUri = try { vaultItem.url.toUri() } catch (e: Exception) { return }
    val originalName = vaultItem.title

    try {
        // Get extension from title
        val extension = if (originalName.contains(".")) {
            originalName.substringAfterLast(".")
        } else {
            // A title without a dot gets a default extension by type: "photo" gives jpg and any
            // other type gives mp4, so a video titled "clip" is stored as "clip.mp4".
            if (vaultItem.type == "photo") "jpg" else "mp4"
        }

        // When the extension came from the title, the title already ends with it, so "beach.png"
        // passes through unchanged and only the default case appends.
        val fileNameWithExtension = if (!originalName.endsWith(".$extension")) {
            "$originalName.$extension"
        } else {
            originalName
        }

        // If getPathFromUri gives null, the raw URL string becomes the path, both for the vault
        // record and for the direct file delete below.
        val originalPath = fragment.getPathFromUri(fragment.requireContext(), sourceUri) ?: vaultItem.url
        val success = SecureVaultManager.hideFile(fragment.requireContext(), sourceUri, fileNameWithExtension, originalPath)

        withContext(Dispatchers.Main) {
            if (success) {
                fragment.showSnackbar("Copied to Vault")

                // Delete original
                try {
                    // With all-files access on Android 11+, the file is deleted directly. If it is
                    // missing or the delete fails, a ContentResolver delete on the URI is tried
                    // silently instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                        val file = File(originalPath)
                        if (file.exists() && file.delete()) {
                            fragment.showSnackbar("Ex-communicated from Gallery (Hidden)")
                            fragment.loadMedia()
                        } else {
                            val rows = fragment.requireContext().contentResolver.delete(sourceUri, null, null)
                            if (rows > 0) fragment.loadMedia()
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Android 11+ requires MediaStore.createDeleteRequest
                        val intentSender = MediaStore.createDeleteRequest(fragment.requireContext().contentResolver, listOf(sourceUri)).intentSender
                        fragment.deleteResultLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            val rows = fragment.requireContext().contentResolver.delete(sourceUri, null, null)
                            if (rows > 0) {
                                fragment.showSnackbar("Original file deleted")
                                fragment.loadMedia()
                            }
                        } catch (e: RecoverableSecurityException) {
                            // On Android 10, deleting media the app does not own throws this
                            // exception, and its action intent asks the user for consent.
                            val intentSender = e.userAction.actionIntent.intentSender
                            fragment.deleteResultLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                        }
                    } else {
                        val rows = fragment.requireContext().contentResolver.delete(sourceUri, null, null)
                        if (rows > 0) {
                            fragment.showSnackbar("Original file deleted")
                            fragment.loadMedia()
                        } else {
                            fragment.showSnackbar("Could not delete original")
                        }
                    }
                } catch (e: Exception) {
                    // This inner catch keeps a delete error away from the outer catch, which would
                    // report the hide as failed even though the copy succeeded.
                    fragment.showSnackbar("Delete failed: ${e.message}")
                }

            } else {
                fragment.showSnackbar("Failed to hide file")
            }
        }

    } catch (e: Exception) {
        // Resolving the path or copying failed: the user is told
        withContext(Dispatchers.Main) { fragment.showSnackbar("Failed to hide file") }
    }
}
