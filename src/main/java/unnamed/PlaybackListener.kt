/*
 * Relays player events into the activity's UI and state. Playing-state changes swap the play/pause
 * icons, and for music also start or stop progress updates and the pulse animation. Item
 * transitions copy the new item's URI, title and artist into the activity.
 */
package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

import com.app.chromux.AdvancedVideoPlayerActivity
import com.app.chromux.R

class PlaybackListener(private val activity: AdvancedVideoPlayerActivity) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (activity.mediaType == "music") {
            if (isPlaying) {
                activity.musicBtnPlayPause.setImageResource(R.drawable.ic_pause)
                // Posted on play and removed on pause, so progress updates only run while playback
                // is active.
                activity.handler.post(activity.updateMusicProgressAction)
                activity.startPulseAnimation()
            } else {
                activity.musicBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                activity.handler.removeCallbacks(activity.updateMusicProgressAction)
                activity.stopPulseAnimation()
            }
        }
        
        // Update custom controls
        activity.customControls.updatePlayIcon(isPlaying)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        mediaItem?.localConfiguration?.uri?.toString()?.let {
            activity.videoUrl = it
        }
        // If the item has no title, the previous title and album art stay in place.
        mediaItem?.mediaMetadata?.title?.toString()?.let { title ->
            activity.videoTitle = title
            activity.tvMusicTitle.text = activity.videoTitle
            activity.customControls.setTitle(activity.videoTitle)
            if (activity.mediaType == "music") {
                activity.loadAlbumArt(mediaItem)
            }
        }
        mediaItem?.mediaMetadata?.artist?.toString()?.let {
            activity.tvMusicArtist.text = it
        }
        if (activity.mediaType == "music") {
            activity.checkFavoriteStatus()
        }
    }
}
