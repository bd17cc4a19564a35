/*
 * Offers a single-choice dialog of eight playback rates and remembers the last choice. It reports
 * the choice through a callback and confirms it with a snackbar. Choosing a rate stores its index,
 * so the next dialog opens with that rate checked; Cancel only closes the dialog. Exceptions while
 * building or showing the dialog or the snackbar are swallowed.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar

class PlaybackSpeedController(
    private val activity: Activity
) {
    private val speeds = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /**
     * Index into speeds; 3 is 1.0x, so the first dialog shows normal speed checked.
     */
    private var selectedSpeedIndex = 3

    var onSpeedSelected: ((Float) -> Unit)? = null

    fun showSpeedDialog() {
        try {
            val speedOptions = speeds.map { "${it}x" }.toTypedArray()

            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Playback Speed")

            builder.setSingleChoiceItems(
                speedOptions,
                selectedSpeedIndex
            ) { dialog, which ->
                selectedSpeedIndex = which
                val speed = speeds[which]

                // The callback runs before the snackbar and the dismissal; with no callback set,
                // only the snackbar appears.
                onSpeedSelected?.invoke(speed)
                showSpeedSnackbar(speed)
                dialog.dismiss()
            }

            builder.setNegativeButton(
                "Cancel",
                DismissClickListener()
            )

            val dialog = builder.create()
            dialog.show()

        } catch (_: Exception) {
        }
    }

    fun showSpeedSnackbar(speed: Float) {
        try {
            // For 0.5f the message reads "Slow Motion: 0.5x"; exactly 1.0f falls through to the
            // normal-speed text.
            val message = when {
                speed < 1.0f -> "Slow Motion: ${speed}x"
                speed > 1.0f -> "Fast Forward: ${speed}x"
                else -> "Normal Speed: ${speed}x"
            }

            // Anchors to the activity's content root view.
            val snackbar = Snackbar.make(
                activity.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_SHORT
            )
            snackbar.show()

        } catch (_: Exception) {
        }
    }

}

// Closes the dialog whose button was pressed.
class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
