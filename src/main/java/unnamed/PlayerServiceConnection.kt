/*
 * Hands the bound service to the player activity on connect and clears it on disconnect, keeping
 * isBound in step with it.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.app.chromux.AdvancedVideoPlayerActivity
import com.app.chromux.VideoPlayerService.LocalBinder

/**
 * Connection to VideoPlayerService that hands the bound service to the player activity.
 */
class PlayerServiceConnection(private val activity: AdvancedVideoPlayerActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        activity.playerService = (binder as LocalBinder).service
        activity.isBound = true

        // The service playlist is set up only when playlistUrls is non-null and non-empty. This
        // happens before the player is initialised from the service and the resume position is
        // checked.
        if (activity.playlistUrls != null && activity.playlistUrls!!.isNotEmpty()) {
            activity.initializeServicePlaylist()
        }

        activity.initializePlayerFromService()
        activity.checkResumePosition()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.playerService = null
        activity.isBound = false
    }
}
