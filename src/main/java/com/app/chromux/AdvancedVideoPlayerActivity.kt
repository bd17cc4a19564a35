/*
 * Hosts one media item in one of three layouts chosen by the "media_type" extra: a still image
 * shown with Glide, a music screen with its own buttons and seek bar, or a video screen built on
 * PlayerView. For music and video it starts and binds VideoPlayerService, and it does nothing with
 * the player until playerService is set and initializePlayerFromService runs, which shows the
 * matching layout and then wires controls, gestures, speed and subtitles to the service's player.
 * A main-thread handler drives the music progress loop and the sleep timer. Resume positions,
 * favourites and settings live in three SharedPreferences files. onPause, onStop and onDestroy
 * save the position and pause or stop playback unless background play, picture-in-picture or a
 * configuration change applies.
 */
package com.app.chromux

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import unnamed.BackPressCallback
import unnamed.GestureCallback
import unnamed.LanguagePicker
import unnamed.MusicSeekBarListener
import unnamed.PlaybackListener
import unnamed.PlaybackSpeedController
import unnamed.PlaybackSpeedListener
import unnamed.PlayerClickAction
import unnamed.PlayerControlListener
import unnamed.PlayerControls
import unnamed.PlayerGestureListener
import unnamed.PlayerServiceConnection
import unnamed.RestartOrOpenSiteListener
import unnamed.TouchDispatchListener

class AdvancedVideoPlayerActivity : AppCompatActivity() {

    /**
     * Playlist position handed to the service with the playlist; read from "start_index", default
     * 0.
     */
    private var startIndex: Int = 0
    /**
     * Set back to null by initializeServicePlaylist once the playlist is handed over, so a later
     * call returns early and does not load the list again.
     */
    var playlistUrls: ArrayList<String>? = null
    /**
     * Matched to playlistUrls by index; a URL with no title at its index becomes "Track n".
     */
    private var playlistTitles: ArrayList<String>? = null

    /**
     * Holds only resume positions, under keys "pos_" plus videoUrl.hashCode(); favourites and the
     * external-open flag are kept in settings instead.
     */
    private val prefs by lazy {
        getSharedPreferences("AdvancedVideoPlayerPrefs", Context.MODE_PRIVATE)
    }
    companion object {
        private const val TAG = "AdvancedVideoPlayer"
    }

    lateinit var playerView: PlayerView
    /**
     * Public and never assigned in this class; initializePlayerFromService and every player action
     * read it and do nothing while it is null.
     */
    var playerService: VideoPlayerService? = null
    /**
     * Only reset here, in onDestroy after unbinding; it must be true for unbindService to be
     * called.
     */
    var isBound = false


    private lateinit var musicUiContainer: View
    private lateinit var ivAlbumArt: ImageView
    private lateinit var ivBlurBg: ImageView
    lateinit var tvMusicTitle: TextView
    lateinit var tvMusicArtist: TextView

    private lateinit var imageUiContainer: View
    private lateinit var ivImageMain: ImageView
    private lateinit var ivImageBlurBg: ImageView
    private lateinit var tvImageTitle: TextView
    private lateinit var btnImageBack: ImageButton
    // Control Classes
    lateinit var customControls: PlayerControls
    private lateinit var gestureControls: PlayerGestureListener
    lateinit var playbackSpeedControl: PlaybackSpeedController
    lateinit var subtitleManager: LanguagePicker


    /**
     * The music views are lateinit and bound only in setupMusicUI, so touching them in video or
     * photo mode throws.
     */
    lateinit var musicBtnPlayPause: FloatingActionButton
    private lateinit var musicBtnPrev: ImageButton
    private lateinit var musicBtnNext: ImageButton
    lateinit var musicSeekBar: SeekBar
    lateinit var musicCurrentTime: TextView
    lateinit var musicTotalTime: TextView
    private lateinit var musicBtnBack: ImageButton
    private lateinit var musicBtnFavorite: ImageButton
    private lateinit var musicBtnInfo: ImageButton
    private lateinit var musicBtnAdd: ImageButton
    private lateinit var musicBtnMore: ImageButton
    private lateinit var musicBtnShuffle: ImageButton
    private lateinit var musicBtnRepeat: ImageButton

