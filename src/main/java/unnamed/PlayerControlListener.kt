/*
 * Runs one of several actions chosen by index, casting target and owner to the types that action
 * needs. Indexes 0 to 2 drive a media3 Player and report back through the player activity's play
 * icon or a snackbar. Any other index treats the pair as a context and a preferences store. A
 * mismatched pairing throws ClassCastException at the cast.
 */
package unnamed

import android.content.Context
import androidx.media3.common.Player

import com.app.chromux.AdvancedVideoPlayerActivity

import java.io.File

/**
 * Player control actions (play/pause, next, previous) for AdvancedVideoPlayerActivity,
 * and the lookup of a preferences DataStore file.
 */
class PlayerControlListener(
    private val index: Int,
    private val target: Any,
    private val owner: Any
) : () -> Unit {
    // --- Dispatcher for Lambda Types ---
    override fun invoke() {
        when (index) {
            0 -> {
                val player = target as Player
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
                val activity = owner as AdvancedVideoPlayerActivity
                // isPlaying is read after play or pause, so the icon shows the new state.
                activity.customControls.updatePlayIcon(player.isPlaying)
            }
            1 -> {
                val player = target as Player
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                    (owner as AdvancedVideoPlayerActivity).showSnackbar("Next Track")
                } else {
                    (owner as AdvancedVideoPlayerActivity).showSnackbar("End of Playlist")
                }
            }
            2 -> {
                val player = target as Player
                if (player.hasPreviousMediaItem()) {
                    player.seekToPreviousMediaItem()
                    (owner as AdvancedVideoPlayerActivity).showSnackbar("Previous Track")
                } else {
                    // With no previous item, seeking to 0 restarts the current item instead.
                    player.seekTo(0)
                    (owner as AdvancedVideoPlayerActivity).showSnackbar("Restarting Track")
                }
            }
            else -> {
                // Any index other than 0 to 2 lands here. For example, a store named "settings"
                // gives filesDir/datastore/settings.preferences_pb.
                val context = target as Context
                val settingsStore = owner as PreferencesStore
                File(
                    context.applicationContext.filesDir,
                    "datastore/" + settingsStore.name + ".preferences_pb"
                )
            }
        }
    }
}

// A named preferences store; its name gives the file under datastore/.
class PreferencesStore(val name: String)
