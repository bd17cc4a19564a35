/*
 * Lets DiffUtil treat NewsItems that share an id as the same item, then uses equals to decide
 * whether it needs rebinding.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil

/**
 * NewsItem DiffUtil 比较器。
 */
class ItemDiffCallback : DiffUtil.ItemCallback<NewsItem>() {

    override fun areItemsTheSame(oldItem: NewsItem, newItem: NewsItem) =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: NewsItem, newItem: NewsItem) =
        oldItem == newItem
}
