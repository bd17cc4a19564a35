package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import com.app.chromux.AllSitesFragment
import com.app.chromux.SitesAdapter

/**
 * Category headers span the whole four-column row; every site takes one column.
 */
class SitesSpanSizeLookup(private val fragment: AllSitesFragment) : GridLayoutManager.SpanSizeLookup() {
    /**
     * 4 must not exceed the grid's span count, because GridLayoutManager throws when an item needs
     * more spans than it has.
     */
    override fun getSpanSize(position: Int): Int =
        if (fragment.sitesAdapter.getItemViewType(position) == SitesAdapter.TYPE_HEADER) 4 else 1
}
