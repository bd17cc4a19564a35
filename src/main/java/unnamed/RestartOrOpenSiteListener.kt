package unnamed

import androidx.media3.common.Player
import com.app.chromux.AllSitesFragment

/**
 * One listener for two screens; kind picks the action: 2 is the player's play/pause long press
 * (target is the Player), 3 is a tap on an All Sites tile (target is the AllSitesFragment).
 */
class RestartOrOpenSiteListener(private val target: Any, private val kind: Int) :
    () -> Unit, (SiteEntry) -> Unit {

    /**
     * Kinds other than 2 ignore this call. For kind 2 the target must be a Player, or the cast
     * throws.
     */
    override fun invoke() {
        if (kind == 2) {
            // A long press restarts the current track from its start.
            val player = target as Player
            player.seekTo(0)
            player.play()
        }
    }

    /**
     * Kinds other than 3 ignore site taps. For kind 3 the target must be an AllSitesFragment.
     */
    override fun invoke(site: SiteEntry) {
        if (kind == 3) (target as AllSitesFragment).openSite(site.url)
    }
}
