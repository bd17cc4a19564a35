package unnamed

import android.app.Activity
import androidx.media3.common.C
import androidx.media3.common.Player
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

/**
 * Subtitle state of the player: the text track switch and the languages of its subtitle tracks.
 */
class LanguagePicker(private val activity: Activity) {
    /**
     * Null until a player is set. Until then languages is empty and enableSubtitles only sets the
     * flag.
     */
    var player: Player? = null
    var subtitlesEnabled = false

    // Pairs of language code and display name, one for each language among the subtitle tracks.
    val languages: List<Pair<String, String>>
        get() = player?.currentTracks?.groups.orEmpty()
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .mapNotNull { it.getTrackFormat(0).language }
            .distinct()
            .map { it to Locale(it).displayLanguage }

    fun enableSubtitles() {
        // Only the text track type is re-enabled; the other selection parameters are kept.
        player?.let {
            // buildUpon starts from the current parameters, and the result takes effect only when
            // it is assigned back.
            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build()
        }
        // The flag and the message are set even when there is no player.
        subtitlesEnabled = true
        showMessage("Subtitle enabled")
    }

    fun showMessage(message: String) {
        // The snackbar attaches to the activity's content root.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }
}
