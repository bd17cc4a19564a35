/*
 * Draws a list that mixes category headers and site entries as two view types, chosen by each
 * item's class. Site rows show a name and a favicon loaded through Glide, and pass their SiteEntry
 * to onSiteClick when tapped. updateData swaps the list and redraws every row.
 */
package com.app.chromux

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import unnamed.SiteEntry

/**
 * The All Sites grid: category headers (item_site_header) followed by their sites (item_site).
 */
class SitesAdapter(
    private var items: List<SiteListItem>,
    private val onSiteClick: (SiteEntry) -> Unit
) : RecyclerView.Adapter<SitesAdapter.SiteViewHolder>() {

    sealed class SiteListItem {
        data class Header(val title: String) : SiteListItem()
        data class Item(val site: SiteEntry) : SiteListItem()
    }

    class SiteViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Headers get TYPE_HEADER; every other entry is a site row.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is SiteListItem.Header) TYPE_HEADER else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
        val layout = if (viewType == TYPE_HEADER) R.layout.item_site_header else R.layout.item_site
        return SiteViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        when (val item = items[position]) {
            // The header layout is a bare TextView.
            is SiteListItem.Header -> (holder.itemView as TextView).text = item.title
            is SiteListItem.Item -> {
                // The views are looked up on each bind, since the holder keeps none.
                holder.itemView.findViewById<TextView>(R.id.site_name).text = item.site.name
                // The favicon comes from Google's s2 favicon service, with the site's url as the
                // domain parameter.
                Glide.with(holder.itemView)
                    .load("https://www.google.com/s2/favicons?domain=${item.site.url}")
                    .into(holder.itemView.findViewById<ImageView>(R.id.site_icon))
                // The listener is replaced on every bind, so a recycled row reports the site it
                // now shows.
                holder.itemView.setOnClickListener { onSiteClick(item.site) }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The fragment passes the same list it rebuilt in place, so every row is redrawn.
     */
    fun updateData(newItems: List<SiteListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }
}
