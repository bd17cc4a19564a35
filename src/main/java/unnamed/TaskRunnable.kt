/*
 * Packs a deferred callback into one Runnable: each constructor stores a subject, an int and an
 * object argument, and run casts them according to kind. Kinds 0 to 4 deliver a bundle result, an
 * activity result, a failed intent sender launch, permission check results or a font failure. Kind
 * 5 notifies emoji init callbacks, and any other kind finishes a swipe once row animations end,
 * reposting itself until then. Arguments must match the kind's expected types, or run throws
 * ClassCastException. The small types at the end carry the listener and the row state the swipe
 * branch reads.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback
import androidx.core.content.res.ResourcesCompat.FontCallback
import androidx.core.util.Preconditions
import androidx.emoji2.text.EmojiCompat.InitCallback
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Runs one of several deferred tasks, picked by [kind]. */
class TaskRunnable : Runnable {
    /**
     * Picks the branch in run; nothing in this file changes it after construction.
     */
    @JvmField
    var kind: Int
    /**
     * Receiver of the work, such as a listener, registry, activity, throwable or swipe host,
     * depending on kind.
     */
    @JvmField
    val subject: Any?
    @JvmField
    val intArg: Int
    /**
     * Payload for the kind, such as a bundle, synchronous result, exception, permission array,
     * font callback, callback list or row state.
     */
    @JvmField
    val objectArg: Any?

    constructor(initCallback: InitCallback?, i: Int) : this(
        listOf(initCallback.also { Preconditions.checkNotNull(it, "initCallback cannot be null") }!!), i, null
    )

    /**
     * Kind 5 constructor; intArg 1 means success, and any other value means failure reported with
     * throwable.
     */
    constructor(initCallbacks: List<InitCallback>?, i: Int, throwable: Throwable?) {
        kind = 5
        // Throws NullPointerException with this message if the list is null, before anything is
        // copied.
        Preconditions.checkNotNull(initCallbacks, "initCallbacks cannot be null")
        // Copies the list, so later changes to the caller's list do not change who is notified.
        objectArg = ArrayList(initCallbacks!!)
        intArg = i
        subject = throwable
    }

    /**
     * With no throwable, a failure value of i makes each callback's onFailed receive null.
     */
    constructor(initCallbacks: ArrayList<InitCallback>?, i: Int) : this(initCallbacks, i, null)

    /**
     * The two general constructors differ only in argument order; both let the caller choose kind
     * directly.
     */
    constructor(subject: Any?, intArg: Int, objectArg: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.intArg = intArg
        this.objectArg = objectArg
    }

    constructor(subject: Any?, objectArg: Any?, intArg: Int, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.objectArg = objectArg
        this.intArg = intArg
    }

    override fun run() {
        when (kind) {
            // Kind 0 passes intArg as the result code and objectArg as the optional bundle.
            0 -> {
                (this.subject as BundleResultListener).onResult(this.intArg, this.objectArg as Bundle?)
                return
            }
            1 -> {
                val registry = this.subject as ActivityResultRegistry
                // Kind 1 delivers a result the contract produced without launching anything, with
                // intArg as the request code.
                val result = (this.objectArg as SynchronousResult<*>).value
                // A result code with no registered key is ignored. With no live callback, the
                // registry keeps the result as pending so a later registration can receive it.
                registry.dispatchResult(this.intArg, result)
            }
            // Kind 2 reports a failed intent sender launch as RESULT_CANCELED, attaching the
            // exception, which may be null, to an intent with the request action.
            2 -> {
                val registry = this.subject as ActivityResultRegistry
                val exception = this.objectArg as IntentSender.SendIntentException?
                registry.dispatchResult(this.intArg, Activity.RESULT_CANCELED, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception))
            }
            // Kind 3 answers a permission request with no dialog: for permissions A and B where
            // only A is granted, results become PERMISSION_GRANTED then PERMISSION_DENIED, in the
            // same order.
            3 -> {
                val permissions = this.objectArg as Array<String>
                val results = IntArray(permissions.size)
                val activity = this.subject as Activity
                val packageManager = activity.packageManager
                val packageName = activity.packageName
                var index = 0
                val length = permissions.size
                while (index < length) {
                    results[index] = packageManager.checkPermission(permissions[index], packageName)
                    index++
                }
                (activity as OnRequestPermissionsResultCallback).onRequestPermissionsResult(intArg, permissions, results)
                return
            }
            4 -> {
                val fontCallback = this.objectArg as FontCallback?
                if (fontCallback != null) {
                    // Kind 4 hands intArg on as the failure reason; a null callback makes this
                    // kind do nothing.
                    fontCallback.onFontRetrievalFailed(this.intArg)
                }
                return
            }
            5 -> {
                val callbacks = this.objectArg as List<InitCallback>
                // Each callback in the copied list hears success only when intArg is 1; any other
                // value sends failure with subject as the throwable.
                if (this.intArg != 1) {
                    for (callback in callbacks) {
                        callback.onFailed(this.subject as Throwable?)
                    }
                    return
                } else {
                    for (callback in callbacks) {
                        callback.onInitialized()
                    }
                    return
                }
            }
            else -> {
                // Any other kind finishes a swipe; it quietly stops if the list is detached, the
                // row state was cancelled, or the holder has no adapter position.
                val host = this.subject as RecyclerAdapterHost
                val recyclerView = host.recyclerView
                if (recyclerView != null && recyclerView.isAttachedToWindow) {
                    val viewHolderState = this.objectArg as ViewHolderState
                    if (!viewHolderState.cancelled) {
                        val viewHolder = viewHolderState.viewHolder
                        // NO_POSITION means the holder is no longer bound to an adapter item.
                        val absoluteAdapterPosition: Int = viewHolder.absoluteAdapterPosition
                        if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                            val itemAnimator = host.recyclerView.itemAnimator
                            // While the animator runs or any row has not ended, the task posts
                            // itself again to the view's message queue and checks on a later pass.
                            if (itemAnimator == null || !itemAnimator.isRunning) {
                                val states = host.viewHolderStates
                                val size = states.size
                                var allEnded = true
                                var index = 0
                                // Stops at the first row whose animation has not ended; an empty
                                // list counts as all ended.
                                while (true) {
                                    if (index >= size) {
                                        break
                                    } else if (!states[index].ended) {
                                        allEnded = false
                                        break
                                    } else {
                                        index++
                                    }
                                }
                                if (allEnded) {
                                    // Every pending animation has ended, so the swiped item can be removed now
                                    val callback = host.callback as SwipeToDeleteCallback
                                    // The host's callback must be a SwipeToDeleteCallback, or the
                                    // cast before this call throws.
                                    callback.onSwiped(viewHolder, this.intArg)
                                    return
                                } else {
                                    host.recyclerView.post(this)
                                    return
                                }
                            }
                            host.recyclerView.post(this)
                            return
                        }
                        return
                    }
                    return
                }
                return
            }
        }
    }
}

/** Receives a result code with its optional data. */
fun interface BundleResultListener {
    fun onResult(resultCode: Int, resultData: Bundle?)
}

/** What the deferred swipe dispatch reads of its item touch helper. */
class RecyclerAdapterHost(
    val recyclerView: RecyclerView,
    val callback: ItemTouchHelper.Callback,
    val viewHolderStates: List<ViewHolderState>
)

/** The recover animation state of one swiped row. */
class ViewHolderState(val viewHolder: RecyclerView.ViewHolder) {
    /**
     * A cancelled state makes the deferred swipe stop without acting.
     */
    var cancelled = false
    /**
     * The swipe waits until every row state in the host's list has this set.
     */
    var ended = false
}
