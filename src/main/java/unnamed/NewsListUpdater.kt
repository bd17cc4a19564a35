package unnamed

import android.view.View
import com.app.chromux.NewsFeatureFragment
import com.facebook.shimmer.ShimmerFrameLayout

/**
 * Applies the new list, then hides the shimmer placeholder.
 */
fun updateNewsList(
    fragment: NewsFeatureFragment,
    newsList: List<BaseItem>
) {
    // Skips the update once the fragment is detached, so a late result never touches its views.
    if (fragment.isAdded) {
        fragment.newsList = newsList
        fragment.updateUI()
        (fragment.binding.shimmer.root as? ShimmerFrameLayout)?.stopShimmer()
        fragment.binding.shimmer.root.visibility = View.GONE
    }
}
