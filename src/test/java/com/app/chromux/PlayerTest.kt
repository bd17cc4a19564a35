/*
 * Robolectric tests of the media player screen and its background VideoPlayerService. Each test
 * builds the service by hand and registers its binder, so the screen's bind reaches that same
 * instance. The test then drives the screen's buttons, dialogs and touches, and checks the
 * service's player for playlist index, speed and track settings. Notifications are read through
 * the shadow NotificationManager. Their action intents are fed back into onStartCommand the way
 * the system would deliver them. The service must be built, by openPlayer or by the web test,
 * before `player` is read, and tearDown destroys whichever service a test built.
 */
package com.app.chromux

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.app.chromux.MediaSteps.addMedia
import com.app.chromux.MediaSteps.app
import com.app.chromux.MediaSteps.find
import com.app.chromux.MediaSteps.launchMedia
import com.app.chromux.MediaSteps.rows
import com.app.chromux.MediaSteps.titles
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import unnamed.ClickHandler

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Set by openPlayer or by the web test. It stays null in tests that start no service, and the
     * ?. in tearDown then skips destroy.
     */
    private var service: ServiceController<VideoPlayerService>? = null
    /**
     * Goes through the controller on each read. It throws if no service was built yet or the
     * service has not yet created its player.
     */
    private val player get() = service!!.get().player!!

    @After
    fun tearDown() {
        // Destroys the service and its player between tests, since each test builds a fresh one.
        service?.destroy()
    }

    @Test
    fun songOpensAtItsIndexInThePlaylistAndPlaysOnWhenThePlayerIsLeft() {
        // The returned store is shut down at the test's end.
        val store = MediaStoreByType.install()
        for (title in listOf("Song A", "Song B")) {
            // Each song is inserted into the audio collection with a ten-byte body. The block adds
            // IS_MUSIC = 1 to the row's values.
            addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title, "audio/mpeg", ByteArray(10)) {
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            }
        }
        val main = launchMedia()
        // Waits until both titles are listed in this order, so row 1 is Song B.
        waitFor { main.titles() == listOf("Song A", "Song B") }
        // Clicking the second row starts the player activity. openPlayer takes that recorded start
        // intent.
        main.rows(R.id.recycler_view)[1].performClick()
        val screen = openPlayer(shadowOf(app).nextStartedActivity)
        // The playlist holds both songs and opens at the clicked index, 1.
        assertEquals(2, player.mediaItemCount)
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals("Song B", screen.get().findViewById<TextView>(R.id.tv_music_title)!!.text.toString())
        // Previous moves from index 1 to index 0, Song A.
        screen.get().findViewById<View>(R.id.music_btn_prev)!!.performClick()
        assertEquals(0, player.currentMediaItemIndex)
        screen.get().findViewById<View>(R.id.music_btn_favorite)!!.performClick()
        // Favorites are a string set in POPUP_PREFS. The null default makes a missing set fail the
        // equality with the current item's URI.
        val favorites = context.getSharedPreferences("POPUP_PREFS", Context.MODE_PRIVATE).getStringSet("music_favorites", null)
        assertEquals(setOf(player.currentMediaItem!!.localConfiguration!!.uri.toString()), favorites)

        // Leaving the screen through pause, stop and destroy. No recorded stopService shows that
        // audio keeps the service running, unlike the video test below.
        screen.pause().stop().destroy()
        assertNull(shadowOf(app).nextStoppedService)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The notification follows the song now in the player
        waitFor { notifications.allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == "Song A" }
        val shown = notifications.allNotifications.single()
        // Its Close ends the playback and the notification
        service!!.get().onStartCommand(shadowOf(shown.actions[1].actionIntent).savedIntent, 0, 2)
        idle()
        // isStoppedBySelf shows the service called stopSelf on Close.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
        store.shutdown()
    }

    @Test
    fun videoControlsMoveThroughThePlaylistAndTakeTheSpeedAndScreenSettings() {
        // Written before the screen opens, because the screen reads these settings as it starts.
        // The speed is stored as a string.
        context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE).edit()
            .putString("vp_speed", "1.25").putBoolean("vp_keep_screen_on", false).apply()
        val screen = openPlayer(videoIntent())
        val activity = screen.get()
        assertEquals(1.25f, player.playbackParameters.speed)
        // keepScreenOn follows the false setting rather than staying on.
        assertFalse(activity.playerView.keepScreenOn)

        // Next and previous step the two-item playlist from 0 to 1 and back.
        activity.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(1, player.currentMediaItemIndex)
        activity.findViewById<View>(R.id.btn_prev).performClick()
        assertEquals(0, player.currentMediaItemIndex)

        // Opens the speed dialog, read below as the latest dialog.
        activity.findViewById<View>(R.id.btn_speed).performClick()
        // 1.5x is the sixth choice of the speed dialog
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 5, 5)
        assertEquals(1.5f, player.playbackParameters.speed)

        // A video stops with its screen unless background play is on
        screen.pause().stop().destroy()
        // The screen stopped VideoPlayerService itself when it was destroyed.
        assertEquals(VideoPlayerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun eachControlButtonRunsItsOwnAction() {
        val activity = openPlayer(videoIntent()).get()
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        fun text(id: Int) = activity.findViewById<MaterialButton>(id).text.toString()
        // Each click is followed by a check on a different button's label. A handler wired to the
        // wrong view would change that label: quality leaves rotation at Auto, and screenshot
        // leaves resize at Fit.
        click(R.id.btn_quality)
        assertEquals("Auto", text(R.id.btn_rotation))
        // Rotation steps from Auto to Land.
        click(R.id.btn_rotation)
        assertEquals("Land", text(R.id.btn_rotation))
        click(R.id.btn_screenshot)
        assertEquals("Fit", text(R.id.btn_resize))
        // Resize steps from Fit to Zoom.
        click(R.id.btn_resize)
        assertEquals("Zoom", text(R.id.btn_resize))
        // Subtitles start enabled, and one click turns them off.
        click(R.id.btn_subtitle)
        assertFalse(activity.subtitleManager.subtitlesEnabled)
        click(R.id.btn_speed)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        // Back leaves full screen first
        click(R.id.btn_fullscreen)
        activity.onBackPressedDispatcher.onBackPressed()
        // After one back press, full screen is off and the activity is still running.
        assertFalse(activity.isFullScreen || activity.isFinishing)
        // The screen's own back button finishes the activity.
        click(R.id.btn_video_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSubtitleLanguagePickedInTheChooserBecomesThePlayersTextLanguage() {
        val activity = openPlayer(videoIntent()).get()
        // As the chooser's list calls it: the second of its codes picked
        ClickHandler(arrayListOf("fr", "de"), activity.subtitleManager).onClick(null, 1)
        // Index 1 picks "de", which becomes the only preferred text language.
        assertEquals(listOf("de"), player.trackSelectionParameters.preferredTextLanguages)
    }

    @Test
    fun aDoubleTapInTheMiddleOfTheTurnedScreenDoesNotSeek() {
        val screen = openPlayer(videoIntent())
        // Switches the resources to landscape and delivers the configuration change to the running
        // activity.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange(context.resources.configuration, context.resources.displayMetrics)
        val view = screen.get().playerView
        // x is the horizontal middle of the turned screen, the zone a double tap must not seek
        // from.
        val x = screen.get().resources.displayMetrics.widthPixels / 2f
        val t = SystemClock.uptimeMillis()
        // Events go straight to the touch listener registered on the view. downTime marks each
        // gesture's start and eventTime its moment.
        fun touch(action: Int, down: Long, at: Long) = shadowOf(view).onTouchListener.onTouch(view, MotionEvent.obtain(down, at, action, x, 100f, 0))
        // Two taps in quick succession, with no idling between them
        touch(MotionEvent.ACTION_DOWN, t, t)
        touch(MotionEvent.ACTION_UP, t, t + 50)
        // The second tap begins 100 ms after the first lifts, well inside the double-tap timeout.
        touch(MotionEvent.ACTION_DOWN, t + 150, t + 150)
        touch(MotionEvent.ACTION_UP, t + 150, t + 200)
        // Playback began at 0, so a position under 10 000 ms shows no seek was applied.
        assertTrue(player.currentPosition < 10_000)
    }

    @Test
    fun webBackgroundPlayNotificationPausesAndPlaysThePage() {
        // Lets the service post its notification.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // An https VIEW intent opens the page in a web tab.
        val main = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/clip")))
        waitFor { main.shownFragment() is WebFragment }
        main.findViewById<View>(R.id.btn_top_menu).performClick()
        // The background-play switch in the top menu starts the service.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.switch_background_play).performClick()
        val start = shadowOf(app).nextStartedService
        assertTrue(start.getBooleanExtra("web_mode", false))
        // Builds the service from the recorded intent and runs its first start with startId 1.
        service = Robolectric.buildService(VideoPlayerService::class.java, start).create().startCommand(0, 1)
        val webView = main.shownFragment()!!.requireView().find(WebView::class.java)!!
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The toggle first reads "pause" while the page plays. After that intent is delivered, the
        // reposted notification's toggle reads "play".
        for (command in listOf("pause", "play")) {
            // Read fresh each round, because the notification is reposted after every command.
            val toggle = notifications.allNotifications.single().actions[0]
            assertEquals(command, toggle.title.toString().lowercase())
            service!!.get().onStartCommand(shadowOf(toggle.actionIntent).savedIntent, 0, 2)
            // Waits for the page script that calls p.pause() or p.play() on the WebView.
            waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains("p.$command()") == true }
        }
    }

    /** A two-video playlist opened at its first item, as the Media screen opens it. */
    private fun videoIntent() = Intent(context, AdvancedVideoPlayerActivity::class.java)
        .putExtra("video_path", "content://media/external/video/media/1")
        .putExtra("video_title", "Clip 1")
        .putExtra("media_type", "video")
        .putStringArrayListExtra("playlist_urls", arrayListOf("content://media/external/video/media/1", "content://media/external/video/media/2"))
        .putStringArrayListExtra("playlist_titles", arrayListOf("Clip 1", "Clip 2"))
        .putExtra("start_index", 0)

    /** The player screen, with the service it starts run and bound as the system does. */
    private fun openPlayer(intent: Intent): ActivityController<AdvancedVideoPlayerActivity> {
        // The service is created and its binder registered before the activity exists. The bind
        // that the activity makes as it is created then connects to this instance.
        val controller = Robolectric.buildService(VideoPlayerService::class.java).create()
        service = controller
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoPlayerService::class.java), controller.get().onBind(null)
        )
        // Only created here. The service start the activity requests is recorded by Robolectric
        // and is not run.
        val screen = Robolectric.buildActivity(AdvancedVideoPlayerActivity::class.java, intent).create()
        // Hands the recorded start intent to the service before the activity starts and resumes.
        controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        screen.start().resume().visible()
        // Runs the posted connection and player callbacks before the test reads anything.
        idle()
        return screen
    }
}
