/*
 * File callback: kind 0 opens the file, and any other kind shows the fragment's options dialog.
 */
package unnamed

import com.app.chromux.VaultFragment

import java.io.File

class VaultFileAction(private val fragment: VaultFragment, private val kind: Int) : (File) -> Unit {
    override fun invoke(file: File) {
        when (kind) {
            0 -> fragment.openFile(file)
            else -> fragment.showOptionsDialog(file)
        }
    }
}
