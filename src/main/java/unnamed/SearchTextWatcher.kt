package unnamed

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.app.chromux.HomeFragment
import com.app.chromux.SuggestionAdapter
import com.app.chromux.provider.SearchSuggestionProvider
import com.app.chromux.utils.HistoryManager

/**
 * Refills the home suggestions as the words in the search box change: the popular sites, then
 * up to five history entries, as SearchSuggestionProvider orders them; the addresses are offered
 * so that a tap opens the page.
 */
class SearchTextWatcher(
    private val fragment: HomeFragment,
    private val adapter: SuggestionAdapter
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Trimmed, so a box of only spaces counts as empty and clears the list.
        val query = s?.toString()?.trim().orEmpty()
        // distinct keeps first occurrences, so a site that is both popular and in history keeps
        // its popular position.
        val suggestions = if (query.isEmpty()) emptyList() else (
            SearchSuggestionProvider().getPopularWebsiteSuggestions(query).map { it.url } +
                HistoryManager.getInstance().searchHistory(fragment.requireContext(), query).take(5).map { it.url }
            ).distinct()
        adapter.updateSuggestions(suggestions)
        // Hidden while the box is empty or nothing matches.
        fragment.binding.cardSuggestions.visibility = if (suggestions.isEmpty()) View.GONE else View.VISIBLE
    }
}
