package unnamed

import android.window.BackEvent

/**
 * Copies the four fields out of the platform event once at construction, so later reads never
 * touch the BackEvent.
 */
class BackEventCompat constructor(backEvent: BackEvent) {
    /**
     * X location of the touch point of this event.
     */
    val touchX: Float

    /**
     * Y location of the touch point of this event.
     */
    val touchY: Float

    /**
     * How far along the back gesture is.
     */
    val progress: Float

    /**
     * Edge the swipe started from.
     */
    val swipeEdge: Int

    /**
     * All four values are read through the BackEvent getters.
     */
    init {
        touchX = backEvent.touchX
        touchY = backEvent.touchY
        progress = backEvent.progress
        swipeEdge = backEvent.swipeEdge
    }

    override fun toString(): String {
        return "BackEventCompat{" +
            "touchX=" + touchX +
            ", touchY=" + touchY +
            ", progress=" + progress +
            ", swipeEdge=" + swipeEdge +
            '}'
    }
}