    /**
     * Holds the "vp_always_external" flag and the "music_favorites" string set, keyed by videoUrl.
     */
    private val settings: SharedPreferences by lazy {
        getSharedPreferences("POPUP_PREFS", MODE_PRIVATE)
    }

    /**
     * Built once on the first startPulseAnimation and reused; stopPulseAnimation cancels it but
     * keeps the instance.
     */
    private var pulseAnimator: ObjectAnimator? = null

    var videoUrl = ""
    var videoTitle = ""
    var allowBackgroundPlay = false
    var isFullScreen = false
    /**
     * "photo" and "music" have their own layouts; every other value is handled as video.
     */
    var mediaType = "video"
    /**
     * 0 is auto (sensor), 1 is landscape and 2 is portrait; only in mode 0 does full screen change
     * the orientation.
     */
    private var orientationMode = 0
    /**
     * Switches between 0 and 4 and is handed straight to playerView.resizeMode.
     */
    private var resizeMode = 0
    /**
     * Runs both the progress loop and the sleep timer, so onDestroy removes both callbacks from
     * it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again every second only while playing; once playback pauses the loop ends and
     * must be posted again on resume. It reads musicSeekBar, so it may only be posted after
     * setupMusicUI.
     */
    val updateMusicProgressAction: Runnable = Runnable {
        playerService?.player?.let { player ->
            if (player.isPlaying) {
                // Progress is in milliseconds truncated to Int, so the seek bar's max is set from
                // the duration in the same unit once it is known.
                if (player.duration > 0) { musicSeekBar.max = player.duration.toInt(); musicTotalTime.text = formatTime(player.duration) }
                musicSeekBar.progress = player.currentPosition.toInt()
                musicCurrentTime.text = formatTime(player.currentPosition)
                handler.postDelayed(updateMusicProgressAction, 1000)
            }
        }
    }

    /**
     * One shared instance, so removeCallbacks in the dialog or onDestroy cancels whichever timer
     * is pending.
     */
    private val sleepTimerRunnable = Runnable { playerService?.player?.pause(); showSnackbar("Sleep Timer: Pause") }

    /**
     * Views must be bound before any layout is chosen, because both setupImageUI and the service
     * path use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_video_player)

        supportActionBar?.hide()

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))

        videoUrl = intent.getStringExtra("video_path") ?: ""
        videoTitle = intent.getStringExtra("video_title") ?: "Unknown Media"
        mediaType = intent.getStringExtra("media_type") ?: "video"
        playlistUrls = intent.getStringArrayListExtra("playlist_urls")
        playlistTitles = intent.getStringArrayListExtra("playlist_titles")
        startIndex = intent.getIntExtra("start_index", 0)

        initializeViews()

        // Photo mode never starts the service; the image is loaded straight from videoUrl.
        if (mediaType == "photo") {
            setupImageUI()
        } else {
            // With the "vp_always_external" setting on, media is handed to another app and this
            // activity finishes before any service starts.
            if (settings.getBoolean("vp_always_external", false)) {
                openExternally(videoUrl)
                finish()
                return
            }
            startAndBindService()
        }

        // Music turns on background play, which onStop and onDestroy check before pausing or
        // stopping the service.
        if (mediaType == "music") allowBackgroundPlay = true
        checkNotificationPermission()
    }

    /**
     * Loads the same URI twice: fitCenter shows the whole image, centerCrop fills the background
     * view behind it.
     */
    private fun setupImageUI() {
        playerView.visibility = View.GONE
        musicUiContainer.visibility = View.GONE
        imageUiContainer.visibility = View.VISIBLE
        tvImageTitle.text = videoTitle
        try {
            val uri = videoUrl.toUri()
            Glide.with(this).load(uri)
                .fitCenter()
                .into(ivImageMain)
            Glide.with(this).load(uri)
                .centerCrop()
                .into(ivImageBlurBg)
        } catch (e: Exception) { showSnackbar("Error loading image") }
    }

