package unnamed

import androidx.activity.OnBackPressedCallback
import com.app.chromux.AdvancedVideoPlayerActivity

/**
 * Back in the player: the first press leaves full screen, a press outside full screen closes the
 * player.
 */
class BackPressCallback(private val activity: AdvancedVideoPlayerActivity) : OnBackPressedCallback(true) {
    /**
     * The callback is created enabled, so every back press in the player reaches this method and
     * never the default handling.
     */
    override fun handleOnBackPressed() {
        if (activity.isFullScreen) activity.exitFullScreen() else activity.finish()
    }
}
