/*
 * Rebuilds and reposts the player's media notification for a given play state, attaching artwork
 * only when it applies.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import com.app.chromux.VideoPlayerService

class NotificationUpdateJob(private val service: VideoPlayerService, private val isPlaying: Boolean) {
    suspend fun run() {
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Artwork is loaded only for music outside web mode; a missing player, media item or URI
        // leaves it null.
        val artwork = if (!service.isWebMode && service.currentMediaType == "music") {
            service.player?.currentMediaItem?.localConfiguration?.uri?.let { service.loadArtwork(it) }
        } else null
        // Failures while posting the notification are ignored
        try { notificationManager.notify(VideoPlayerService.NOTIFICATION_ID, service.createNotification(isPlaying, artwork)) } catch (_: Exception) {}
    }
}