    /**
     * Binds only the views shared by all modes; the music controls are bound later in
     * setupMusicUI.
     */
    private fun initializeViews() {
        playerView = findViewById(R.id.player_view)
        musicUiContainer = findViewById(R.id.music_player_ui)
        ivAlbumArt = findViewById(R.id.iv_album_art)
        ivBlurBg = findViewById(R.id.iv_blur_bg)
        tvMusicTitle = findViewById(R.id.tv_music_title)
        tvMusicArtist = findViewById(R.id.tv_music_artist)
        imageUiContainer = findViewById(R.id.image_viewer_ui)
        ivImageMain = findViewById(R.id.iv_image_main)
        ivImageBlurBg = findViewById(R.id.iv_image_blur_bg)
        tvImageTitle = findViewById(R.id.tv_image_title)
        btnImageBack = findViewById(R.id.btn_image_back)
        btnImageBack.setOnClickListener { finish() }
        customControls = PlayerControls(this, playerView)
        gestureControls = PlayerGestureListener(this)
        playbackSpeedControl = PlaybackSpeedController(this)
        subtitleManager = LanguagePicker(this)
    }

    /**
     * Starting the service before binding lets it keep running after unbind; the same intent
     * carries the title, URL and media type for both calls.
     */
    private fun startAndBindService() {
        val intent = Intent(this, VideoPlayerService::class.java).apply {
            action = "play"
            putExtra("video_title", videoTitle)
            putExtra("video_url", videoUrl)
            putExtra("media_type", mediaType)
        }
        // From API 26 (O) the service is started as a foreground service; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Property initializers run when the activity is built, before onCreate, so this is already
     * set when startAndBindService passes it to bindService.
     */
    private val serviceConnection = PlayerServiceConnection(this)

    /**
     * The mode layout is set up first, because setupMusicUI binds views that checkFavoriteStatus
     * and the progress loop use later. Any exception stops the remaining steps and shows one
     * snackbar.
     */
    fun initializePlayerFromService() {
        val service = playerService ?: return
        val player = service.player ?: return

        try {
            if (mediaType == "music") setupMusicUI() else setupVideoUI()

            playerView.player = player
            setupCustomControls(player)
            setupGestureControls()
            setupPlaybackSpeed(player)

            // Reads the "ChromuxSettings" file; the screen stays on unless the setting is false.
            playerView.keepScreenOn = getSharedPreferences("ChromuxSettings", MODE_PRIVATE).getBoolean("vp_keep_screen_on", true)

            // Must be set before enableSubtitlesOnStart, which reads the player back from
            // subtitleManager.
            subtitleManager.player = player
            enableSubtitlesOnStart()

            // Each call adds one more listener to the player, so this runs once per bound player.
            player.addListener(PlaybackListener(this))
            playerView.controllerShowTimeoutMs = 5000
            // Controller visibility changes need no handling here
            playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { })

            // The service's player may already be playing, so the icon follows its state instead
            // of a default.
            customControls.updatePlayIcon(player.isPlaying)
            // The favourite button exists only after setupMusicUI, so this stays limited to music
            // mode.
            if (mediaType == "music") { loadAlbumArt(); checkFavoriteStatus() }

        } catch (e: Exception) { showSnackbar("Error initializing player UI") }
    }

    /**
     * Sends the player's audio session to the system effects panel, or 0 when there is no player.
     * If no activity handles the intent, a snackbar is shown instead.
     */
    private fun openEqualizer() {
        try {
            val audioSessionId = playerService?.player?.audioSessionId ?: 0
            val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).apply {
                putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId)
                putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
            }

