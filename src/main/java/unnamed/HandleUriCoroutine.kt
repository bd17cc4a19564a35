package unnamed

import android.net.Uri

class HandleUriCoroutine(private val owner: TabController, private val uri: Uri) {

    suspend fun handleUri() {
        // This only forwards the URI to the owner's handler, and it suspends until the handler
        // call returns.
        owner.handler.handleUri(this.uri)
    }
}
