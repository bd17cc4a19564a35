/*
 * Keeps the service's title, media type and notification in step with player callbacks. Each
 * callback writes the service fields first and then calls updateNotification, so the notification
 * reads the new values.
 */
package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

import com.app.chromux.VideoPlayerService

class ServicePlayerListener(private val service: VideoPlayerService) : Player.Listener {

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A missing title or media_type extra keeps the previous value.
        mediaItem?.mediaMetadata?.title?.let {
            service.currentTitle = it.toString()
        }
        mediaItem?.mediaMetadata?.extras?.getString("media_type")?.let {
            service.currentMediaType = it
        }
        // Update notification
        val playing = service.player?.isPlaying == true
        service.updateNotification(playing)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A null player yields null, not false, so no update happens then.
        if (playbackState == Player.STATE_ENDED && service.player?.hasNextMediaItem() == false) {
            service.updateNotification(false)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        service.updateNotification(isPlaying)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Metadata without a title changes nothing, and the notification is not refreshed.
        mediaMetadata.title?.let {
            service.currentTitle = it.toString()
            val playing = service.player?.isPlaying == true
            service.updateNotification(playing)
        }
    }
}
