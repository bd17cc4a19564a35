package unnamed

import android.animation.Animator
import android.util.Log
import android.view.MenuItem

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.app.chromux.utils.NavigationHelper
import com.google.android.material.navigation.NavigationBarView

/**
 * EventRelay
 *
 * This class acts as a relay for various functional interface callbacks
 * within ExoPlayer, AndroidX, and Navigation components.
 *
 * It keeps the original receiver/target and the payload, then forwards
 * invocation calls to the original object with the correct parameters.
 *
 * This class uses a "kind" id to distinguish between different callback types.
 * The kinds are listed below.
 */
@Suppress("UNCHECKED_CAST")
class EventRelay(
    private val kind: Int,
    private val target: Any?,
    private val payload: Any?
) : ListenerSet.Event<AnalyticsListener>, CancelListener, DefaultTrackSelector.TrackInfo.Factory<Nothing>, ListenerSet.IterationFinishedEvent<AnalyticsListener>, NavigationBarView.OnItemSelectedListener, Task<Any?> {

    // --- CancelListener ---
    /**
     * Ends the animator and converts the operation to a string if FragmentManager logging is enabled.
     */
    override fun onCancel() {
        // Only relays built with an Animator target and a SpecialEffectOperation payload can take
        // this call; any other relay fails these casts.
        val animator = target as Animator
        val operation = payload as SpecialEffectOperation
        animator.end()
        // 2 is Log.VERBOSE.
        if (Log.isLoggable("FragmentManager", 2)) {
            operation.toString()
        }
    }

    // --- TrackSelector Factory ---
    /**
     * Creates a list of track info for renderer selection.
     * Calls either g or d method depending on kind.
     */
    override fun create(
        rendererIndex: Int,
        trackGroup: TrackGroup,
        capabilities: IntArray
    ): List<Nothing> {
        // Kind 12 needs an IntArray payload. Every other kind here needs a String, and a payload
        // of the wrong type throws ClassCastException.
        val parameters = target as DefaultTrackSelector.Parameters?
        return if (kind != 12) {
            // g method
            DefaultTrackSelector.g(parameters, payload as String?, rendererIndex, trackGroup, capabilities) as List<Nothing>
        } else {
            // d method
            DefaultTrackSelector.d(parameters, payload as IntArray?, rendererIndex, trackGroup, capabilities) as List<Nothing>
        }
    }

    // --- Task Execution ---
    /**
     * Deletes the given events or records dropped events, depending on kind; returns null.
     */
    override fun execute(): Any? {
        val sink = target as EventSink
        // Kind 16 deletes stored events by id. Every other kind treats the payload as a map from
        // name to count and records each entry as a dropped event.
        return if (kind != 16) {
            val entityMap = payload as Map<*, *>
            val iterator = entityMap.entries.iterator()
            while (iterator.hasNext()) {
                val nextEntry = iterator.next()
                (sink.store as EventStore).recordDroppedEvent(
                    StoredEvent(
                        (nextEntry.key as String),
                        (nextEntry.value as Int).toLong(),
                        PayloadType.INVALID_PAYLOD
                    )
                )
            }
            null
        } else {
            val entityList = payload as Iterable<*>
            val writer = sink.writer as EventStore
            // With no ids, no statement is built or run.
            if (entityList.iterator().hasNext()) {
                // The ids from toIdList are joined into the SQL text, not bound as arguments.
                val statement = "DELETE FROM events WHERE _id in " + EventStore.toIdList(entityList)
                writer.getDatabase().compileStatement(statement).execute()
            }
            null
        }
    }

    // --- Playback Listener ---
    /**
     * Invokes various player listener callbacks based on kind.
     */
    override fun invoke(event: AnalyticsListener) {
        // The same event time goes to every branch; only the payload type changes with kind.
        val eventTime = target as AnalyticsListener.EventTime?
        when (kind) {
            1 -> DefaultAnalyticsCollector.U(eventTime, payload as PlaybackParameters?, event)
            2 -> DefaultAnalyticsCollector.h0(eventTime, payload as Tracks?, event)
            3 -> DefaultAnalyticsCollector.B(eventTime, payload as CueGroup?, event)
            4 -> DefaultAnalyticsCollector.r(eventTime, payload as TrackSelectionParameters?, event)
            5 -> DefaultAnalyticsCollector.j0(eventTime, payload as Player.Commands?, event)
            7 -> DefaultAnalyticsCollector.l0(eventTime, payload as AudioAttributes?, event)
            8 -> DefaultAnalyticsCollector.e0(eventTime, payload as Metadata?, event)
            9 -> DefaultAnalyticsCollector.Y(eventTime, payload as List<Nothing>?, event)
            10 -> DefaultAnalyticsCollector.c0(eventTime, payload as DeviceInfo?, event)
            else -> DefaultAnalyticsCollector.f(eventTime, payload as VideoSize?, event)
        }
    }

    // --- Navigation Item Selection ---
    /**
     * Forwards menu item selection to the NavigationHelper logic.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The payload is the selection lambda passed on to the helper, and its Boolean result is
        // returned as this listener's answer.
        return NavigationHelper.handleBottomNavSelection(target as NavigationHelper, payload as (MenuItem) -> Boolean, item)
    }

    // --- Analytics Callback Forwarding ---
    /**
     * Forwards the iteration-finished event to DefaultAnalyticsCollector.G.
     */
    override fun invoke(listener: AnalyticsListener, flags: FlagSet) {
        // The target is the collector itself and the payload is the player, either of which may be
        // null.
        DefaultAnalyticsCollector.G(target as DefaultAnalyticsCollector?, payload as Player?, listener, flags)
    }
}

/*
USAGE/EVENT/CALLBACK TYPES (kind ids):

- EventRelay.kind == 1:    PlaybackParameters callback (to U)
- EventRelay.kind == 2:    Tracks callback (to h0)
- EventRelay.kind == 3:    CueGroup callback (to B)
- EventRelay.kind == 4:    TrackSelectionParameters callback (to r)
- EventRelay.kind == 5:    Player.Commands callback (to j0)
- EventRelay.kind == 7:    AudioAttributes callback (to l0)
- EventRelay.kind == 8:    Metadata callback (to e0)
- EventRelay.kind == 9:    List callback (to Y)
- EventRelay.kind == 10:   DeviceInfo callback (to c0)
- other listener kinds:    VideoSize callback (to f)
- EventRelay.kind == 12:   IntArray payload (Factory, to d); other factory kinds take a String (to g)
- EventRelay.kind == 16:   Iterable of events deleted on execute; other task kinds record dropped events from a Map<String, Int>
*/
