/*
 * Shows the download records from DownloadRepository as a list of rows, each with its progress and
 * its own controls. A coroutine tied to the view collects the repository's flow, and every
 * emission goes through show. Show maps the records to DownloadItem rows for DownloadsAdapter and
 * switches between the list, the spinner and the empty state; a swipe-to-refresh reads all records
 * once instead. Row buttons call back into the fragment: pause, resume and cancel become intents
 * to DownloadService, delete and clear-all first ask in a dialog whose positive button is a
 * ClickHandler, and a completed row opens its file through an ACTION_VIEW intent.
 */
package com.app.chromux

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.databinding.FragmentDownloadsBinding
import com.app.chromux.databinding.ItemDownloadBinding
import com.app.chromux.service.DownloadService
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.launch
import unnamed.ClickHandler
import unnamed.DownloadItem
import unnamed.DownloadRecord
import unnamed.DownloadRemoveAction
import unnamed.DownloadRepository
import unnamed.DownloadStatus
import unnamed.DownloadsDeleteAction

/**
 * Lists the downloads that DownloadRepository keeps, newest first, with their progress and
 * per-item controls; the running work itself stays in DownloadService.
 */
class DownloadsFragment : Fragment() {

    private var _binding: FragmentDownloadsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Created once with the fragment, so it outlives each view; onDestroyView detaches it from the
     * old RecyclerView.
     */
    private val adapter = DownloadsAdapter(this)

    // Entries that the system download manager holds are removed through it (DownloadRemoveAction)
    val downloadManager: DownloadManager?
        get() = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager

