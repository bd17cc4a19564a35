/*
 * Swaps fragments in the activity's container view and keeps the bottom navigation bar in step
 * with the shown top-level screen. `openRootFragment` clears the back stack, maps a navigation
 * item id to a new fragment, skips the swap when a fragment of that class is already shown, and
 * otherwise replaces it and may select the matching item. `updateBottomNavigation` raises a flag
 * around programmatic selection so the listener from `setupBottomNavigation` returns without
 * calling the caller's callback.
 */
package com.app.chromux.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.app.chromux.DownloadsFragment
import com.app.chromux.HomeFragment
import com.app.chromux.MediaFragment
import com.app.chromux.NewsFeatureFragment
import com.app.chromux.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class NavigationHelper(private val activity: AppCompatActivity) {
    
    companion object {
        private const val TAG = "NavigationHelper"
    }
    /**
     * True only while `updateBottomNavigation` changes the selection; the item listener checks it.
     */
    var suppressNavSelectionCallbacks: Boolean = false
    fun openFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        try {
            activity.supportFragmentManager.beginTransaction().apply {
                replace(R.id.fragment_container, fragment, null)
                if (addToBackStack) {
                    addToBackStack(null)
                }
                commit()
            }
        } catch (e: Exception) {
        }
    }

    fun openRootFragment(itemId: Int, updateBottomNav: Boolean = true): Boolean {
        // Runs before the id is checked, so an unknown id still empties the back stack before
        // returning false.
        activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val (fragment, tag) = when (itemId) {
            R.id.nav_home -> Pair(HomeFragment(), "home")
            R.id.nav_news -> Pair(NewsFeatureFragment(), "news")
            R.id.nav_media -> Pair(MediaFragment(), "media")
            R.id.nav_downloads -> Pair(DownloadsFragment(), "downloads")
            else -> return false
        }

        // A fragment of the same type is already shown in the container
        val current = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Compares classes, not instances: selecting home while a `HomeFragment` is shown returns
        // true with no transaction and no bar update.
        if (current != null && current::class.java == fragment::class.java) {
            return true
        }

        return try {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit()
            // The bar is only updated after the commit call did not throw.
            if (updateBottomNav) updateBottomNavigation(itemId)
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun setupBottomNavigation(listener: (Int) -> Boolean) {
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // If the view is missing, no listener is set; returning true lets the tapped item become
        // selected.
        bottomNavigation?.setOnItemSelectedListener { item ->
            if (suppressNavSelectionCallbacks) {
                return@setOnItemSelectedListener true
            }
            listener(item.itemId)
        }
    }
    
    fun updateBottomNavigation(itemId: Int) {
        try {
            val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            // Skipped when the item is already selected, so no change triggers the listener in
            // that case.
            if (bottomNavigation != null && bottomNavigation.selectedItemId != itemId) {
                // Setting `selectedItemId` fires the item listener at once, so the flag must be
                // set before that line and cleared only after it.
                suppressNavSelectionCallbacks = true
                bottomNavigation.selectedItemId = itemId
                suppressNavSelectionCallbacks = false
            }
        } catch (e: Exception) {
        }
    }
}
