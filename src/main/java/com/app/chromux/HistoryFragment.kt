/*
 * Shows the stored browsing history newest first in a RecyclerView and lets the user open, search,
 * swipe-delete, multi-select-delete or clear entries. historyList is the fragment's in-memory copy
 * of HistoryManager's data: loadHistory fills it on a background coroutine, and each delete or
 * clear calls the store first and changes the list on the main thread only afterwards, then hands
 * it to HistoryAdapter. A search only gives the adapter a filtered list and leaves historyList
 * whole. Selection state lives in selectedItems and isSelectionMode, which drive the adapter, the
 * header title, the delete button and back handling. onViewCreated must create the adapter before
 * the first load reaches it.
 */
package com.app.chromux

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.chromux.databinding.FragmentHistoryBinding
import com.app.chromux.utils.HistoryManager
import com.app.chromux.utils.HistoryManager.HistoryItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BackPressHandler
import unnamed.ClickHandler
import unnamed.FragmentSource
import unnamed.SwipeToDeleteCallback

/**
 * Fragment for managing browsing history
 */
class HistoryFragment : Fragment(), BackPressHandler {

    /**
     * Backing field for binding; it is non-null only from onCreateView until onDestroyView.
     */
    private var _binding: FragmentHistoryBinding? = null
    /**
     * The !! makes any read before onCreateView or after onDestroyView throw a
     * NullPointerException.
     */
    val binding get() = _binding!!

    /**
     * Assigned in setupRecyclerView; a method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var historyAdapter: HistoryAdapter
    /**
     * The full history, newest first, passed to the adapter by reference at construction; searches
     * never shrink it, but deletes and clears do.
     */
    val historyList = mutableListOf<HistoryItem>()
    private var searchQuery = ""
    private var isSearchMode = false

    // Selection state
    private var isSelectionMode = false
    /**
     * Holds HistoryItem ids rather than items, so toggling and delete filtering compare ids.
     */
    private val selectedItems = mutableSetOf<String>()

