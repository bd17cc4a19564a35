/*
 * Wraps the controller overlay of a media3 PlayerView: it looks up the overlay's buttons and title
 * view, then forwards each click to a nullable callback that the host assigns. bindViews must run
 * before setClickListeners, setTitle or updatePlayIcon, because those read lateinit views that
 * only bindViews assigns. Callbacks are read at click time, so they may be set or replaced before
 * or after the listeners are attached, and a null callback makes the click do nothing.
 * animatePress is a standalone helper that gives any view a short shrink-and-restore animation.
 */
package unnamed

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

import com.app.chromux.R
import com.google.android.material.button.MaterialButton

/**
 * Binds the buttons of the player overlay and dispatches their clicks
 * to the callback properties below.
 */
class PlayerControls(
    val activity: AppCompatActivity,
    val playerView: PlayerView
) {
    /**
     * These views are assigned only in bindViews; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playButton: MaterialButton
    lateinit var prevButton: MaterialButton
    lateinit var nextButton: MaterialButton
    lateinit var fullScreenButton: MaterialButton
    lateinit var speedButton: MaterialButton
    lateinit var subtitleButton: MaterialButton
    lateinit var qualityButton: MaterialButton
    lateinit var rotationButton: MaterialButton
    lateinit var resizeButton: MaterialButton
    lateinit var screenshotButton: MaterialButton
    lateinit var bgPlayButton: MaterialButton
    lateinit var backButton: ImageButton
    lateinit var titleOverlay: TextView

    // Click callbacks invoked by the button listeners.
    var onPlayPauseClick: (() -> Unit)? = null
    var onPreviousClick: (() -> Unit)? = null
    var onNextClick: (() -> Unit)? = null
    var onFullScreenClick: (() -> Unit)? = null
    var onSpeedClick: (() -> Unit)? = null
    var onSubtitleClick: (() -> Unit)? = null
    var onQualityClick: (() -> Unit)? = null
    var onRotationClick: (() -> Unit)? = null
    var onResizeClick: (() -> Unit)? = null
    var onScreenshotClick: (() -> Unit)? = null
    var onBgPlayClick: (() -> Unit)? = null
    var onBackClick: (() -> Unit)? = null
    var onPlayPauseLongClick: (() -> Unit)? = null

    var onSeek: ((Long) -> Unit)? = null

    fun bindViews() {
        // findViewById returns null when the layout lacks the id, so a fresh button that is never
        // attached to the screen stands in, and that control simply never receives clicks.
        playButton = playerView.findViewById(R.id.btn_play_pause) ?: MaterialButton(activity)
        prevButton = playerView.findViewById(R.id.btn_prev) ?: MaterialButton(activity)
        nextButton = playerView.findViewById(R.id.btn_next) ?: MaterialButton(activity)
        fullScreenButton = playerView.findViewById(R.id.btn_fullscreen) ?: MaterialButton(activity)
        speedButton = playerView.findViewById(R.id.btn_speed) ?: MaterialButton(activity)
        subtitleButton = playerView.findViewById(R.id.btn_subtitle) ?: MaterialButton(activity)
        qualityButton = playerView.findViewById(R.id.btn_quality) ?: MaterialButton(activity)
        rotationButton = playerView.findViewById(R.id.btn_rotation) ?: MaterialButton(activity)
        resizeButton = playerView.findViewById(R.id.btn_resize) ?: MaterialButton(activity)
        screenshotButton = playerView.findViewById(R.id.btn_screenshot) ?: MaterialButton(activity)
        bgPlayButton = playerView.findViewById(R.id.btn_bg_play) ?: MaterialButton(activity)

        playerView.findViewById<ProgressBar>(R.id.buffering_indicator) ?: ProgressBar(activity)
        backButton = playerView.findViewById(R.id.btn_video_back) ?: ImageButton(activity)
        titleOverlay = playerView.findViewById(R.id.tv_video_title_overlay) ?: TextView(activity)
        playerView.findViewById<View>(R.id.custom_controls_container) ?: View(activity)
    }

    fun setClickListeners() {
        playButton.setOnClickListener { onPlayPauseClick?.invoke() }
        // Returning true consumes the long press, so the plain click callback does not also fire
        // when the finger lifts.
        playButton.setOnLongClickListener { onPlayPauseLongClick?.invoke(); true }
        prevButton.setOnClickListener { onPreviousClick?.invoke() }
        nextButton.setOnClickListener { onNextClick?.invoke() }
        fullScreenButton.setOnClickListener { onFullScreenClick?.invoke() }
        speedButton.setOnClickListener { onSpeedClick?.invoke() }
        subtitleButton.setOnClickListener { onSubtitleClick?.invoke() }
        qualityButton.setOnClickListener { onQualityClick?.invoke() }
        rotationButton.setOnClickListener { onRotationClick?.invoke() }
        resizeButton.setOnClickListener { onResizeClick?.invoke() }
        screenshotButton.setOnClickListener { onScreenshotClick?.invoke() }
        bgPlayButton.setOnClickListener { onBgPlayClick?.invoke() }
        backButton.setOnClickListener { onBackClick?.invoke() }
    }

    fun setTitle(title: String) {
        titleOverlay.text = title
    }

    fun updatePlayIcon(isPlaying: Boolean) {
        // Clearing the text leaves only the icon visible, which swaps between pause and play.
        playButton.text = ""
        playButton.setIconResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow)
    }

    companion object {
        /**
         * Lets Java callers use PlayerControls.animatePress without going through Companion.
         */
        @JvmStatic
        fun animatePress(view: View) {
            // The view shrinks to 90% over 100 ms, and the end action scales it back to full size
            // over another 100 ms, for 200 ms in total.
            view.animate()
                .scaleX(0.9f).scaleY(0.9f).setDuration(100)
                .withEndAction {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                }.start()
        }
    }
}
