/*
 * Routes dialog clicks to handler methods chosen by the integer type, so one listener class serves
 * several dialogs. The two payload fields are cast per type, and their order differs by case: type
 * 2 takes the input layout first and the fragment second. Type 7, built by the secondary
 * constructor, sets a subtitle language on the picker's player.
 */
package unnamed

import android.content.DialogInterface
import com.app.chromux.DownloadsFragment
import com.app.chromux.HistoryFragment
import com.app.chromux.MainActivity
import com.app.chromux.MediaFragment
import com.app.chromux.SettingsFragment
import com.google.android.material.textfield.TextInputLayout

class ClickHandler(
    val type: Int,
    val first: Any?,
    val second: Any?
) : DialogInterface.OnClickListener {

    /**
     * Stores the picker as first and the code list as second, which matches the casts in the
     * fallback branch.
     */
    constructor(languageCodes: ArrayList<*>, selector: LanguagePicker) : this(7, selector, languageCodes)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> DownloadsFragment.onListDialogClick(first as DownloadsFragment, second as List<*>, dialog, which)
            1 -> DownloadsFragment.DownloadsAdapter.DownloadViewHolder.onItemDialogClick(
                first as DownloadsFragment,
                second as DownloadItem,
                dialog,
                which
            )
            2 -> HistoryFragment.onInputDialogClick(first as TextInputLayout, second as HistoryFragment, dialog, which)
            3 -> MainActivity.onPinDialogClick(first as MainActivity, second as TextPrompt, dialog, which)
            4 -> MediaFragment.onItemDialogClick(first as MediaFragment, second as MediaItem, dialog, which)
            5 -> MediaFragment.onListDialogClick(first as MediaFragment, second as List<*>, dialog, which)
            6 -> SettingsFragment.onOptionsDialogClick(
                first as Array<String>,
                second as SettingsFragment,
                dialog,
                which
            )
            else -> {
                val languageCodes = second as List<*>
                val selector = first as LanguagePicker
                // which is the tapped row index, so the code list must follow the dialog's item
                // order; for example, which 2 picks the third code.
                val selectedCode = languageCodes[which] as String?
                try {
                    // The chosen code becomes the player's preferred subtitle language
                    selector.player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setPreferredTextLanguage(selectedCode).build() }
                    // Finds the display name by matching each pair's first element against the
                    // code, falling back to "Unknown" when none matches.
                    val languageName = selector.languages.firstOrNull { it.first == selectedCode }?.second ?: "Unknown"
                    selector.showMessage("Language set to: $languageName")
                } catch (e: Exception) {
                }
            }
        }
    }
}
