/*
 * Shows suggestion strings as tappable rows in a RecyclerView. updateSuggestions swaps in a whole
 * new list, and each row's click passes that row's text to the callback given to the constructor.
 */
package com.app.chromux

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of item_search_suggestion under the home search box; a tap hands the text back.
 */
class SuggestionAdapter(
    private val onSuggestionClick: (String) -> Unit
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    private val suggestions = mutableListOf<String>()

    class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.text_suggestion)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder =
        SuggestionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggestion, parent, false)
        )

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.text.text = suggestion
        // The listener captures this row's own string and is set again on every bind, so a
        // recycled holder never reports an earlier row's text.
        holder.itemView.setOnClickListener { onSuggestionClick(suggestion) }
    }

    override fun getItemCount(): Int = suggestions.size

    /**
     * The adapter copies the strings into its own list, so later changes to the caller's list do
     * not show. notifyDataSetChanged rebinds every row because no diff is computed.
     */
    fun updateSuggestions(newSuggestions: List<String>) {
        suggestions.clear()
        suggestions.addAll(newSuggestions)
        notifyDataSetChanged()
    }
}
