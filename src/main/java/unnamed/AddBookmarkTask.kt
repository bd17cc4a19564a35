package unnamed

import com.app.chromux.BookmarksFragment
import com.app.chromux.utils.BookmarkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddBookmarkTask(
    private val bookmarksFragment: BookmarksFragment,
    private val url: String,
    private val title: String,
) {

    suspend fun run() {
        // The bookmark is added on the calling coroutine's context, and only the follow-up UI step
        // switches to the main dispatcher.
        val newBookmark = BookmarkManager.getInstance()
            .addBookmark(bookmarksFragment.requireContext(), this.url, this.title)
        withContext(
            Dispatchers.Main
        ) { BookmarkAddResultToast(newBookmark, bookmarksFragment).run() }
    }
}