    companion object {
        // "Clear" in the clear-all confirmation (ClickHandler type 0): the ids of the listed records
        fun onListDialogClick(fragment: DownloadsFragment, ids: List<*>, dialog: DialogInterface?, which: Int) {
            // Only the String ids pass the filter, so anything else in the list is dropped before
            // the delete runs on the fragment's lifecycle scope.
            fragment.lifecycleScope.launch(block = DownloadsDeleteAction(ids.filterIsInstance<String>(), fragment))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentDownloadsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { refresh() }
        binding.btnClearAll.setOnClickListener { confirmClearAll() }
        // The spinner stays up until the first list reaches show, which hides it.
        binding.progressBar.visibility = View.VISIBLE
        // The repository's flow carries every record change, so progress shows as it is written
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs in the view's lifecycle scope, so it is cancelled with the view,
            // before binding is cleared in onDestroyView.
            DownloadRepository.observeDownloads(requireContext()).collect { show(it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter releases the old RecyclerView, which the longer-lived adapter
        // would otherwise keep referenced through its observer.
        binding.recyclerView.adapter = null
        _binding = null
    }

    private fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            // A one-off read, sorted newest first by lastUpdated; the swipe layout's spinner is
            // stopped only after the list is shown.
            show(DownloadRepository.getAllRecords(requireContext()).sortedByDescending { it.lastUpdated })
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun show(records: List<DownloadRecord>) {
        // Each record becomes a row item, and the adapter then redraws every row.
        adapter.submit(records.map { it.toItem() })
        binding.progressBar.visibility = View.GONE
        // The empty state and the list are always opposite, so exactly one of them is visible
        // after any update.
        binding.emptyState.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        binding.recyclerView.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
    }

    // The size is the total once the server gave it, else the bytes written so far
    private fun DownloadRecord.toItem() = DownloadItem(
        id, fileName, destinationPath ?: tempPath ?: "", if (totalBytes > 0) totalBytes else downloadedBytes,
        lastUpdated, mimeType, status.name, if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0,
        downloadedBytes, totalBytes
    )

    private fun confirmClearAll() {
        // The ids come from the rows shown now, so records written after the last update are not
        // in this list.
        val ids = adapter.items.map { it.id }
        if (ids.isEmpty()) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Clear all downloads?")
            .setMessage("The list is emptied; downloaded files stay on the device.")
            .setPositiveButton("Clear", ClickHandler(0, this, ids))
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Pause, resume and cancel go to the service, which runs the downloads
    internal fun sendToService(action: String, item: DownloadItem) {
        // The record id travels as EXTRA_RECORD_ID, and the action string tells the service what
        // to do with that record.
        val intent = Intent(requireContext(), DownloadService::class.java)
            .setAction(action)
            .putExtra(DownloadService.EXTRA_RECORD_ID, item.id)
        requireContext().startService(intent)
    }

    internal fun open(item: DownloadItem) {
        val context = requireContext()
        try {
            // A content uri opens as it is; a file path goes through the app's FileProvider
            val uri = if (item.path.startsWith("content://")) Uri.parse(item.path)
            else FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(item.path))
            // The read grant lets the chosen viewer open the uri without its own storage
            // permission. Any failure ends in the toast below, including no app for the type or a
            // path outside the FileProvider's configured roots.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, item.type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            Toast.makeText(context, "Cannot open ${item.name}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the rows as a plain list and hands the fragment to each holder, so that button presses
     * reach it.
     */
    class DownloadsAdapter(private val fragment: DownloadsFragment) :
        RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder>() {

        var items: List<DownloadItem> = emptyList()
            private set

        @SuppressLint("NotifyDataSetChanged")
        fun submit(list: List<DownloadItem>) {
            items = list
            // Every row is rebound on each update, so the list shows live progress but runs no
            // change animations.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)
            // The binding checks the row's views but keeps none, so the holder looks them up
            ItemDownloadBinding.bind(view)
            return DownloadViewHolder(view, fragment)
        }

        /**
         * A holder is rebound whenever it is reused for another position, so bind must set every
         * view and listener each time.
         */
        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        class DownloadViewHolder(view: View, private val fragment: DownloadsFragment) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.download_name)
            private val size: TextView = view.findViewById(R.id.download_size)
            private val date: TextView = view.findViewById(R.id.download_date)
            private val pauseResume: MaterialButton = view.findViewById(R.id.btn_pause_resume)
            private val cancel: MaterialButton = view.findViewById(R.id.btn_cancel)
            private val delete: ImageButton = view.findViewById(R.id.btn_delete)

            companion object {
                // "Delete" in the delete confirmation (ClickHandler type 1): the file goes with its record
                fun onItemDialogClick(fragment: DownloadsFragment, item: DownloadItem, dialog: DialogInterface?, which: Int) {
                    val context = fragment.requireContext()
                    // The record is removed whatever happened to the file, because runCatching
                    // swallows a failure of any of the three deletes.
                    runCatching {
                        val uri = Uri.parse(item.path)
                        when {
                            !item.path.startsWith("content://") -> File(item.path).delete()
                            DocumentsContract.isDocumentUri(context, uri) -> DocumentsContract.deleteDocument(context.contentResolver, uri)
                            else -> context.contentResolver.delete(uri, null, null)
                        }
                    }
                    // Launched on the fragment's lifecycle scope, not the view's, so the removal
                    // goes on if the view is torn down after the dialog.
                    fragment.lifecycleScope.launch(block = DownloadRemoveAction(fragment, item))
                }
            }

            fun bind(item: DownloadItem) {
                val context = itemView.context
                // item.status holds the enum name written by toItem, so valueOf maps it back.
                val status = DownloadStatus.valueOf(item.status)
                // Pending counts as active: it can be paused and cannot be deleted.
                val active = status == DownloadStatus.DOWNLOADING || status == DownloadStatus.PENDING
                name.text = item.name
                // An unfinished download with a known total shows its progress, such as 25% for
                // 512 of 2048 bytes; a completed one, or one whose total is unknown, shows only
                // item.size.
                size.text = if (status != DownloadStatus.COMPLETED && item.totalBytes > 0) {
                    "${item.progress}% • ${Formatter.formatFileSize(context, item.downloadedBytes)} / " +
                        Formatter.formatFileSize(context, item.totalBytes)
                } else {
                    Formatter.formatFileSize(context, item.size)
                }
                // The status name keeps one capital, so DOWNLOADING reads as Downloading, and a
                // relative time from item.date follows it.
                date.text = "${status.name.lowercase().replaceFirstChar { it.uppercase() }} • " +
                    DateUtils.getRelativeTimeSpanString(item.date)
                pauseResume.visibility =
                    if (status == DownloadStatus.COMPLETED || status == DownloadStatus.CANCELED) View.GONE else View.VISIBLE
                // A paused download shows Resume and a failed one shows Retry, and both send the
                // same resume action below.
                pauseResume.text = if (active) "Pause" else if (status == DownloadStatus.FAILED) "Retry" else "Resume"
                pauseResume.setOnClickListener {
                    // active is fixed at bind time; a later update rebinds the row with the new
                    // status.
                    val action = if (active) DownloadService.ACTION_PAUSE_DOWNLOAD else DownloadService.ACTION_RESUME_DOWNLOAD
                    fragment.sendToService(action, item)
                }
                cancel.visibility = if (active || status == DownloadStatus.PAUSED) View.VISIBLE else View.GONE
                cancel.setOnClickListener { fragment.sendToService(DownloadService.ACTION_CANCEL_DOWNLOAD, item) }
                // A running download is canceled first, so its file is not deleted under the writer
                delete.visibility = if (active) View.GONE else View.VISIBLE
                // The dialog's positive button carries the fragment and this row's item in a
                // ClickHandler.
                delete.setOnClickListener {
                    MaterialAlertDialogBuilder(context)
                        .setTitle("Delete download?")
                        .setMessage("${item.name} and its file are removed.")
                        .setPositiveButton("Delete", ClickHandler(1, fragment, item))
                        .setNegativeButton("Cancel", null)
                        .show()
                }
                // Only completed rows open; taps on any other row are ignored.
                itemView.setOnClickListener { if (status == DownloadStatus.COMPLETED) fragment.open(item) }
            }
        }
    }
}
