/*
 * Shows a news feed screen: once the view exists it builds the RSS repository, reads the saved
 * language, wires the list, buttons and category chips, and then starts the first load. loadNews
 * lets only one fetch run at a time through isLoading, shows a shimmer placeholder when nothing is
 * listed yet, and hands the work to NewsFeedLoader within the view's coroutine scope. The loader
 * receives this fragment, whose internal fields (repository, newsList, currentCategory,
 * isHindiLanguage, binding, updateUI, toNewsItem, mapCategory) are reachable from outside the
 * class. NewsAdapter draws each item as a card with open, share and bookmark actions.
 */
package com.app.chromux

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.databinding.FragmentNewsFeatureBinding
import com.app.chromux.news.data.RssRepository
import com.app.chromux.news.model.NewsCategory
import com.app.chromux.news.model.RssItem
import com.app.chromux.utils.BookmarkManager
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import unnamed.ItemDiffCallback
import unnamed.NewsFeedLoader
import unnamed.NewsItem
import unnamed.FragmentSource

/**
 * Its fields outlive the view, so the category, language and list survive a return from another
 * screen. binding is only usable between onCreateView and onDestroyView.
 */
class NewsFeatureFragment : Fragment() {
    /**
     * Stays null until onViewCreated builds it; the coroutine in loadNews returns at once while it
     * is null.
     */
    internal var repository: RssRepository? = null
    private lateinit var newsAdapter: NewsAdapter
    /**
     * Whether this is empty decides if loadNews shows the shimmer and if updateUI shows the empty
     * state.
     */
    internal var newsList: List<NewsItem> = emptyList()

    /**
     * Holds the same ids as the chip tags, so the matching chip can be checked again when the
     * chips are rebuilt.
     */
    internal var currentCategory = "all"
    internal var isLoading = false
    /**
     * loadLanguagePreference overwrites this before the first load, so with the stored default
     * "auto" the feed starts in English.
     */
    internal var isHindiLanguage = true // Default

    private var _binding: FragmentNewsFeatureBinding? = null
    /**
     * Throws a NullPointerException if used after onDestroyView, which clears _binding.
     */
    internal val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNewsFeatureBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The fetch runs on the view's scope and ends with it: the next view loads again
        isLoading = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // If the repository cannot be built, the error state is shown and nothing else is wired:
        // no listeners, no chips and no load.
        try {
            repository = RssRepository(requireContext())
        } catch (e: Exception) {
            showError("Failed to initialize news service")
            return
        }
        
        loadLanguagePreference()
        setupRecyclerView()
        setupClickListeners()
        setupCategoryChips()
        
        // Initial load
        loadNews()
        
