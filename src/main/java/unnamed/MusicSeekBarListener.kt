package unnamed

import android.widget.SeekBar
import androidx.media3.common.Player
import com.app.chromux.AdvancedVideoPlayerActivity

/**
 * Seeks the player when the user drags the music seek bar; the bar's progress is in ms.
 */
class MusicSeekBarListener(private val player: Player, private val activity: AdvancedVideoPlayerActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by the update loop is not a seek.
        if (!fromUser) return
        // Progress is an Int in ms, so positions beyond Int.MAX_VALUE ms cannot be reached from
        // the bar.
        player.seekTo(progress.toLong())
        // The label follows the drag at once, without waiting for the next update.
        activity.musicCurrentTime.text = activity.formatTime(progress.toLong())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
