package unnamed

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Hands the player view's touches to the gesture detector of the player's gesture listener.
 */
class TouchDispatchListener(private val listener: PlayerGestureListener) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        // The detector reports no end of a swipe, so the swipe's overlay is hidden from here.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // The overlay hides 800 ms after the finger lifts or the gesture is cancelled. A null
            // overlayCard skips this.
            listener.overlayCard?.postDelayed(listener.hideOverlayTask, 800)
        }
        // An unhandled touch returns false, so the view's own handling still runs.
        return listener.gestureDetector.onTouchEvent(event)
    }
}
