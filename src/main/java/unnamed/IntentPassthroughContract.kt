package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class IntentPassthroughContract : ActivityResultContract<Intent, ActivityResult>() {
    /**
     * The caller's intent is launched exactly as given.
     */
    override fun createIntent(context: Context, input: Intent): Intent = input
    /**
     * The result code and data are returned without interpretation.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
}
