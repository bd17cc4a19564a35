package unnamed

import android.graphics.Bitmap
import android.net.Uri

import com.app.chromux.VideoPlayerService
import com.bumptech.glide.Glide

class ThumbnailLoader(val service: VideoPlayerService, val uri: Uri) {
    // Blocks until the bitmap is decoded; any failure yields null.
    fun load(): Bitmap? {
        return try {
            // Runs on the calling thread and waits for decoding, so it must not be called from the
            // main thread.
            Glide.with(service.applicationContext).asBitmap().load(uri).submit().get()
        } catch (e: Exception) {
            null
        }
    }
}
