/*
 * Lists the encrypted files held by SecureVaultManager and lets the user open, restore or
 * permanently delete them. loadFiles fetches the hidden files and installs a fresh VaultAdapter
 * each time, so calling it again after a restore or delete is what refreshes the screen. A tap
 * decrypts the file to a temporary copy and passes its path to AdvancedVideoPlayerActivity, with a
 * media type chosen from the extension. A long press opens the restore/delete dialog. Display
 * names drop the .enc suffix, and the same extension lists drive both the player mode and the icon
 * tint.
 */
package com.app.chromux

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.chromux.databinding.FragmentVaultBinding
import com.app.chromux.utils.SecureVaultManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class VaultFragment : Fragment() {

    /**
     * The binding is set in onCreateView and cleared in onDestroyView so the fragment holds no
     * views after they are destroyed. Later uses go through ?. because the dialog callbacks can
     * run after that point.
     */
    private var binding: FragmentVaultBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVaultBinding.inflate(inflater, container, false)
        // The binding was assigned on the line above, so !! cannot fail here.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.btnBack?.setOnClickListener { parentFragmentManager.popBackStack() }
        loadFiles()
    }

    private fun loadFiles() {
        val ctx = requireContext()
        val files = SecureVaultManager.getHiddenFiles(ctx)
        // When the vault is empty, only the empty message is shown. Otherwise, a new layout
        // manager and adapter replace whatever the list showed before.
        if (files.isEmpty()) {
            binding?.emptyText?.visibility = View.VISIBLE
            binding?.recyclerVault?.visibility = View.GONE
        } else {
            binding?.emptyText?.visibility = View.GONE
            binding?.recyclerVault?.visibility = View.VISIBLE
            binding?.recyclerVault?.layoutManager = LinearLayoutManager(context)
            // A short tap opens the file, and a long press shows the options dialog.
            binding?.recyclerVault?.adapter = VaultAdapter(files, { openFile(it) }, { showOptionsDialog(it) })
        }
    }

    fun openFile(file: File) {
        val ctx = requireContext()
        // A null result and a missing temporary file are both reported as a decryption failure.
        val tempFile = SecureVaultManager.getDecryptedTempFile(ctx, file)

        if (tempFile != null && tempFile.exists()) {
            // Strip .enc for the display title
            var title = file.name.removeSuffix(".enc")
            // An underscore is turned into a space only when the name has no dot. For example,
            // "my_clip.mp4.enc" stays "my_clip.mp4", while "holiday_photo.enc" becomes "holiday
            // photo".
            if (title.contains("_") && !title.contains(".")) {
                title = title.replace("_", " ")
            }

            // With no dot, substringAfterLast returns the whole name. For example, "holiday photo"
            // matches no list and ends in the unsupported-format toast.
            val ext = title.substringAfterLast('.').trim().lowercase()

            if (listOf("jpg", "jpeg", "png", "webp", "gif").contains(ext)) {
                val intent = Intent(requireContext(), AdvancedVideoPlayerActivity::class.java)
                intent.putExtra("video_path", "file://${tempFile.absolutePath}")
                intent.putExtra("video_title", title)
                intent.putExtra("media_type", "photo")
                startActivity(intent)
            } else if (listOf("mp4", "mkv", "webm", "avi", "mov", "3gp").contains(ext)) {
                val intent = Intent(requireContext(), AdvancedVideoPlayerActivity::class.java)
                intent.putExtra("video_path", "file://${tempFile.absolutePath}")
                intent.putExtra("video_title", title)
                intent.putExtra("media_type", "video")
                startActivity(intent)
            } else if (listOf("mp3", "wav", "m4a", "aac").contains(ext)) {
                val intent = Intent(requireContext(), AdvancedVideoPlayerActivity::class.java)
                intent.putExtra("video_path", "file://${tempFile.absolutePath}")
                intent.putExtra("video_title", title)
                intent.putExtra("media_type", "music")
                startActivity(intent)
            } else {
                Toast.makeText(context, "Secure format not supported in internal player", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Decryption failed", Toast.LENGTH_SHORT).show()
        }
    }

    fun showOptionsDialog(file: File) {
        // Item 0 restores the file and item 1 deletes it, but only after a second confirmation
        // dialog. Each path reloads the list afterwards.
        AlertDialog.Builder(requireContext())
            .setTitle(file.name)
            .setItems(arrayOf("Unhide (Restore)", "Delete Permanently")) { _, which ->
                if(which==0) {
                    val ctx = requireContext()
                    // unhideFile reports success as a Boolean; the list is reloaded only when it
                    // succeeds.
                    if(SecureVaultManager.unhideFile(ctx, file)) {
                        Toast.makeText(context, "Restored to Downloads", Toast.LENGTH_SHORT).show()
                        loadFiles() // Refresh
                    } else Toast.makeText(context, "Failed to restore", Toast.LENGTH_SHORT).show()
                } else if(which==1) {
                    AlertDialog.Builder(requireContext()).setTitle("Delete?").setMessage("Irreversible action.")
                        .setPositiveButton("Delete") { _, _ -> file.delete(); loadFiles() }
                        .setNegativeButton("Cancel", null).show()
                }
            }.show()
    }

    // Inner Class Adapter
    inner class VaultAdapter(
        private val files: List<File>,
        private val onClick: (File) -> Unit,
        private val onLongClick: (File) -> Unit
    ) : RecyclerView.Adapter<VaultAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.txt_name)
            val details: TextView = v.findViewById(R.id.txt_details)
            val icon: ImageView = v.findViewById(R.id.img_icon)
        }

        override fun getItemCount() = files.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vault_file, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val file = files[position]
            // The name is cleaned the same way as in openFile, so the shown title matches what the
            // player receives.
            var name = file.name.removeSuffix(".enc")
            
            if (name.contains("_") && !name.contains(".")) {
                name = name.replace("_", " ")
            }
            
            holder.title.text = name
            
            val len = file.length()
            // Sizes above 1 MiB show one decimal in MB; for example, 3,670,016 bytes gives "3.5
            // MB". Smaller sizes use integer division into KB, so 800 bytes shows "0 KB" and
            // exactly 1,048,576 bytes shows "1024 KB".
            val sizeStr = if (len > 1024 * 1024) String.format("%.1f MB", len / (1024.0 * 1024.0)) else "${len / 1024} KB"
            
            // If date formatting throws, dateStr stays empty and the details line ends right after
            // the bullet.
            var dateStr = ""
            try {
                // The pattern uses the device's default locale for the month abbreviation.
                val dateFormat = SimpleDateFormat("MMM dd, yyyy")
                dateStr = dateFormat.format(Date(file.lastModified()))
            } catch (e: Exception) { }
            
            holder.details.text = "$sizeStr • $dateStr"
            
            val ext = name.substringAfterLast('.').trim().lowercase()
            // The icon tint follows the same extension groups that openFile uses to choose photo,
            // video or music; any other extension, including a dot-less name, gets the last
            // colour.
            val iconColor = when {
                listOf("jpg", "jpeg", "png", "webp", "gif").contains(ext) -> Color.parseColor("#00FF99") // Booming Green
                listOf("mp4", "mkv", "webm", "avi", "3gp", "mov").contains(ext) -> Color.parseColor("#FF5252") // Rose Red
                listOf("mp3", "wav", "m4a", "aac").contains(ext) -> Color.parseColor("#E040FB") // Electric Purple
                else -> Color.parseColor("#00E5FF") // Cyan Blue
            }
            holder.icon.setColorFilter(iconColor)
            
            holder.itemView.setOnClickListener { onClick(file) }
            // Returning true consumes the long press, so a normal click does not also fire.
            holder.itemView.setOnLongClickListener { onLongClick(file); true }
        }
    }
}
