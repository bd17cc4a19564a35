/*
 * Drives the Bookmarks screen through MainActivity. The tests cover adding through the add dialog,
 * opening a bookmark, deleting by swipe and by selection, the dialog's refusals, and back handling
 * during selection. They also bookmark the current page from the top bar. Shared steps come from
 * HomeAreaSteps and TestSupport. The local helpers fill and confirm the add dialog and read the
 * stored addresses straight from the list's adapter.
 */
package com.app.chromux

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.idle
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.BookmarkManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookmarksTest : HomeAreaSteps() {
    /**
     * Opens the screen from the menu and returns the fragment's root view, which the other helpers
     * search for their views.
     */
    private fun MainActivity.openBookmarks(): View {
        openMenu(R.id.btn_menu_bookmarks)
        return (shownFragment() as BookmarksFragment).requireView()
    }

    /**
     * Each call opens a fresh dialog from the add button. idle then runs the pending work, so the
     * confirm's outcome is visible to the next step.
     */
    private fun View.add(title: String, url: String) {
        findViewById<View>(R.id.fab_add).performClick()
        dialog().findViewById<TextInputLayout>(R.id.input_title)!!.editText!!.setText(title)
        dialog().findViewById<TextInputLayout>(R.id.input_url)!!.editText!!.setText(url)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Addresses come back in adapter order, so index 0 is the top row.
     */
    private fun View.urls() = (findViewById<RecyclerView>(R.id.recyclerView).adapter as BookmarksAdapter)
        .let { list -> (0 until list.itemCount).map { list.getBookmarkAt(it).url } }

    @Test
    fun addedBookmarksAreListedOpenedAndDeleted() {
        val activity = launchMain()
        val screen = activity.openBookmarks()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val empty = screen.findViewById<View>(R.id.empty_state)
        waitFor { empty.isVisible }
        screen.add("Example", "example.com")
        screen.add("Kotlin", "https://kotlinlang.org")
        waitFor { screen.urls().size == 2 }
        assertEquals(setOf("https://example.com", "https://kotlinlang.org"), screen.urls().toSet())
        assertTrue(list.isVisible && !empty.isVisible)

        val first = screen.urls()[0]
        list.row(0).performClick()
        idle()
        assertEquals(first, activity.webTab.loadedUrl)
        activity.back()

        // A swipe removes one row. The last bookmark is then deleted by long-press selection and
        // the delete button, which asks for confirmation.
        list.swipe(0)
        waitFor { screen.urls().size == 1 }
        list.row(0).performLongClick()
        screen.findViewById<View>(R.id.btn_delete).performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { empty.isVisible }
        // The store itself must be empty, not just the list.
        assertEquals(0, BookmarkManager.getInstance().getAllBookmarks(context).size)
    }

    @Test
    fun theDialogRejectsBlankAndKnownAddressesAndBackEndsSelectionBeforeLeaving() {
        val activity = launchMain()
        val screen = activity.openBookmarks()
        // A title made of one space counts as blank.
        screen.add(" ", "example.com")
        assertEquals("Please enter both title and URL", ShadowToast.getTextOfLatestToast())
        screen.add("Example", "example.com")
        waitFor { ShadowToast.getTextOfLatestToast() == "Bookmark added" }
        // The same address as the saved one, now written with its scheme, is refused as already
        // bookmarked.
        screen.add("Again", "https://example.com")
        waitFor { ShadowToast.getTextOfLatestToast() == "Already bookmarked or error" }

        waitFor { screen.urls().size == 1 }
        screen.findViewById<RecyclerView>(R.id.recyclerView).row(0).performLongClick()
        val delete = screen.findViewById<View>(R.id.btn_delete)
        assertTrue(delete.isVisible)
        // The first back only ends the selection: the screen stays and the delete button hides.
        activity.back()
        assertTrue(activity.shownFragment() is BookmarksFragment && !delete.isVisible)
        screen.findViewById<View>(R.id.btn_back).performClick()
        idle()
        assertTrue(activity.shownFragment() is HomeFragment)
    }

    @Test
    fun bookmarkingTheCurrentPageAddsItOnce() {
        val activity = launchMain()
        // The shortcut loads its site in a web tab, whose top bar holds the bookmark button.
        activity.home.shortcutYoutube.performClick()
        idle()
        val bookmark = activity.findViewById<View>(R.id.btn_top_bookmark)
        bookmark.performClick()
        waitFor { activity.window.decorView.hasText("Bookmark added") }
        bookmark.performClick()
        waitFor { activity.window.decorView.hasText("Already bookmarked") }
        val screen = activity.openBookmarks()
        // The second press added nothing: there is exactly one bookmark, for the shortcut's
        // address.
        waitFor { screen.urls() == listOf("https://www.youtube.com") }
    }
}
