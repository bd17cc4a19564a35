package unnamed

import com.app.chromux.MediaFragment

/**
 * Click handler for a media item whose meaning is fixed by the action code at construction.
 */
class MediaItemAction(
    private val fragment: MediaFragment,
    private val action: Int,
) : (MediaItem) -> Unit {
    /**
     * One instance serves one action, so tapping and hiding need separate instances.
     */
    override fun invoke(item: MediaItem) {
        // 0 opens the item, any other value asks whether to hide it
        when (action) {
            0 -> fragment.openMediaItem(item)
            else -> fragment.showHideConfirmation(item)
        }
    }
}
