/*
 * Runs the bookmarks screen: it loads the list in the background, shows it through
 * BookmarksAdapter, and lets the user add a bookmark in a dialog, open one in the web view, swipe
 * to delete, or long-press into a multi-select mode to delete several. Selection lives here as a
 * set of ids plus isSelectionMode, which after every toggle equals "the set is not empty", and
 * each change is mirrored to the adapter and the header. Background work is handed to task classes
 * launched on the IO dispatcher with this fragment as argument, which is why several members are
 * internal.
 */
package com.app.chromux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.chromux.databinding.FragmentBookmarksBinding
import com.app.chromux.utils.BookmarkManager.BookmarkItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AddBookmarkTask
import unnamed.BackPressHandler
import unnamed.BookmarkDeleteTask
import unnamed.FragmentSource
import unnamed.LoadBookmarksTask
import unnamed.SelectedBookmarksDeleter
import unnamed.SwipeToDeleteCallback

class BookmarksFragment : Fragment(), BackPressHandler {

    companion object {
        private const val TAG = "BookmarksFragment"
    }

    private var _binding: FragmentBookmarksBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in setupRecyclerView; clearSelection or any task touching it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var bookmarksAdapter: BookmarksAdapter
    /**
     * Given to the adapter by reference, so adapter changes and updateEmptyState see the same
     * list.
     */
    private val bookmarksList = mutableListOf<BookmarkItem>()
    private var searchQuery = ""
    private var isSearchMode = false
    private var isSelectionMode = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBookmarksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupRecyclerView must run before setupSwipeToDelete and loadBookmarks, because both
        // rely on the adapter and RecyclerView it sets up.
        setupToolbar()
        setupRecyclerView()
        setupSearch()
        setupSwipeToDelete()

