/*
 * Runs media playback as a service that is both started and bound. onCreate creates the
 * notification channel and an ExoPlayer. Intents with the actions "play", "toggle" and "close"
 * arrive at onStartCommand, and the last two come from the notification's buttons. Bound clients
 * get the service through LocalBinder and can set a playlist or use player directly. Notification
 * rebuilds run as jobs in serviceScope, which close and onDestroy cancel.
 */
package com.app.chromux

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.NotificationUpdateJob
import unnamed.ServicePlayerListener
import unnamed.ThumbnailLoader

/**
 * Foreground media-playback service that holds the player, so playback outlives the player
 * screen. In web mode it holds no media of its own: its notification controls the web page's
 * media through the WEB_MEDIA_CONTROL broadcast.
 */
class VideoPlayerService : Service() {

    companion object {
        /**
         * It is used with startForeground here and is public, so other code can address the same
         * notification.
         */
        const val NOTIFICATION_ID = 2001
        private const val CHANNEL_ID = "chromux_player_channel"
        /**
         * The toggle button's intent carries this action back into onStartCommand.
         */
        private const val ACTION_TOGGLE = "toggle"
    }

    inner class LocalBinder : Binder() {
        val service: VideoPlayerService get() = this@VideoPlayerService
    }

    private val binder = LocalBinder()
    // Main dispatcher: the player may only be read on its own (main) thread.
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Null before onCreate and after onDestroy; each use in this class checks for null first.
     */
    var player: ExoPlayer? = null
    var currentTitle = ""
    /**
     * "music" picks the music-note icon in createNotification; any other value picks the video
     * icon.
     */
    var currentMediaType = "video"
    /**
     * In web mode, toggles go to the page by broadcast and the notification text reads "Web media"
     * whatever the state.
     */
    var isWebMode = false
    // The service cannot see the page's media, so it keeps the state its own commands left.
    private var webPlaying = false

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Media Playback", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        player = ExoPlayer.Builder(this).build().apply { addListener(ServicePlayerListener(this@VideoPlayerService)) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "play" -> {
                isWebMode = intent.getBooleanExtra("web_mode", false)
                currentTitle = intent.getStringExtra("video_title") ?: "Unknown Media"
                currentMediaType = intent.getStringExtra("media_type") ?: "video"
                // A web-mode play starts out as playing, so the first toggle sends "pause". A
                // player-mode play sets this to false.
                webPlaying = isWebMode
                // Android requires a service started through startForegroundService to call
                // startForeground promptly, so this comes before any media is loaded. The first
                // notification shows the playing state without artwork.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, createNotification(true, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                val url = intent.getStringExtra("video_url").orEmpty()
                val p = player
                // The same media sent again (the player screen recreated, e.g. on rotation) keeps its position.
                if (!isWebMode && p != null && url.isNotEmpty() && p.currentMediaItem?.localConfiguration?.uri?.toString() != url) {
                    val metadata = MediaMetadata.Builder()
                        .setTitle(currentTitle)
                        .setExtras(Bundle().apply { putString("media_type", currentMediaType) })
                        .build()
                    setPlaylist(listOf(MediaItem.Builder().setUri(url).setMediaMetadata(metadata).build()), 0)
                }
            }
            ACTION_TOGGLE -> togglePlayPause()
            "close" -> {
                player?.stop()
                // The stop's own notification update must not bring the notification back.
                serviceScope.coroutineContext.cancelChildren()
                // This removes the notification too. stopSelf then ends the service once no client
                // is still bound.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // If the process is killed, the system does not recreate the service to deliver a command
        // again.
        return START_NOT_STICKY
    }

    fun setPlaylist(items: List<MediaItem>, startIndex: Int) {
        val p = player ?: return
        // Position 0 starts the chosen item from its beginning. prepare begins loading, and play
        // starts once enough is buffered.
        p.setMediaItems(items, startIndex, 0L)
        p.prepare()
        p.play()
    }

    private fun togglePlayPause() {
        if (isWebMode) {
            // The page's media is reached through WebFragment's receiver.
            val command = if (webPlaying) "pause" else "play"
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(Intent("com.app.chromux.WEB_MEDIA_CONTROL").setPackage(packageName).putExtra("action", command))
            webPlaying = !webPlaying
            // Web mode has no player to report state, so the notification is rebuilt here. For
            // example, when webPlaying is true the service sends "pause", the flag becomes false
            // and the button shows Play.
            updateNotification(webPlaying)
        } else {
            val p = player ?: return
            if (p.isPlaying) p.pause() else p.play()
        }
    }

    fun updateNotification(isPlaying: Boolean) {
        // The job runs on the main thread in serviceScope, where the close action can cancel it.
        serviceScope.launch { NotificationUpdateJob(this@VideoPlayerService, isPlaying).run() }
    }

    // Glide waits for the decode, so it runs off the main thread.
    suspend fun loadArtwork(uri: Uri): Bitmap? = withContext(Dispatchers.IO) { ThumbnailLoader(this@VideoPlayerService, uri).load() }

    fun createNotification(isPlaying: Boolean, artwork: Bitmap?): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. UPDATE_CURRENT reuses a
        // matching PendingIntent and refreshes its intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val toggleIntent = PendingIntent.getService(this, 1, Intent(this, VideoPlayerService::class.java).setAction(ACTION_TOGGLE), flags)
        val closeIntent = PendingIntent.getService(this, 2, Intent(this, VideoPlayerService::class.java).setAction("close"), flags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (currentMediaType == "music") R.drawable.ic_music_note else R.drawable.ic_video)
            .setContentTitle(currentTitle)
            .setContentText(if (isWebMode) "Web media" else if (isPlaying) "Playing" else "Paused")
            .setLargeIcon(artwork)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow, if (isPlaying) "Pause" else "Play", toggleIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", closeIntent)
            .setStyle(MediaStyle().setShowActionsInCompactView(0, 1))
            .build()
    }

    override fun onDestroy() {
        // Cancelling the scope first stops pending notification jobs before the player is
        // released. Setting player to null lets later calls see that it is gone.
        serviceScope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }
}
