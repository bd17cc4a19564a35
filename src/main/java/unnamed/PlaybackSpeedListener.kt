package unnamed

import androidx.media3.common.Player

/**
 * Applies the speed chosen in the speed dialog to the player.
 */
class PlaybackSpeedListener(private val player: Player) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        // Media3 rejects speeds of zero or less.
        player.setPlaybackSpeed(speed)
    }
}
