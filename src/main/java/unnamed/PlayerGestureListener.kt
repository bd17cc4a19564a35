/*
 * Turns touches on a player view into seek, brightness and volume controls, showing a short
 * feedback card for each. Every touch starts at onDown, which snapshots the music volume and
 * window brightness and clears the gesture mode. Scroll events then lock onto one mode once the
 * finger passes 50 pixels, and measure each change from the touch start against those snapshots.
 * Double taps on the left or right third ask for a backward or forward seek. Center double taps
 * and confirmed single taps go to their callbacks. Events reach these callbacks through
 * gestureDetector, which is built with this listener.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.app.chromux.R
import kotlin.math.abs

class PlayerGestureListener(
    private val activity: Activity
) : GestureDetector.SimpleOnGestureListener() {

    private val audioManager =
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val window = activity.window

    /**
     * Player view size in pixels. Both start at 0 and are divided into tap and drag positions, so
     * they need real values before gestures arrive.
     */
    var viewWidth = 0
    var viewHeight = 0

    /**
     * Snapshots from onDown; scroll changes are added to these rather than to the live values, so
     * every step of a drag is measured from the touch start.
     */
    private var initialVolume = 0
    private var initialBrightness = 0f

    private var gestureMode = GestureMode.NONE

    var overlayCard: CardView? = null
    var overlayIcon: ImageView? = null
    var overlayText: TextView? = null

    /**
     * Receives a signed step of +500 or -500 ms on each scroll event in seek mode.
     */
    var onSeek: ((Long) -> Unit)? = null
    /**
     * Receives true for a forward seek and false for a backward one.
     */
    var onDoubleTapSeek: ((Boolean) -> Unit)? = null
    var onSingleTap: (() -> Unit)? = null
    var onDoubleTapCenter: (() -> Unit)? = null

    internal val gestureDetector =
        GestureDetector(activity, this)

    /**
     * A single shared runnable, so the removeCallbacks in showOverlay can cancel a pending hide
     * before a new one is posted.
     */
    internal val hideOverlayTask =
        HideOverlayRunnable(this)


    private fun showOverlay(
        iconRes: Int,
        text: String
    ) {
        overlayCard?.visibility = View.VISIBLE

        // Cancels any hide still pending from an earlier double tap, so the card stays up for the
        // new feedback.
        overlayCard?.removeCallbacks(hideOverlayTask)

        // -1 means no icon; the seek drag uses it to show text alone.
        if (iconRes != -1) {
            overlayIcon?.setImageResource(iconRes)
            overlayIcon?.visibility = View.VISIBLE
        } else {
            overlayIcon?.visibility = View.GONE
        }

        overlayText?.text = text
    }

    override fun onDown(e: MotionEvent): Boolean {

        initialVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        initialBrightness =
            window.attributes.screenBrightness

        // A negative screenBrightness means the window follows the system setting, so 0.5 is taken
        // as the starting point.
        if (initialBrightness < 0)
            initialBrightness = 0.5f

        gestureMode = GestureMode.NONE

        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        onSingleTap?.invoke()
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {

        val x = e.x
        val width = viewWidth

        when {

            // With viewWidth 900, x below 300 seeks back, x above 600 seeks forward, and 300 to
            // 600 goes to the center callback. Both bounds use integer division.
            x < width / 3 -> {
                onDoubleTapSeek?.invoke(false)
                showOverlay(
                    R.drawable.ic_arrow_back,
                    "-10s"
                )
            }

            x > width * 2 / 3 -> {
                onDoubleTapSeek?.invoke(true)
                showOverlay(
                    R.drawable.ic_arrow_back,
                    "+10s"
                )
            }

            else -> onDoubleTapCenter?.invoke()
        }

        // The hide is posted after every double tap, including a center tap that changed no
        // overlay content.
        overlayCard?.postDelayed(
            hideOverlayTask,
            800
        )

        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {

        // Without the starting event no displacement can be measured, so the scroll is declined.
        if (e1 == null) return false

        // These are distances from the touch start, not per-event deltas; dy is positive when the
        // finger moves up.
        val dx = e2.x - e1.x
        val dy = e1.y - e2.y

        // The mode is chosen once per touch: the larger axis must exceed 50 px. For example, dx 60
        // and dy 20 picks SEEK; until a mode is chosen, nothing changes.
        if (gestureMode == GestureMode.NONE) {

            if (abs(dx) > abs(dy)) {

                if (abs(dx) > 50)
                    gestureMode = GestureMode.SEEK

            } else {

                if (abs(dy) > 50)
                    gestureMode =
                        if (e1.x < viewWidth / 2)
                            GestureMode.BRIGHTNESS
                        else GestureMode.VOLUME
            }
        }

        when (gestureMode) {

            GestureMode.SEEK -> {

                // Only the sign of dx counts. Each scroll event asks for a fixed 500 ms step, so a
                // longer drag seeks further only by producing more events.
                val seekMs =
                    if (dx > 0) 500L else -500L

                onSeek?.invoke(seekMs)

                showOverlay(
                    -1,
                    "Seeking ${if (dx > 0) ">>" else "<<"}"
                )
            }

            GestureMode.BRIGHTNESS -> {

                // A drag over the full view height changes brightness by 2. On a 1000 px view,
                // moving up 250 px from 0.5 gives 1.0; the result is clamped to 0.01..1.
                val delta =
                    2f * (dy / viewHeight)

                val brightness =
                    (initialBrightness + delta)
                        .coerceIn(0.01f, 1f)

                // The attributes are read, changed and assigned back, since the window applies a
                // brightness change only when its attributes are set.
                val lp = window.attributes
                lp.screenBrightness = brightness
                window.attributes = lp

                showOverlay(
                    android.R.drawable.ic_menu_view,
                    "${(brightness * 100).toInt()}%"
                )
            }

            GestureMode.VOLUME -> {

                val max =
                    audioManager.getStreamMaxVolume(
                        AudioManager.STREAM_MUSIC
                    )

                // A third of the view height spans the whole range. With max 15 on a 1000 px view,
                // a 200 px upward drag adds 9, so a start of 5 gives 14. toInt truncates toward
                // zero before the clamp.
                val delta =
                    (dy / viewHeight) * max * 3

                val newVolume =
                    (initialVolume + delta)
                        .toInt()
                        .coerceIn(0, max)

                // Flags 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    newVolume,
                    0
                )

                showOverlay(
                    R.drawable.ic_music_note,
                    "${
                        (newVolume.toFloat() / max * 100)
                            .toInt()
                    }%"
                )
            }

            else -> {}
        }

        return true
    }
}

/**
 * NONE until a drag passes the threshold; the chosen mode then holds until the next onDown.
 */
private enum class GestureMode { NONE, SEEK, BRIGHTNESS, VOLUME }

/**
 * Delayed task of the gesture overlay; it hides the feedback card once the gesture is over.
 */
class HideOverlayRunnable(private val listener: PlayerGestureListener) : Runnable {
    override fun run() {
        listener.overlayCard?.visibility = View.GONE
    }
}
