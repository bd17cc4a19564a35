package unnamed

import android.graphics.Bitmap

import com.app.chromux.WebFragment

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the bitmap as a JPEG to the cache and sets it as the current tab preview; the bitmap is
 * always recycled afterwards, so callers must not reuse it.
 */
suspend fun savePreview(fragment: WebFragment, tabId: String, preview: Bitmap) {
    try {
        val cacheDir = fragment.requireContext().cacheDir
        val previewDir = File(cacheDir, "tab_previews")
        if (!previewDir.exists()) previewDir.mkdirs()

        // One file per tab id, so a new preview replaces the old one.
        val previewFile = File(previewDir, "preview_$tabId.jpg")
        val fos = FileOutputStream(previewFile)
        // Quality 80 of 100 trades size for detail.
        preview.compress(Bitmap.CompressFormat.JPEG, 80, fos)
        fos.flush()
        fos.close()

        // Set only after the file is fully written and closed.
        fragment.currentFavicon = previewFile.absolutePath   //Set the preview of the current tab

        // The tab update runs on the main thread.
        withContext(Dispatchers.Main) {
            UpdateTabTask(fragment).run()
        }
    } catch (e: Exception) {
        // Failures while saving the preview are ignored
    } finally {
        //Liberate the Blitmap memory as soon as finishing, even if there was any error
        preview.recycle()
    }
}
