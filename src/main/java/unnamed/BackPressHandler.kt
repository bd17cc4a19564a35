package unnamed

/** A fragment that handles back itself; true when it consumed the press. */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
