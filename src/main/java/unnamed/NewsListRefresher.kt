/*
 * Swaps in a new news list and redraws, only while attached.
 */
package unnamed

import com.app.chromux.NewsFeatureFragment

fun refreshNewsList(
    fragment: NewsFeatureFragment,
    newsList: List<NewsItem>
) {
    if (fragment.isAdded) {
        fragment.newsList = newsList
        fragment.updateUI()
    }
}
