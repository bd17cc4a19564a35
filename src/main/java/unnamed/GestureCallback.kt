package unnamed

import com.app.chromux.AdvancedVideoPlayerActivity

/**
 * Seek callbacks of the player gestures. Kind 0 takes a swipe's offset in ms; kind 1 takes the
 * side of a double tap (true seeks forward).
 */
class GestureCallback(private val activity: AdvancedVideoPlayerActivity, private val kind: Int) : (Any) -> Unit {
    override fun invoke(arg: Any) {
        when (kind) {
            // as binds tighter than +, so the offset is added to the current position. At 10000
            // ms, an offset of -5000 seeks to 5000. Kind 1 must receive a Boolean.
            0 -> activity.invokePlayer { p -> p.seekTo(p.currentPosition + arg as Long) }
            else -> if (arg as Boolean) activity.seekForward() else activity.seekBackward()
        }
    }
}