    companion object {
        private const val TAG = "HistoryFragment"

        // The search dialog's positive button (ClickHandler type 2).
        @JvmStatic
        fun onInputDialogClick(searchInput: TextInputLayout, fragment: HistoryFragment, dialog: DialogInterface?, which: Int) = with(fragment) {
            val query = searchInput.editText?.text?.toString()?.trim() ?: ""
            // Input of only spaces trims to empty and reloads the whole history instead of
            // filtering by an empty string.
            if (query.isNotEmpty()) {
                searchHistory(query)
            } else {
                loadHistory()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: setupRecyclerView creates historyAdapter, which setupSwipeToDelete's
        // callback and loadHistory both use.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        setupSwipeToDelete()
        setupSelectionMode()
        loadHistory()
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener {
            // The back arrow first leaves selection mode; it pops the fragment only when nothing
            // is selected.
            if (isSelectionMode) {
                clearSelection()
            } else {
                parentFragmentManager.popBackStack()
            }
        }

        binding.btnDelete.setOnClickListener {
            deleteSelectedItems()
        }
    }

    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(
            historyList = historyList,
            onHistoryClick = { historyItem -> openHistoryItem(historyItem) },
            onHistoryLongClick = { historyItem -> toggleItemSelection(historyItem) }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = historyAdapter
        }
    }

    private fun setupSwipeToDelete() {
        val swipeCallback = object : SwipeToDeleteCallback(this) {
            override fun deleteItem(position: Int) {
                // position indexes whichever list the adapter shows at the moment, which may be a
                // search result; the item found there is later removed from historyList by
                // equality.
                val historyItem = historyAdapter.getHistoryItemAt(position)
                deleteHistoryItem(historyItem)
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.recyclerView)
    }

    private fun setupSelectionMode() {
    }

    private fun setupSearch() {
        // The header has no buttons of its own: a tap on the title searches, a long press clears.
        binding.headerTitle.setOnClickListener { showSearchDialog() }
        binding.headerTitle.setOnLongClickListener { showClearHistoryDialog(); true }
    }

    private fun loadHistory() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val history = HistoryManager.getInstance().getAllHistory(requireContext())

                // Sorts newest first, so timestamps 100, 300, 200 come out as 300, 200, 100.
                val sortedHistory = history.sortedByDescending { it.timestamp }

                withContext(Dispatchers.Main) {
                    // historyList is read on the main thread, so it is refilled there too
                    historyList.clear()
                    historyList.addAll(sortedHistory)
                    historyAdapter.updateList(historyList)
                    updateEmptyState()
                    // A reload does not clear selectedItems, so the header and delete button are
                    // brought back in step here.
                    updateSelectionUI()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Error loading history", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun searchHistory(query: String) {
        try {
            // Always filters the full historyList, so a second search does not narrow the first;
            // "kot" matches a title "Kotlin docs" or any URL containing "kot", in any case.
            val filteredList = historyList.filter { item ->
                item.title.contains(query, ignoreCase = true) ||
                        item.url.contains(query, ignoreCase = true)
            }

            historyAdapter.updateList(filteredList)

            // Visibility is set from the filtered result here, because updateEmptyState looks only
            // at historyList and would keep an empty search result visible.
            if (filteredList.isEmpty()) {
                binding.emptyState.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.GONE
            } else {
                binding.emptyState.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            }

            Toast.makeText(requireContext(), "Found ${filteredList.size} results", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Error searching history", Toast.LENGTH_SHORT).show()
        }
    }

    private fun filterHistory() {
        if (searchQuery.isEmpty()) {
            historyAdapter.updateList(historyList)
        } else {
            val filteredList = historyList.filter { item ->
                item.title.contains(searchQuery, ignoreCase = true) ||
                        item.url.contains(searchQuery, ignoreCase = true)
            }
            historyAdapter.updateList(filteredList)
        }
    }

    fun openHistoryItem(historyItem: HistoryItem) {
        try {
            // In selection mode a tap grows or shrinks the selection instead of navigating;
            // otherwise, if the host is not MainActivity, the safe cast gives null and the Toast
            // runs.
            if (isSelectionMode) {
                toggleItemSelection(historyItem)
            } else {
                (activity as? MainActivity)?.openWebFragment(historyItem.url, FragmentSource.HISTORY)
                    ?: Toast.makeText(requireContext(), "Unable to open link", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Error opening link", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showClearHistoryDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Clear History")
            .setMessage("Are you sure you want to clear all browsing history? This action cannot be undone.")
            .setPositiveButton("Clear") { _, _ -> clearHistory() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSearchDialog() {
        try {
            // Inflated with a null parent because the dialog supplies the container for setView.
            val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_search_history, null)
            val searchInput = dialogView.findViewById<TextInputLayout>(R.id.input_search)

            // Without the input field there is nothing for the Search button to read, so no dialog
            // is shown.
            if (searchInput == null) {
                Toast.makeText(requireContext(), "Search dialog error", Toast.LENGTH_SHORT).show()
                return
            }

            // Search hands the input field and this fragment to ClickHandler, which reaches
            // onInputDialogClick; the neutral Clear button drops any filter by reloading from the
            // store.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Search History")
                .setView(dialogView)
                .setPositiveButton("Search", ClickHandler(2, searchInput, this))
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Clear") { _, _ -> loadHistory() }
                .show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Unable to show search dialog", Toast.LENGTH_SHORT).show()
        }
    }

    fun toggleItemSelection(historyItem: HistoryItem) {
        if (selectedItems.contains(historyItem.id)) {
            selectedItems.remove(historyItem.id)
        } else {
            selectedItems.add(historyItem.id)
        }
        // Selection mode follows the set: a long press on A gives {A}, mode on and header "1
        // Selected"; tapping A again empties the set and turns the mode off.
        isSelectionMode = selectedItems.isNotEmpty()
        historyAdapter.setSelectionMode(isSelectionMode, selectedItems)
        updateSelectionUI()
    }

    private fun selectAllItems() {
        selectedItems.clear()
        // Selects by id every entry in historyList, including entries hidden by an active search.
        historyList.forEach { selectedItems.add(it.id) }
        historyAdapter.setSelectionMode(true, selectedItems)
        updateSelectionUI()
    }

    private fun deleteSelectedItems() {
        try {
            if (selectedItems.isEmpty()) {
                Snackbar.make(binding.root, "No items selected", Snackbar.LENGTH_SHORT).show()
                return
            }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Delete Selected Items")
                .setMessage("Are you sure you want to delete ${selectedItems.size} selected items?")
                .setPositiveButton("Delete") { _, _ ->
                    try {
                        // Captured before the store call, so the count and the in-memory removal
                        // cover only selected ids that are actually in historyList.
                        val itemsToDelete = historyList.filter { it.id in selectedItems }
                        // Runs synchronously inside the dialog click; on false nothing in memory
                        // changes and the selection stays for another try.
                        val success = HistoryManager.getInstance().deleteHistoryItems(requireContext(), selectedItems)
                        if (success) {
                            historyList.removeAll(itemsToDelete)
                            val deletedCount = itemsToDelete.size
                            // Passes historyList, so a search filter active before the delete is
                            // dropped from the display.
                            historyAdapter.updateList(historyList)
                            selectedItems.clear()
                            // All selection state is reset together, so the adapter, header and
                            // delete button agree that nothing is selected.
                            isSelectionMode = false
                            historyAdapter.setSelectionMode(false, selectedItems)
                            updateSelectionUI()
                            updateEmptyState()
                            Snackbar.make(binding.root, "Deleted $deletedCount items", Snackbar.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(requireContext(), "Failed to delete items", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "Error deleting items", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Error deleting items", Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearSelection() {
        selectedItems.clear()
        isSelectionMode = false
        historyAdapter.setSelectionMode(false, selectedItems)
        updateSelectionUI()
    }

    private fun updateSelectionUI() {
        if (isSelectionMode) {
            val selectedCount = selectedItems.size
            binding.headerTitle.text = "$selectedCount Selected"
            binding.btnDelete.visibility = View.VISIBLE
        } else {
            binding.headerTitle.text = "Browsing History"
            binding.btnDelete.visibility = View.GONE
        }
    }

    fun deleteHistoryItem(historyItem: HistoryItem) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The store is changed before memory; historyList loses the item only if the store
                // reports success.
                val success = HistoryManager.getInstance().deleteHistoryItem(requireContext(), historyItem.id)
                withContext(Dispatchers.Main) {
                    if (success) {
                        // The swiped row was only animated away; updateList redraws the list from
                        // historyList.
                        historyList.remove(historyItem)
                        // After a swipe during a search the full list reappears, because
                        // historyList and not the filtered list is passed.
                        historyAdapter.updateList(historyList)
                        updateEmptyState()
                        Snackbar.make(binding.root, "Item deleted", Snackbar.LENGTH_LONG).show()
                    } else {
                        // The swiped row comes back
                        historyAdapter.notifyDataSetChanged()
                        Toast.makeText(requireContext(), "Failed to delete item", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Same restore as the failure branch, so a swiped row whose delete threw comes
                    // back into view.
                    historyAdapter.notifyDataSetChanged()
                    Toast.makeText(requireContext(), "Failed to delete item", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun clearHistory() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // If this throws, historyList and the display stay as they were; only a completed
                // clear empties them.
                HistoryManager.getInstance().clearAllHistory(requireContext())
                withContext(Dispatchers.Main) {
                    historyList.clear()
                    historyAdapter.updateList(historyList)
                    updateEmptyState()
                    Snackbar.make(binding.root, "History cleared", Snackbar.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Error clearing history", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun updateEmptyState() {
        // Decides from historyList alone, so it reflects the whole history and not a filtered
        // view.
        binding.emptyState.visibility = if (historyList.isEmpty()) View.VISIBLE else View.GONE
        binding.recyclerView.visibility = if (historyList.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun onBackPressed(): Boolean {
        // Returns true after clearing a selection; with nothing selected it returns false and
        // leaves the back press to the caller.
        return when {
            isSelectionMode -> {
                clearSelection()
                true
            }
            else -> false
        }
    }

    private fun applyToolbarColors() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The adapter is detached while the binding can still be read, because the getter
            // throws once _binding is null on the next line.
            binding.recyclerView.adapter = null
        } catch (_: Exception) {}
        // Dropping the binding here keeps the fragment from holding views after its view is
        // destroyed, while the fragment instance may live on in the back stack.
        _binding = null
    }
}
