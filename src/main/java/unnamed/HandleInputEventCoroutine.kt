package unnamed

import android.net.Uri
import android.view.InputEvent

/**
 * The URI and input event are captured at construction and forwarded unchanged to the handler.
 */
class HandleInputEventCoroutine(private val owner: TabController, private val uri: Uri, private val inputEvent: InputEvent) {

    suspend fun handleInputEvent() {
        owner.handler.handleInputEvent(this.uri, this.inputEvent)
    }
}
