/*
 * Maps a numeric action id to one player-screen operation and runs it when the object is invoked
 * as a function. Most ids delegate to methods on the activity. A few ids change state here and
 * update the UI directly: the background-play flag with its button styling, subtitle text tracks,
 * and controller visibility. Any id outside 0–11 falls through to a play/pause toggle on the
 * service's player.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import androidx.media3.common.C
import com.app.chromux.AdvancedVideoPlayerActivity

/**
 * Dispatches on actionId. Ids 0 and 1 only open a SharedPreferences, and every other id runs an
 * action.
 */
class PlayerClickAction(val activity: AdvancedVideoPlayerActivity, val actionId: Int) : () -> Unit {
    override operator fun invoke() {
        when (actionId) {
            // Ids 0 and 1 supply preference stores instead of handling a click
            0 -> activity.getSharedPreferences("media_playback", Context.MODE_PRIVATE)
            1 -> activity.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            2 -> activity.toggleResizeMode()
            3 -> activity.takeScreenshot()
            4 -> {
                // The flag is flipped before it is read, so the styling and message below show the
                // new value; for example, false becomes true, so the stroke and text turn green
                // and "Background Play: ON" is shown.
                activity.allowBackgroundPlay = !activity.allowBackgroundPlay
                val isEnabled = activity.allowBackgroundPlay
                
                activity.customControls.bgPlayButton.apply {
                    strokeColor = ColorStateList.valueOf(if (isEnabled) Color.GREEN else Color.parseColor("#40FFFFFF"))
                    setTextColor(if (isEnabled) Color.GREEN else Color.WHITE)
                }
                
                activity.showSnackbar(if (isEnabled) "Background Play: ON" else "Background Play: OFF")
            }
            5 -> activity.finish()
            6 -> activity.toggleFullScreen()
            7 -> activity.playbackSpeedControl.showSpeedDialog()
            8 -> {
                val sub = activity.subtitleManager
                try {
                    if (sub.subtitlesEnabled) {
                        // With no player, only the flag is cleared. With a player, text tracks are
                        // disabled through rebuilt track-selection parameters, and the flag is
                        // cleared only when those parameters could be built.
                        sub.player?.let {
                            val params = it.trackSelectionParameters?.buildUpon()
                                ?.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                ?.build()
                            if (params != null) {
                                it.trackSelectionParameters = params
                                sub.subtitlesEnabled = false
                                sub.showMessage("Subtitle disabled")
                            }
                        } ?: run {
                            sub.subtitlesEnabled = false
                            sub.showMessage("Subtitle disabled")
                        }
                    } else sub.enableSubtitles()
                    // Shown only once the toggle went through; a failure says so instead
                    activity.showSnackbar("Subtitle toggled")
                } catch (e: Exception) { activity.showSnackbar("Subtitle toggle failed") }
            }
            9 -> activity.showQualitySelector()
            10 -> activity.toggleOrientationMode()
            11 -> {
                val playerView = activity.playerView
                // The check uses full visibility, so a controller that is only partly shown gets
                // shown rather than hidden.
                if (playerView.isControllerFullyVisible) playerView.hideController() else playerView.showController()
            }
            else -> togglePlayback()
        }
    }

    // Toggles play/pause on the service's player
    fun togglePlayback() {
        val p = activity.playerService?.player
        // With no service or no player, p is null and nothing happens; a playing player pauses and
        // any other player starts.
        if (p != null && p.isPlaying) p.pause() else p?.play()
    }
}
