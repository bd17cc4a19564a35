package unnamed

import androidx.media3.common.Player
import com.app.chromux.AdvancedVideoPlayerActivity

/**
 * Applies the speed chosen in the speed dialog to the player.
 */
class PlaybackSpeedListener(kind: Int, private val player: Player, activity: AdvancedVideoPlayerActivity) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        player.setPlaybackSpeed(speed)
    }
}
