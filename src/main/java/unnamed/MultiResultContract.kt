/*
 * Adapts one ActivityResultContract to three kinds of launch by switching on kind in createIntent,
 * parseResult and getSynchronousResult, so the input, intent and output types stay matched per
 * kind. Because input and output are typed Any?, callers must pass a Uri? for kind 0, a permission
 * String for kind 1, or an IntentSenderRequest otherwise, or the casts throw. Results come back as
 * a Uri?, a Boolean or an ActivityResult respectively.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

// kind 0 picks a document tree, 1 requests a single permission, anything else starts an intent sender
class MultiResultContract(val kind: Int) : ActivityResultContract<Any?, Any?>() {
    /**
     * Builds the intent that is launched when getSynchronousResult returned null.
     */
    override fun createIntent(context: Context, input: Any?): Intent {
        when (kind) {
            0 -> {
                val uri = input as Uri?
                val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                // The initial-folder extra is added only on API 26 and above, and only when a Uri
                // was given.
                if (Build.VERSION.SDK_INT >= 26 && uri != null) {
                    intent.putExtra("android.provider.extra.INITIAL_URI", uri)
                }
                return intent
            }
            1 -> {
                // A null input fails this cast; the single permission is wrapped in a one-element
                // array because the permissions extra holds an array.
                val str = input as String
                return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", arrayOf(str))
            }
            else -> {
                var request = input as IntentSenderRequest
                val intent = Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                val sendIntent = request.fillInIntent
                if (sendIntent != null) {
                    // Moves the options bundle from the fill-in intent onto the outer intent and
                    // strips it from the fill-in intent, so it is not carried in both places.
                    val bundleExtra = sendIntent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")
                    if (bundleExtra != null) {
                        intent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", bundleExtra)
                        sendIntent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")
                        if (sendIntent.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                            // With that flag set, the request is rebuilt from its intent sender,
                            // flags and mask only, so the fill-in intent is dropped.
                            request = IntentSenderRequest.Builder(request.intentSender).setFlags(request.flagsValues, request.flagsMask).build()
                        }
                    }
                }
                intent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request)
                if (Log.isLoggable("FragmentManager", 2)) {
                    intent.toString()
                }
                return intent
            }
        }
    }

    /**
     * The result code -1 equals Activity.RESULT_OK; any other code means cancel or failure.
     */
    override fun parseResult(i: Int, intent: Intent?): Any? {
        when (kind) {
            0 -> {
                if (i == -1) {
                    // The picked tree Uri travels as the intent's data; a null intent gives null.
                    return intent?.data
                }
                return null
            }
            1 -> {
                var z = false
                // Yields true as soon as any grant result is 0 (PERMISSION_GRANTED), so [-1, 0]
                // gives true; a null intent, a non-OK code or a missing array gives false.
                if (intent != null && i == -1) {
                    val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    if (grantResults != null) {
                        for (grantResult in grantResults) {
                            if (grantResult == 0) {
                                z = true
                                break
                            }
                        }
                    }
                }
                return z
            }
            else -> {
                // Passes the raw code and data through unchanged for the caller to inspect.
                return ActivityResult(i, intent)
            }
        }
    }

    /**
     * A non-null return delivers a result at once and skips launching the intent.
     */
    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? {
        when (kind) {
            0 -> {
                val uri = input as Uri?
                return null
            }
            1 -> {
                val str = input as String
                // An already granted permission returns true without showing any dialog.
                if (ContextCompat.checkSelfPermission(context, str) == 0) {
                    return SynchronousResult(true)
                }
                return null
            }
            else -> {
                super.getSynchronousResult(context, input)
                return null
            }
        }
    }
}