            if (intent.resolveActivity(packageManager) != null) startActivityForResult(intent, 101) else showSnackbar("No System Equalizer found")
        } catch (e: Exception) { showSnackbar("Error opening Equalizer") }
    }
 /**
  * Clears the disabled flag for text tracks in the track selection parameters. With no player,
  * only the subtitleManager flag and its message change. Errors are ignored.
  */
 private fun enableSubtitlesOnStart() {
     try {
         val player = subtitleManager.player

         if (player != null) {
             val params = player.trackSelectionParameters
                 .buildUpon()
                 .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                 .build()

             player.trackSelectionParameters = params
         }

         subtitleManager.subtitlesEnabled = true
         subtitleManager.showMessage("Subtitle enabled")
     } catch (e: Exception) {}
 }
    private fun setupVideoUI() {
        playerView.visibility = View.VISIBLE
        playerView.useController = true
        musicUiContainer.visibility = View.GONE
        imageUiContainer.visibility = View.GONE
    }

    /**
     * A missing setting or one that is not a number, such as "fast", falls back to 1x.
     */
    private fun setupPlaybackSpeed(player: Player) {
        playbackSpeedControl.onSpeedSelected = PlaybackSpeedListener(player)
        // Starts at the default speed chosen in Settings, stored there as text such as "1.5".
        player.setPlaybackSpeed(getSharedPreferences("ChromuxSettings", MODE_PRIVATE).getString("vp_speed", "1.0")?.toFloatOrNull() ?: 1f)
    }

    /**
     * Picks the first available artwork source: artworkUri, then embedded artworkData bytes, then
     * the item's own URI, then videoUrl. With no argument it uses the player's current item. The
     * two views use different placeholder and error drawables.
     */
    fun loadAlbumArt(mediaItem: MediaItem? = null) {
        try {
            val item = mediaItem ?: playerService?.player?.currentMediaItem
            val metadata = item?.mediaMetadata
            val artworkSource = metadata?.artworkUri ?: metadata?.artworkData ?: item?.localConfiguration?.uri ?: videoUrl

            Glide.with(this).load(artworkSource)
                .placeholder(R.drawable.ic_music_note)
                .error(R.drawable.ic_music_note)
                .centerCrop()
                .into(ivAlbumArt)

            Glide.with(this).load(artworkSource)
                .placeholder(R.drawable.ic_media)
                .error(R.drawable.ic_media)
                .centerCrop()
                .into(ivBlurBg)
        } catch (e: Exception) {}
    }

    /**
     * Each listener keeps the player instance from setup time, so a new player needs this run
     * again.
     */
    private fun setupMusicUI() {
        playerView.visibility = View.GONE
        musicUiContainer.visibility = View.VISIBLE
        imageUiContainer.visibility = View.GONE

        musicBtnPlayPause = findViewById(R.id.music_btn_play_pause)
        musicBtnPrev = findViewById(R.id.music_btn_prev)
        musicBtnNext = findViewById(R.id.music_btn_next)
        musicSeekBar = findViewById(R.id.music_seek_bar)
        musicCurrentTime = findViewById(R.id.music_current_time)
        musicTotalTime = findViewById(R.id.music_total_time)
        musicBtnBack = findViewById(R.id.music_btn_back)
        musicBtnFavorite = findViewById(R.id.music_btn_favorite)
        musicBtnInfo = findViewById(R.id.music_btn_info)
        musicBtnAdd = findViewById(R.id.music_btn_add_playlist)
        musicBtnMore = findViewById(R.id.music_btn_more)
        musicBtnShuffle = findViewById(R.id.music_btn_shuffle)
        musicBtnRepeat = findViewById(R.id.music_btn_repeat)

        tvMusicTitle.text = videoTitle
        tvMusicArtist.text = "Now Playing"
        loadAlbumArt()

        // Without a player the views stay bound but get no listeners.
        val player = playerService?.player ?: return
        musicBtnPlayPause.setOnClickListener {
            if (player.isPlaying) { player.pause(); musicBtnPlayPause.setImageResource(R.drawable.ic_play_arrow) }
            else { player.play(); musicBtnPlayPause.setImageResource(R.drawable.ic_pause); handler.post(updateMusicProgressAction); handler.post(updateMusicProgressAction) }
        }
        musicBtnBack.setOnClickListener { finish() }
        musicBtnPrev.setOnClickListener { player.seekToPreviousMediaItem() }
        musicBtnNext.setOnClickListener { player.seekToNextMediaItem() }
        musicBtnFavorite.setOnClickListener { toggleFavorite() }
        musicBtnInfo.setOnClickListener { showSnackbar("Now Playing: $videoTitle") }
        musicBtnAdd.setOnClickListener { showQueueDialog() }
        musicBtnMore.setOnClickListener { view -> showMusicMenu(view) }

        // Shuffle state lives in the button's selected flag and starts unselected whatever the
        // player's mode; alpha 0.5 marks off.
        musicBtnShuffle.setOnClickListener { v ->
            v.isSelected = !v.isSelected; v.alpha = if (v.isSelected) 1.0f else 0.5f
            player.shuffleModeEnabled = v.isSelected
            showSnackbar(if (v.isSelected) "Shuffle On" else "Shuffle Off")
        }
        // Switches only between repeating one item and no repeat; this screen never sets
        // REPEAT_MODE_ALL.
        musicBtnRepeat.setOnClickListener { v ->
            v.isSelected = !v.isSelected; v.alpha = if (v.isSelected) 1.0f else 0.5f
            player.repeatMode = if (v.isSelected) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            showSnackbar(if (v.isSelected) "Repeat On" else "Repeat Off")
        }

        musicSeekBar.setOnSeekBarChangeListener(MusicSeekBarListener(player, this))

        // The progress loop and pulse start here only when playback is already running; otherwise
        // the play button starts the loop.
        if (player.isPlaying) {
            musicBtnPlayPause.setImageResource(R.drawable.ic_pause)
            handler.post(updateMusicProgressAction)
            startPulseAnimation()
        } else {
            musicBtnPlayPause.setImageResource(R.drawable.ic_play_arrow)
        }
        // Duration is C.TIME_UNSET, a negative value, until the media is prepared, so the total
        // time is filled in only once it is positive.
        if (player.duration > 0) {
            musicTotalTime.text = formatTime(player.duration)
        }
    }

    /**
     * Can be called repeatedly: the animator is built once and started only if not already
     * started. Each 800 ms pass scales 1 to 1.05 and back, and repeats reverse without end.
     */
    fun startPulseAnimation() {
        if (pulseAnimator == null) {
            val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.05f, 1f) // 5% zoom
            val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.05f, 1f)
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(ivAlbumArt, scaleX, scaleY).apply {
                duration = 800 // Speed (lower is faster)
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        }

        if (pulseAnimator?.isStarted == false) {
            pulseAnimator?.start()
        }
    }

    /**
     * Cancelling leaves the view at whatever scale it had reached, so both scales are set back to
     * 1.
     */
    fun stopPulseAnimation() {
        pulseAnimator?.cancel()
        ivAlbumArt.scaleX = 1f
        ivAlbumArt.scaleY = 1f
    }

    /**
     * Example: 125000 ms is 125 s, so m=2 and s=5, giving "02:05". Minutes do not roll into hours:
     * 3725000 ms gives "62:05".
     */
    fun formatTime(ms: Long): String {
        val s = (ms / 1000) % 60
        val m = (ms / 1000) / 60
        return String.format("%02d:%02d", m, s)
    }

    /**
     * Actions are chosen by matching the item title text, so a title added here needs the same
     * string in the when branch.
     */
    private fun showMusicMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add("Playback Speed")
        menu.menu.add("Sleep Timer")
        menu.menu.add("Equalizer")
        menu.menu.add("Queue / Playlist")

        menu.setOnMenuItemClickListener { item ->
            when (item.title) {
                "Playback Speed" -> playbackSpeedControl.showSpeedDialog()
                "Sleep Timer" -> showSleepTimerDialog()
                "Equalizer" -> openEqualizer()
                "Queue / Playlist" -> showQueueDialog()
            }
            true
        }
        menu.show()
    }

    /**
     * Any pending timer is removed before a new one is set. Index 2 maps to 30 minutes, posted as
     * 30*60*1000 = 1,800,000 ms; "Off" only cancels. When the timer fires it pauses playback and
     * does not stop the service.
     */
    private fun showSleepTimerDialog() {
        val options = arrayOf<CharSequence>("Off", "15 Minutes", "30 Minutes", "60 Minutes")
        AlertDialog.Builder(this).setTitle("Sleep Timer").setItems(options) { _, i ->
            handler.removeCallbacks(sleepTimerRunnable)
            val min = when(i) { 1->15; 2->30; 3->60; else->0 }
            if (min > 0) { handler.postDelayed(sleepTimerRunnable, min*60*1000L); showSnackbar("Sleep Timer set for $min mins") } else showSnackbar("Sleep Timer cancelled")
        }.show()
    }

    /**
     * Returns without a dialog when there is no player or the queue is empty. The current item
     * gets a ▶ prefix, and a tap seeks to that item's default position.
     */
    private fun showQueueDialog() {
        val player = playerService?.player ?: return
        val count = player.mediaItemCount
        if (count == 0) return

        val names = Array<CharSequence>(count) { i ->
            val title = player.getMediaItemAt(i).mediaMetadata.title ?: "Track ${i + 1}"
            if (i == player.currentMediaItemIndex) "▶ $title" else title
        }

        AlertDialog.Builder(this)
            .setTitle("Play Queue")
            .setItems(names) { _, index -> player.seekToDefaultPosition(index) }
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Saves when playing or past the first second, so an item that was barely started keeps its
     * earlier saved position. Called from onPause and onDestroy.
     */
    private fun saveCurrentPosition() {
        val player = playerService?.player ?: return
        if (player.isPlaying || player.currentPosition > 1000) {
            prefs.edit().putLong("pos_${videoUrl.hashCode()}", player.currentPosition).apply()
        }
    }

    /**
     * Offers a resume only while the player is still within its first second, and only for a saved
     * position more than 5 s from both ends. Example: duration 600000 and saved 30000 is offered;
     * saved 597000 is not. An unknown, negative duration never passes.
     */
    fun checkResumePosition() {
        try {
            val player = playerService?.player ?: return
            if (player.currentPosition > 1000) return
            val savedPos = prefs.getLong("pos_${videoUrl.hashCode()}", 0L)
            if (savedPos > 5000 && savedPos < player.duration - 5000) {
                Snackbar.make(playerView, "Resume playback?", Snackbar.LENGTH_LONG).setAction("Resume") { player.seekTo(savedPos) }.show()
            }
        } catch (e: Exception) {}
    }

    /**
     * Notification permission must be requested at runtime only on API 33 (TIRAMISU) and later;
     * request code 1002.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1002)
            }
        }
    }


    /**
     * Failures in bindViews or setClickListeners are ignored and the callbacks are still assigned.
     * Each action class receives this activity or the player plus an integer that selects its
     * behaviour inside that class.
     */
    private fun setupCustomControls(player: Player) {

        try {
            customControls.bindViews()
            customControls.setClickListeners()
        } catch (e: Exception) {
        }

        customControls.titleOverlay?.text = videoTitle

        customControls.onPlayPauseClick = PlayerControlListener(0, player, this)

        customControls.onPlayPauseLongClick = RestartOrOpenSiteListener(player, 2)

        customControls.onPreviousClick = PlayerControlListener(2, player, this)

        customControls.onNextClick = PlayerControlListener(1, player, this)

        customControls.onFullScreenClick = PlayerClickAction(this, 6)

        customControls.onRotationClick = PlayerClickAction(this, 10)
        // Sets the rotation label at once from orientationMode, because only toggleOrientationMode
        // updates it otherwise.
        updateRotationButtonUI()

        customControls.onSpeedClick = PlayerClickAction(this, 7)

        customControls.onSubtitleClick = PlayerClickAction(this, 8)

        customControls.onQualityClick = PlayerClickAction(this, 9)

        customControls.onScreenshotClick = PlayerClickAction(this, 3)

        // Matches the starting resizeMode of 0; toggleResizeMode keeps the label in step after
        // that.
        customControls.resizeButton.text = "Fit"
        customControls.onResizeClick = PlayerClickAction(this, 2)

        customControls.onBgPlayClick = PlayerClickAction(this, 4)

        customControls.onBackClick = PlayerClickAction(this, 5)
    }

    /**
     * Gesture zones are sized from the whole display, not the view, and onConfigurationChanged
     * refreshes them when the screen turns.
     */
    private fun setupGestureControls() {
        val gestureListener = gestureControls

        gestureListener.viewWidth = resources.displayMetrics.widthPixels
        gestureListener.viewHeight = resources.displayMetrics.heightPixels
        gestureListener.overlayCard = findViewById(R.id.gesture_feedback_card)
        gestureListener.overlayIcon = findViewById(R.id.gesture_icon)
        gestureListener.overlayText = findViewById(R.id.gesture_text)

        // All touches on the player view go to the gesture listener through this dispatcher.
        playerView.setOnTouchListener(TouchDispatchListener(gestureListener))

        gestureListener.onSeek = GestureCallback(this, 0)
        gestureListener.onDoubleTapSeek = GestureCallback(this, 1)

        gestureListener.onSingleTap = PlayerClickAction(this, 11)
        gestureListener.onDoubleTapCenter = PlayerClickAction(this, 12)
    }

    fun toggleFullScreen() {
        if (isFullScreen) exitFullScreen() else enterFullScreen()
    }
    /**
     * FLAG_FULLSCREEN hides the status bar; the button label changes so the same button reads as
     * exit.
     */
    private fun enterFullScreen() {
        isFullScreen = true
        // Force Landscape for FullScreen unless explicitly Locked (Locked means fixed orientation)
        if (orientationMode == 0) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        customControls.fullScreenButton.text = "Exit Full Screen"
    }
    /**
     * In auto mode (0) this pins portrait rather than returning to sensor rotation, until
     * toggleOrientationMode applies a mode again.
     */
    fun exitFullScreen() {
        isFullScreen = false
        if (orientationMode == 0) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        customControls.fullScreenButton.text = "Full Screen"
    }

    /**
     * 0 and 4 are the Media3 resize mode values for fit and zoom, so the field is passed to the
     * view unchanged.
     */
    fun toggleResizeMode() { resizeMode = if (resizeMode == 0) 4 else 0; playerView.resizeMode = resizeMode; val s = if (resizeMode == 4) "Zoom" else "Fit"; customControls.resizeButton.text = s; showSnackbar("Aspect Ratio: $s") }
    /**
     * Both seeks move 10 s from the current position through invokePlayer, so they do nothing
     * without a player.
     */
    fun seekForward() { invokePlayer { p -> p.seekTo(p.currentPosition + 10000) } }
    fun seekBackward() { invokePlayer { p -> p.seekTo(p.currentPosition - 10000) } }
    /**
     * The window only applies a brightness change when the edited attributes are assigned back to
     * it.
     */
    private fun setBrightness(brightness: Float) { val l = window.attributes; l.screenBrightness = brightness; window.attributes = l }

    // --- Utilities ---
    fun checkFavoriteStatus() { val favorites = settings.getStringSet("music_favorites", emptySet()) ?: emptySet(); updateFavoriteUI(favorites.contains(videoUrl)) }
    /**
     * The set returned by getStringSet must not be changed in place, so a mutable copy is edited
     * and written back; the button then shows the flipped state.
     */
    private fun toggleFavorite() { val favorites = settings.getStringSet("music_favorites", mutableSetOf())?.toMutableSet() ?: mutableSetOf(); val isFav = favorites.contains(videoUrl); if (isFav) { favorites.remove(videoUrl); showSnackbar("Removed from Favorites") } else { favorites.add(videoUrl); showSnackbar("Added to Favorites") }; settings.edit().putStringSet("music_favorites", favorites).apply(); updateFavoriteUI(!isFav) }
    /**
     * Yellow marks a favourite and white a normal track; the selected flag follows the same state.
     */
    private fun updateFavoriteUI(isFav: Boolean) { musicBtnFavorite.isSelected = isFav; musicBtnFavorite.setColorFilter(if (isFav) Color.YELLOW else Color.WHITE) }
    /**
     * Any failure, such as no app handling the URI, shows a toast; the caller in onCreate finishes
     * this activity either way.
     */
    private fun openExternally(url: String) { try { val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }; startActivity(intent) } catch (e: Exception) { Toast.makeText(this, "Cannot open this media in another app", Toast.LENGTH_SHORT).show() } }
    /**
     * Uses the same mode mapping as applyOrientation: 1 landscape, 2 portrait, everything else
     * auto.
     */
    private fun updateRotationButtonUI() { val text = when (orientationMode) { 1->"Land"; 2->"Port"; else->"Auto" }; customControls.rotationButton.text = text }

    /**
     * A frame can only be read when the video surface is a TextureView; a SurfaceView or a null
     * bitmap leads to the "not available" message.
     */
    fun takeScreenshot() {
        try {
            val textureView = playerView.videoSurfaceView as? TextureView
            textureView?.bitmap?.let { bitmap ->
                saveScreenshot(bitmap)
            } ?: showSnackbar("Screenshot not available (DRM or Audio)")
        } catch (e: Exception) { showSnackbar("Screenshot failed") }
    }

    /**
     * The file name uses the current time in milliseconds, so repeated screenshots do not
     * overwrite each other. The PNG quality argument has no effect because PNG is lossless. The
     * scan makes the file visible to gallery apps.
     */
    private fun saveScreenshot(bitmap: Bitmap) {
        try {
            val filename = "Snap_${System.currentTimeMillis()}.png"
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val file = File(directory, filename)
            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, null)
            showSnackbar("Screenshot saved to Pictures")
        } catch (e: Exception) { showSnackbar("Values to save screenshot") }
    }

    /**
     * Runs the action only when both the service and its player exist; otherwise it does nothing.
     */
    fun invokePlayer(action: (Player) -> Unit) {
        playerService?.player?.let { action(it) }
    }

    fun showQualitySelector() { showSnackbar("Quality selection not available") }

    fun showSnackbar(message: String) { Snackbar.make(playerView, message, Snackbar.LENGTH_SHORT).show() }

    /**
     * Mode 0 uses the sensor, so the screen follows how the device is held.
     */
    private fun applyOrientation() { requestedOrientation = when (orientationMode) { 1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 2 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR } }

    /**
     * Cycles 0, 1, 2 and back to 0, then updates the label and the orientation together.
     */
    fun toggleOrientationMode() { orientationMode = (orientationMode + 1) % 3; updateRotationButtonUI(); applyOrientation(); val text = when (orientationMode) { 1 -> "Landscape"; 2 -> "Portrait"; else -> "Auto" }; showSnackbar("Rotation: $text") }

    /**
     * The position is saved before unbinding, while the player can still be reached. The service
     * is stopped only when background play is off, no configuration change is under way and the
     * activity is not in picture-in-picture.
     */
    override fun onDestroy() {
        handler.removeCallbacks(updateMusicProgressAction)
        handler.removeCallbacks(sleepTimerRunnable)
        saveCurrentPosition()

        // isInPictureInPictureMode exists only from API 24 (N); earlier versions count as not in
        // picture-in-picture.
        val isPip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInPictureInPictureMode else false
        if (!allowBackgroundPlay && !isChangingConfigurations && !isPip) stopService(Intent(this, VideoPlayerService::class.java))

        super.onDestroy(); if (isBound) { unbindService(serviceConnection); isBound = false }
        // Detaches the view so it no longer holds the service's player, and releases
        // keep-screen-on.
        playerView.player = null; playerView.setKeepScreenOn(false)
    }
    /**
     * Needs both lists, otherwise it returns. A URL with no matching title becomes "Track n",
     * every item gets the artist "Unknown Artist", and the media type is carried in the metadata
     * extras.
     */
    fun initializeServicePlaylist() {
        val urls = playlistUrls ?: return
        val titles = playlistTitles ?: return

        val mediaItems = urls.mapIndexed { index, url ->
            val title = titles.getOrElse(index) { "Track ${index + 1}" }
            val metadata = MediaMetadata.Builder()
                .setTitle(title)
                .setArtist("Unknown Artist")
                .setExtras(Bundle().apply { putString("media_type", mediaType) })
                .build()

            MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(metadata)
                .build()
        }

        playerService?.setPlaylist(mediaItems, startIndex)
        playlistUrls = null
    }
    /**
     * In picture-in-picture the controller is disabled and hidden; leaving it turns the controller
     * back on and shows it.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) { super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig); if (isInPictureInPictureMode) { playerView.useController = false; customControls.playerView.hideController() } else { playerView.useController = true; customControls.playerView.showController() } }
    /**
     * The screen turns without a restart (the manifest keeps the activity), so the gesture zones
     * take the new size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); gestureControls.viewWidth = resources.displayMetrics.widthPixels; gestureControls.viewHeight = resources.displayMetrics.heightPixels }
    /**
     * Pauses playback when the activity leaves the screen, except for music or background play,
     * picture-in-picture, or a configuration change.
     */
    override fun onStop() { super.onStop(); val isPip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInPictureInPictureMode else false; if (!allowBackgroundPlay && !isPip && !isChangingConfigurations) playerService?.player?.pause() }
    /**
     * Saving here keeps a resume point even if the process is killed before onStop or onDestroy
     * runs.
     */
    override fun onPause() { super.onPause(); saveCurrentPosition() }
}
