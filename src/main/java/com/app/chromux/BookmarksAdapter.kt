/*
 * Shows bookmark rows in a RecyclerView, each with title, URL, a formatted save date and a favicon
 * looked up by the site's host, and passes taps and long presses back to the owner through two
 * callbacks. The adapter keeps the caller's mutable list by reference, so updateBookmarks and
 * removeBookmark change that same list before notifying. Selection state is a flag plus a set of
 * bookmark ids, replaced as a whole by setSelectionMode, which rebinds every row so bind can paint
 * selected rows; the owner decides what a toggle means.
 */
package com.app.chromux

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.databinding.ItemBookmarkBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.app.chromux.utils.BookmarkManager.BookmarkItem

class BookmarksAdapter(
    private val bookmarks: MutableList<BookmarkItem>,
    private val onBookmarkClick: (BookmarkItem) -> Unit,
    private val onBookmarkLongClick: (BookmarkItem) -> Unit
) : RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder>() {

    private var isSelectionMode = false
    /**
     * Holds bookmark ids rather than positions, so a row stays selected when rows shift, and is
     * read only through isItemSelected.
     */
    private val selectedItems = mutableSetOf<String>()

    inner class BookmarkViewHolder(private val binding: ItemBookmarkBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(bookmark: BookmarkItem) {
            binding.textTitle.text = bookmark.title
            binding.textUrl.text = bookmark.url

            // Format timestamp
            val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
            // The timestamp is taken as epoch milliseconds, since that is what Date(long) expects.
            val dateString = dateFormat.format(Date(bookmark.timestamp))
            binding.textTimestamp.text = dateString

            // Load favicon: only the site's host goes to the service
            val faviconUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(bookmark.url).host.orEmpty())
            // The bookmark icon shows while loading and on failure; the image is decoded at 32x32
            // without transformation, cached on disk in both source and resized form, and the
            // request gives up after 3000 ms.
            Glide.with(binding.imgFavicon.context)
                .load(faviconUrl)
                .placeholder(R.drawable.ic_bookmark)
                .error(R.drawable.ic_bookmark)
                .apply(
                    RequestOptions()
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(32, 32)
                        .timeout(3000)
                )
                .into(binding.imgFavicon)

            // Click listeners
            binding.root.setOnClickListener {
                // In selection mode a tap toggles the selection like a long press
                if (isSelectionMode) {
                    onBookmarkLongClick(bookmark)
                } else {
                    onBookmarkClick(bookmark)
                }
            }

            // Returning true stops the normal click listener from also firing after a long press.
            binding.root.setOnLongClickListener {
                onBookmarkLongClick(bookmark)
                true // Consume the long click
            }

            // Selection visual state
            if (isSelectionMode && isItemSelected(bookmark)) {
                binding.root.setBackgroundColor(binding.root.context.getColor(android.R.color.holo_blue_light))
            } else {
                binding.root.setBackgroundColor(binding.root.context.getColor(android.R.color.transparent))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val binding = ItemBookmarkBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BookmarkViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(bookmarks[position])
    }

    override fun getItemCount(): Int = bookmarks.size

    /**
     * Clears and refills the shared list in place, then rebinds every row since no per-item diff
     * is computed.
     */
    fun updateBookmarks(newBookmarks: List<BookmarkItem>) {
        bookmarks.clear()
        bookmarks.addAll(newBookmarks)
        notifyDataSetChanged()
    }

    /**
     * Position must be a valid index; notifyItemRemoved animates the removal and shifts the
     * positions of later rows.
     */
    fun removeBookmark(position: Int) {
        bookmarks.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getBookmarkAt(position: Int): BookmarkItem {
        return bookmarks[position]
    }

    /**
     * Copies the given ids into the adapter's own set and rebinds all rows, so the highlight only
     * changes when this is called again.
     */
    fun setSelectionMode(enabled: Boolean, selected: Set<String>) {
        isSelectionMode = enabled
        selectedItems.clear()
        selectedItems.addAll(selected)
        notifyDataSetChanged()
    }

    fun isItemSelected(bookmark: BookmarkItem): Boolean {
        return selectedItems.contains(bookmark.id)
    }
}