        loadBookmarks()
    }

    private fun setupToolbar() {
        // With a selection active the first press only clears it; a second press pops the back
        // stack.
        binding.btnBack.setOnClickListener {
            if (isSelectionMode) {
                clearSelection()
            } else {
                parentFragmentManager.popBackStack()
            }
        }

        // This button is shown only while selecting, see updateSelectionUI.
        binding.btnDelete.setOnClickListener {
            deleteSelectedBookmarks()
        }
    }

    /**
     * Menghapus visual select (highlight) saat user menekan back button
     */
    internal fun clearSelection() {
        isSelectionMode = false
        selectedItems.clear()
        bookmarksAdapter.setSelectionMode(false, emptySet())
        updateSelectionUI()
    }

    private fun setupRecyclerView() {
        // A long press toggles selection; a plain tap goes through openBookmark, which toggles as
        // well when selection mode is on.
        bookmarksAdapter = BookmarksAdapter(bookmarksList,
            onBookmarkClick = { bookmark ->
                openBookmark(bookmark)
            },
            onBookmarkLongClick = { bookmark ->
                toggleItemSelection(bookmark)
            }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = bookmarksAdapter
        }

        binding.fabAdd.setOnClickListener {
            showAddBookmarkDialog()
        }
    }

    private fun setupSearch() {
    }

    internal fun loadBookmarks() {
        // The load runs on the IO dispatcher, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            LoadBookmarksTask(this@BookmarksFragment).run()
        }
    }

    internal fun openBookmark(bookmark: BookmarkItem) {
        if (isSelectionMode) {
            toggleItemSelection(bookmark)
        } else {
            (activity as? MainActivity)?.openWebFragment(bookmark.url, FragmentSource.BOOKMARK)
        }
    }

    /**
     * Holds bookmark ids; internal so the task classes can read and change it.
     */
    internal val selectedItems = mutableSetOf<String>()

    /**
     * Toggle selection item menggunakan unique identifier
     */
    internal fun toggleItemSelection(bookmark: BookmarkItem) {
        // Example: with an empty set, a long press on A gives {A}, selection mode turns on and the
        // header reads "1 Selected"; pressing A again empties the set and selection mode turns
        // off.
        if (selectedItems.contains(bookmark.id)) {
            selectedItems.remove(bookmark.id)
        } else {
            selectedItems.add(bookmark.id)
        }

        isSelectionMode = selectedItems.isNotEmpty()

        if (!isSelectionMode) {
            // clearSelection also resets the adapter highlight and the header, so no stale state
            // is left.
            clearSelection()
        } else {
            bookmarksAdapter.setSelectionMode(true, selectedItems)
            updateSelectionUI()
        }
    }



    private fun updateSelectionUI() {
        if (isSelectionMode) {
            binding.headerTitle.text = "${selectedItems.size} Selected"
            binding.btnDelete.visibility = View.VISIBLE
        } else {
            binding.headerTitle.text = "Bookmarks"
            binding.btnDelete.visibility = View.GONE
        }
    }

    private fun deleteSelectedBookmarks() {
        // Guards against showing a dialog with nothing to delete.
        if (selectedItems.isEmpty()) return

        // Nothing is deleted until the user confirms; the deletion itself runs on the IO
        // dispatcher through SelectedBookmarksDeleter.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete Bookmarks")
            .setMessage("Delete ${selectedItems.size} bookmarks?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    SelectedBookmarksDeleter(this@BookmarksFragment).run()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Filter bookmarks berdasarkan search query
     */
    private fun filterBookmarks() {
        // Matches case-insensitive substrings in title or URL; for example, the query "git"
        // matches a title "GitHub Docs".
        val filteredBookmarks = if (searchQuery.isEmpty()) {
            bookmarksList
        } else {
            bookmarksList.filter { bookmark ->
                bookmark.title.contains(searchQuery, ignoreCase = true) ||
                bookmark.url.contains(searchQuery, ignoreCase = true)
            }
        }

        bookmarksAdapter.updateBookmarks(filteredBookmarks)
    }

    /**
     * Handle back press - return true if handled, untuk memastikan selection di-clear
     */
    override fun onBackPressed(): Boolean {
        // The host activity uses the returned value to decide whether to run its own back
        // navigation.
        return if (isSelectionMode) {
            clearSelection()
            true // Back press sudah di-handle (membersihkan selection)
        } else {
            false // Let system handle normal back navigation
        }
    }

    internal fun deleteBookmark(bookmark: BookmarkItem) {
        // Deletes one bookmark on the IO dispatcher, handing the fragment and the item to
        // BookmarkDeleteTask.
        lifecycleScope.launch(Dispatchers.IO) {
            BookmarkDeleteTask(this@BookmarksFragment, bookmark).run()
        }
    }

    /**
     * Update empty state visibility
     */
    internal fun updateEmptyState() {
        // Reads the shared list and changes views, so it must run on the main thread.
        if (bookmarksList.isEmpty()) {
            binding.emptyState.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyState.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    private fun showAddBookmarkDialog() {
        // Inflated with a null parent because the dialog supplies the container for the view.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_bookmark, null)

        val titleInput = dialogView.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_title)
        val urlInput = dialogView.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_url)

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Add Bookmark")
            .setView(dialogView)
            .setPositiveButton("Add") { _, _ ->
                val title = titleInput.editText?.text?.toString()?.trim() ?: ""
                val url = urlInput.editText?.text?.toString()?.trim() ?: ""

                if (title.isNotEmpty() && url.isNotEmpty()) {
                    val finalUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url
                    lifecycleScope.launch(Dispatchers.IO) {
                        AddBookmarkTask(this@BookmarksFragment, title, finalUrl).run()
                    }
                } else {
                    // The dialog still closes; the user must open it again to retry.
                    Toast.makeText(requireContext(), "Please enter both title and URL", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setupSwipeToDelete() {
        // Attaches the swipe handling in SwipeToDeleteCallback, built with this fragment and 0, to
        // the bookmark list.
        ItemTouchHelper(SwipeToDeleteCallback(this, 0)).attachToRecyclerView(binding.recyclerView)
    }


}
