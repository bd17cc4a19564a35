package unnamed

import android.content.Context
import android.net.Uri
import android.view.View

/**
 * View lookups for the binding classes and a one-column ContentResolver query.
 */
object ViewLookups {
    /** The view with [id] under [root] (the root included), or null. */
    @JvmStatic
    fun <T : View> findChildView(id: Int, root: View): T? = root.findViewById(id)

    /**
     * This is the same lookup as findChildView. Both search the root and all its descendants.
     */
    @JvmStatic
    fun <T : View> findView(id: Int, root: View): T? = root.findViewById(id)

    /** The string in [column] of the first row that [uri] returns, or null. */
    @JvmStatic
    fun queryStringColumn(context: Context, uri: Uri, column: String): String? =
        try {
            // The projection holds only the asked column, so it is index 0. use closes the cursor
            // even when reading throws.
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            // A failure such as a SecurityException gives null, just like an empty result.
            null
        }
}
