/*
 * Shows history entries in a RecyclerView and switches between plain browsing and multi-selection.
 * The screen owns the selection: it passes the selected ids in through setSelectionMode, and row
 * taps in selection mode, long presses and checkbox taps all go to onHistoryLongClick, so this
 * class never changes the selection itself. updateList replaces all rows with a full redraw, and
 * removeHistoryItem animates a single removal.
 */
package com.app.chromux

import android.annotation.SuppressLint
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.app.chromux.databinding.ItemHistoryBinding
import com.bumptech.glide.Glide

import java.util.Date
import java.util.Locale

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.app.chromux.utils.HistoryManager.HistoryItem
import com.bumptech.glide.request.RequestOptions

class HistoryAdapter(
    historyList: MutableList<HistoryItem>,
    private val onHistoryClick: (HistoryItem) -> Unit,
    private val onHistoryLongClick: (HistoryItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    /**
     * A copy of the caller's list, so that showing search results leaves the caller's full
     * history intact.
     */
    private var historyList = historyList.toMutableList()

    /**
     * Holds the ids of selected entries. Matching is by HistoryItem.id, so entries that share an
     * id show the same checked state.
     */
    private var selectedItems = mutableSetOf<String>()
    private var isSelectionMode = false

    fun getHistoryItemAt(position: Int): HistoryItem {
        return historyList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val binding =
            ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return HistoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(historyList[position])
    }

    override fun getItemCount(): Int = historyList.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newList: List<HistoryItem>) {
        // If newList were this same list object, clear() would empty it before addAll ran.
        if (historyList !== newList) {
            historyList.clear()
            historyList.addAll(newList)
        }
        // Redraws every row, even when the list contents did not change.
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectionMode(enabled: Boolean, selected: Set<String>) {
        isSelectionMode = enabled
        this.selectedItems.clear()
        this.selectedItems.addAll(selected)
        notifyDataSetChanged()
    }

    /**
     * position must be valid in the current list. Only that row animates out, and the rows below
     * it shift up.
     */
    fun removeHistoryItem(position: Int) {
        historyList.removeAt(position)
        notifyItemRemoved(position)
    }

    fun isItemSelected(historyItem: HistoryItem): Boolean {
        return selectedItems.contains(historyItem.id)
    }

    inner class HistoryViewHolder(private val binding: ItemHistoryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(historyItem: HistoryItem) = with(binding) {

            textTitle.text = historyItem.title
            textUrl.text = historyItem.url

            // Created on each bind using the device locale; HH gives 24-hour time.
            val dateFormat = java.text.SimpleDateFormat("MMM dd, yyyy 'at' HH:mm", Locale.getDefault())
            textTimestamp.text = dateFormat.format(Date(historyItem.timestamp))

            // Only the site's host goes to the favicon service, encoded as the domain parameter.
            val faviconUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(historyItem.url).host.orEmpty())
            // A URL with no host sends an empty domain. The history icon shows while loading and
            // again on error. These per-row options swap the app-wide 8 s timeout for 3 s, size
            // the image to 32 by 32 pixels and apply no transformation.
            Glide.with(imgFavicon.context)
                .load(faviconUrl)
                .placeholder(R.drawable.ic_history)
                .error(R.drawable.ic_history)
                .apply(
                    RequestOptions()
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .override(32, 32)
                        .set(
                            HttpGlideUrlLoader.TIMEOUT,
                            3000
                        )
                )
                .into(binding.imgFavicon)

            // Both branches set every view, because a recycled row keeps whatever state its
            // previous item left on it.
            if (isSelectionMode) {
                checkboxSelection.isVisible = true
                checkboxSelection.isChecked = isItemSelected(historyItem)
                imgArrow.isVisible = false
            } else {
                checkboxSelection.isVisible = false
                imgArrow.isVisible = true
            }

            if (isSelectionMode && isItemSelected(historyItem)) {
                root.setBackgroundColor(root.context.getColor(android.R.color.holo_blue_light))
            } else {
                root.setBackgroundColor(root.context.getColor(android.R.color.transparent))
            }

            // In selection mode a tap goes to onHistoryLongClick, the same callback as a long
            // press.
            root.setOnClickListener {
                if (isSelectionMode) {
                    onHistoryLongClick(historyItem)
                } else {
                    onHistoryClick(historyItem)
                }
            }

            root.setOnLongClickListener {
                onHistoryLongClick(historyItem)
                // Returning true consumes the long press, so no normal click follows.
                true
            }

            // A checkbox tap flips its checked state locally. The state shown is reset from
            // selectedItems on the next bind.
            checkboxSelection.setOnClickListener {
                onHistoryLongClick(historyItem)
            }
        }
    }
}
