/*
 * Renders the browser's tabs as cards in a RecyclerView, each showing a title, a favicon, and
 * either a saved preview image or a placeholder. Lists are submitted through ListAdapter.
 * TabDiffCallback compares tabs by id to decide which rows are the same, and by full equality to
 * decide which rows must rebind. Taps on a card or its close button go to the onTabAction callback
 * as SWITCH or CLOSE, leaving the actual tab change to the caller.
 */
package com.app.chromux

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.card.MaterialCardView

/**
 * The callback receives the tab that was captured when the row was bound, together with the action
 * the user chose.
 */
class TabSwitcherAdapter(
    private val onTabAction: (TabManager.BrowserTab, TabAction) -> Unit
) : ListAdapter<TabManager.BrowserTab, TabSwitcherAdapter.TabViewHolder>(TabDiffCallback()) {

    enum class TabAction {
        SWITCH, CLOSE
    }

    /**
     * Matching rows on id lets a tab whose title, favicon or active flag changed be updated in
     * place rather than removed and re-added. Content equality uses BrowserTab's own equals.
     */
    class TabDiffCallback : DiffUtil.ItemCallback<TabManager.BrowserTab>() {
        override fun areItemsTheSame(oldItem: TabManager.BrowserTab, newItem: TabManager.BrowserTab): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: TabManager.BrowserTab, newItem: TabManager.BrowserTab): Boolean {
            return oldItem == newItem
        }
    }

    class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: MaterialCardView = itemView.findViewById(R.id.card_tab)
        val txtTitle: TextView = itemView.findViewById(R.id.txt_tab_title)
        val imgFavicon: ImageView = itemView.findViewById(R.id.img_favicon)
        val btnClose: ImageView = itemView.findViewById(R.id.btn_close_tab)
        /**
         * The preview and placeholder views are nullable lookups, so binding still works with a
         * layout that lacks them; every later access goes through ?. or a null check.
         */
        val imgPreview: ImageView? = itemView.findViewById(R.id.img_tab_preview)
        val placeholderBg: android.view.View? = itemView.findViewById(R.id.view_placeholder_bg)
        val placeholderIcon: ImageView? = itemView.findViewById(R.id.img_placeholder_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tab_switcher, parent, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = getItem(position)
        holder.txtTitle.text = tab.title
        
        // Styling for active tab
        holder.cardView.strokeWidth = if (tab.isActive) 4 else 0
        holder.cardView.strokeColor = holder.itemView.context.getColor(R.color.primary)

        // Favicon loading using Glide
        if (tab.favicon.isNotEmpty()) {
            Glide.with(holder.itemView)
                .load(tab.favicon)
                .placeholder(R.drawable.ic_web)
                .error(R.drawable.ic_web)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imgFavicon)
        } else {
            // An earlier tab's pending load is cleared and the image set explicitly here so a
            // recycled holder never keeps an earlier tab's favicon.
            Glide.with(holder.itemView).clear(holder.imgFavicon)
            holder.imgFavicon.setImageResource(R.drawable.ic_web)
        }

        // Preview loading
        try {
            // The preview path is derived from the tab id; for example, id 7 resolves to
            // cacheDir/tab_previews/preview_7.jpg.
            val previewFilename = "preview_${tab.id}.jpg"
            val previewFile = java.io.File(holder.itemView.context.cacheDir, "tab_previews/$previewFilename")
            
            if (previewFile.exists()) {
                // Show the saved preview image
                holder.imgPreview?.visibility = android.view.View.VISIBLE
                holder.placeholderBg?.visibility = android.view.View.GONE
                holder.placeholderIcon?.visibility = android.view.View.GONE
                
                // Skip caches; the signature tracks the file's modification time
                if (holder.imgPreview != null) {
                    Glide.with(holder.itemView)
                        .load(previewFile)
                        .signature(ObjectKey(previewFile.lastModified()))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imgPreview)
                }
            } else if (tab.url == "home://") {
                // Home placeholder
                holder.imgPreview?.visibility = android.view.View.GONE
                holder.placeholderBg?.visibility = android.view.View.VISIBLE
                holder.placeholderIcon?.visibility = android.view.View.VISIBLE
                holder.placeholderIcon?.setImageResource(R.drawable.ic_home)
            } else {
                // Placeholder for other tabs
                holder.imgPreview?.visibility = android.view.View.GONE
                holder.placeholderBg?.visibility = android.view.View.VISIBLE
                holder.placeholderIcon?.visibility = android.view.View.VISIBLE
                holder.placeholderIcon?.setImageResource(R.drawable.ic_web)
            }
        } catch (e: Exception) {
            // Any exception from the file checks or the Glide call switches the row to placeholder
            // mode. The placeholder icon's image is not set here, so it keeps whatever it showed
            // from an earlier bind.
            holder.imgPreview?.visibility = android.view.View.GONE
            holder.placeholderBg?.visibility = android.view.View.VISIBLE
            holder.placeholderIcon?.visibility = android.view.View.VISIBLE
        }

        // Click Listeners
        holder.itemView.setOnClickListener {
            onTabAction(tab, TabAction.SWITCH)
        }

        holder.btnClose.setOnClickListener {
            onTabAction(tab, TabAction.CLOSE)
        }
    }
}
