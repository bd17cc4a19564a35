/*
 * Stores the new list, redraws, then hides the shimmer placeholder, stopping it only if its root
 * is a ShimmerFrameLayout; detached fragments are skipped.
 */
package unnamed

import android.view.View
import com.app.chromux.NewsFeatureFragment
import com.facebook.shimmer.ShimmerFrameLayout

fun updateNewsList(
    fragment: NewsFeatureFragment,
    newsList: List<NewsItem>
) {
    if (fragment.isAdded) {
        fragment.newsList = newsList
        fragment.updateUI()
        (fragment.binding.shimmerPlaceholder.root as? ShimmerFrameLayout)?.stopShimmer()
        fragment.binding.shimmerPlaceholder.root.visibility = View.GONE
    }
}