        (activity as? MainActivity)?.updateBottomNavigation(R.id.nav_news)
    }

    private fun loadLanguagePreference() {
        val prefs = requireContext().getSharedPreferences("news_settings", Context.MODE_PRIVATE)
        val langVal = prefs.getString("news_language", "auto") ?: "auto"
        // For example, "HI" or "Hindi" gives true, while "auto", "en" or any other value gives
        // false.
        isHindiLanguage = (langVal.equals("hi", ignoreCase = true) || langVal.equals("hindi", ignoreCase = true))
    }

    private fun showLanguageDialog() {
        val languages = arrayOf("Hindi (हिंदी)", "English")
        // Index 0 is Hindi and 1 is English, matching the order of languages.
        val checkedItem = if (isHindiLanguage) 0 else 1
        
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (isHindiLanguage) "भाषा चुनें (Select Language)" else "Select Language")
            .setSingleChoiceItems(languages, checkedItem) { dialog, which ->
                val newLangIsHindi = (which == 0)
                // Picking the language already in use does nothing except dismiss the dialog.
                if (isHindiLanguage != newLangIsHindi) {
                    // The stored "hi" or "en" is read back by loadLanguagePreference as true or
                    // false the next time the view is created.
                    isHindiLanguage = newLangIsHindi
                    
                    // Save preference
                    requireContext().getSharedPreferences("news_settings", Context.MODE_PRIVATE)
                        .edit()
                        .putString("news_language", if (isHindiLanguage) "hi" else "en")
                        .apply()
                    
                    // Reload feeds in selected language
                    loadNews()
                    
                    showSnackbar(
                        if (isHindiLanguage) "भाषा हिंदी में बदली गई" 
                        else "Language changed to English"
                    )
                }
                // Any choice closes the dialog, so the list acts as a single tap.
                dialog.dismiss()
            }
            .show()
    }

    private fun setupRecyclerView() {
        // Each tap is passed to openNewsItem, which asks MainActivity to show the link in its web
        // screen.
        newsAdapter = NewsAdapter { item ->
            openNewsItem(item)
        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = newsAdapter
            setHasFixedSize(true)
        }
    }

    private fun setupCategoryChips() {
        val categories = listOf(
            "All" to "all",
            "India" to "india",
            "World" to "world",
            "Business" to "business",
            "Tech" to "technology",
            "Sports" to "sports",
            "Entertainment" to "entertainment",
            "Science" to "science",
            "Health" to "health"
        )

        // Clears whatever the group holds, so only the nine chips below are present.
        binding.chipGroup.removeAllViews()

        categories.forEach { (name, catId) ->
            val chip = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_category_chip, binding.chipGroup, false) as Chip

            chip.text = name
            // The tag carries the id that the checked-change listener reads back; the display name
            // is never used for loading.
            chip.tag = catId
            // Each chip needs its own id because the listener finds the checked chip by id.
            chip.id = View.generateViewId()

            // The chip of currentCategory starts checked: "All" at first, the chosen one when the
            // view is built again on the way back from another screen.
            chip.isChecked = catId == currentCategory

            binding.chipGroup.addView(chip)
        }
    }

    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener {
            // Leaves through the back stack when there is one; otherwise it opens the home screen
            // and selects it in the bottom navigation.
            if (parentFragmentManager.backStackEntryCount > 0) {
                parentFragmentManager.popBackStack()
            } else {
                (activity as? MainActivity)?.openRootFragment(R.id.nav_home)
                (activity as? MainActivity)?.updateBottomNavigation(R.id.nav_home)
            }
        }

        binding.btnLanguage.setOnClickListener {
            showLanguageDialog()
        }

        // A swipe and the retry button both pass forceRefresh = true, while chips and the language
        // dialog use the default false.
        binding.swipeRefresh.setOnRefreshListener {
            loadNews(forceRefresh = true)
        }

        binding.btnRetry.setOnClickListener {
            loadNews(forceRefresh = true)
        }

        // Checking the chip of the category already shown loads nothing; only a change of category
        // calls loadNews.
        binding.chipGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != View.NO_ID) {
                val chip = group.findViewById<Chip>(checkedId)
                // A chip without a String tag falls back to "all".
                val category = chip.tag as? String ?: "all"
                if (currentCategory != category) {
                    currentCategory = category
                    loadNews()
                }
            }
        }
    }

    private fun loadNews(forceRefresh: Boolean = false) {
        // Guards against overlapping fetches. A second request while one is in flight is dropped;
        // a category or language chosen during the load is fetched when it returns (end of the
        // launch below).
        if (isLoading) return
        isLoading = true

        // The shimmer covers only a first load that did not come from a swipe; during a refresh
        // the current list stays visible.
        if (!binding.swipeRefresh.isRefreshing && newsList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.shimmerPlaceholder.root.visibility = View.VISIBLE
            (binding.shimmerPlaceholder.root as? ShimmerFrameLayout)?.startShimmer()
        }

        // Clears a previous error or empty message before the new fetch decides what to show.
        binding.errorState.visibility = View.GONE
        binding.emptyState.visibility = View.GONE

        // What this fetch is for; NewsFeedLoader reads the category as it starts
        val category = currentCategory
        val hindi = isHindiLanguage
        viewLifecycleOwner.lifecycleScope.launch {
            repository ?: return@launch

            // The loader gets the fragment, the forceRefresh flag and this coroutine's scope; the
            // lines after it run once the call returns.
            NewsFeedLoader(this@NewsFeatureFragment, forceRefresh).invoke(this)

            // The binding can be used here because this scope belongs to the view and is cancelled
            // together with it.
            isLoading = false
            binding.swipeRefresh.isRefreshing = false
            binding.shimmerPlaceholder.root.visibility = View.GONE
            // A category or language chosen while this fetch ran is fetched now
            if (currentCategory != category || isHindiLanguage != hindi) loadNews()
        }
    }

    // Builds the list item shown in the feed from a parsed RSS entry
    internal fun RssItem.toNewsItem(): NewsItem {
        // The id is the link's hash code as text, so equal links give equal ids, and the category
        // becomes a lowercased enum name such as "technology", the same form as the chip tags.
        return NewsItem(
            link.hashCode().toString(),
            title,
            description,
            link,
            imageUrl,
            category.name.lowercase(Locale.ROOT),
            publishDate,
            extractSource(link)
        )
    }

    // Map category ID to enum
    internal fun mapCategory(catId: String): NewsCategory {
        // valueOf needs the exact enum name, so "technology" gives TECHNOLOGY, and any id that
        // matches no constant throws and falls back to ALL.
        return try {
            NewsCategory.valueOf(catId.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            NewsCategory.ALL
        }
    }

    private fun extractSource(url: String): String {
        return try {
            val uri = Uri.parse(url)
            uri.host?.replace("www.", "")?.replaceFirstChar { 
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() 
            } ?: "News"
        } catch (e: Exception) {
            "News"
        }
    }

    private fun openNewsItem(newsItem: NewsItem) {
        (activity as? MainActivity)?.openWebFragment(newsItem.link, FragmentSource.NEWS_SECTION)
    }

    /**
     * An empty list only hides the RecyclerView and does not submit anything, so the adapter keeps
     * its previous items while they are hidden.
     */
    internal fun updateUI() {
        if (newsList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
        } else {
            binding.recyclerView.visibility = View.VISIBLE
            binding.emptyState.visibility = View.GONE
            newsAdapter.submitList(newsList)
        }
    }

    /**
     * Hides the list and the empty state so that only the error message and the retry button
     * remain.
     */
    private fun showError(message: String) {
        binding.recyclerView.visibility = View.GONE
        binding.emptyState.visibility = View.GONE
        binding.errorState.visibility = View.VISIBLE
        binding.errorMessage.text = message
    }

    private fun showSnackbar(message: String) {
        // Shows nothing once the fragment no longer has a view.
        view?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Declared inner so that the holders can read isHindiLanguage when they pick the bookmark
     * message.
     */
    inner class NewsAdapter(
        private val onItemClick: (NewsItem) -> Unit
    ) : ListAdapter<NewsItem, NewsAdapter.NewsViewHolder>(ItemDiffCallback()) {

        inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleText: TextView = itemView.findViewById(R.id.news_title)
            private val descriptionText: TextView = itemView.findViewById(R.id.news_description)
            private val timeText: TextView = itemView.findViewById(R.id.time)
            private val categoryText: TextView = itemView.findViewById(R.id.news_category)
            private val imageView: ImageView = itemView.findViewById(R.id.image)
            private val shareBtn: View = itemView.findViewById(R.id.share_button)
            private val sourceText: TextView = itemView.findViewById(R.id.news_source)
            private val saveBtn: ImageView = itemView.findViewById(R.id.save_btn)

            /**
             * Holders are reused, so every field and listener is set again on each bind to stop
             * values from a previous item carrying over.
             */
            fun bind(newsItem: NewsItem) {
                titleText.text = newsItem.title
                descriptionText.text = newsItem.description
                sourceText.text = newsItem.source
                timeText.text = formatTime(newsItem.publishDate)
                categoryText.text = newsItem.category.replaceFirstChar { it.uppercase() }
                
                // The image view is always shown, because every path below puts either the loaded
                // picture or the placeholder into it.
                imageView.visibility = View.VISIBLE
                if (!newsItem.imageUrl.isNullOrEmpty()) {
                    try {
                        com.bumptech.glide.Glide.with(itemView.context)
                            .load(newsItem.imageUrl)
                            .placeholder(R.drawable.news_placeholder)
                            .error(R.drawable.news_placeholder)
                            .centerCrop()
                            .into(imageView)
                    } catch (e: Exception) {
                        imageView.setImageResource(R.drawable.news_placeholder)
                    }
                } else {
                    imageView.setImageResource(R.drawable.news_placeholder)
                }

                itemView.setOnClickListener { onItemClick(newsItem) }
                
                // The shared text is the title, a blank line and then the link; any exception
                // thrown while starting the chooser is swallowed.
                shareBtn.setOnClickListener {
                    try {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "${newsItem.title}\n\n${newsItem.link}")
                            putExtra(Intent.EXTRA_SUBJECT, newsItem.title)
                        }
                        itemView.context.startActivity(Intent.createChooser(shareIntent, "Share News"))
                    } catch (e: Exception) {
                    }
                }

                saveBtn.setOnClickListener {
                    try {
                        val manager = BookmarkManager.getInstance()
                        // addBookmark is false for a link already saved or a failed write: no "Saved" then
                        if (!manager.addBookmark(itemView.context, newsItem.title, newsItem.link)) return@setOnClickListener
                        Snackbar.make(
                            itemView,
                            if (isHindiLanguage) "सहेजा गया" else "Saved to Bookmarks",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        // This message is in English whatever language is selected.
                        Snackbar.make(itemView, "Error saving", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            /**
             * For example, a diff of 150,000 ms gives "2m ago" and 7,200,000 ms gives "2h ago",
             * while a day or more gives a month and day from SimpleDateFormat; a timestamp in the
             * future makes the diff negative, which gives "Just now".
             */
            private fun formatTime(timestamp: Long): String {
                val diff = System.currentTimeMillis() - timestamp
                return when {
                    diff < 60000 -> "Just now"
                    diff < 3600000 -> "${diff / 60000}m ago"
                    diff < 86400000 -> "${diff / 3600000}h ago"
                    else -> SimpleDateFormat("MMM dd", Locale.getDefault()).format(Date(timestamp))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            // Inflates with the parent but does not attach to it, because the RecyclerView
            // attaches the card itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_card, parent, false)
            return NewsViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }

    companion object {
        private const val TAG = "NewsFeatureFragment"
        /**
         * Makes the factory callable from Java as a static method; the fragment takes no
         * arguments, so all of its state starts at the defaults above.
         */
        @JvmStatic
        fun newInstance(): NewsFeatureFragment = NewsFeatureFragment()
    }
}
