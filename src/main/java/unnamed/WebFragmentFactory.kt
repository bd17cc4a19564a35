/*
 * Builds a WebFragment whose launch options live in its arguments bundle, so they survive the
 * fragment being recreated from saved state.
 */
package unnamed

import android.os.Bundle

import com.app.chromux.WebFragment

object WebFragmentFactory {

    fun newInstance(
        url: String,
        tabId: String? = null,
        incognito: Boolean = false,
        fromSearch: Boolean = false,
        origin: FragmentSource
    ): WebFragment {
        val fragment = WebFragment()
        val bundle = Bundle()
        bundle.putString("arg_url", url)
        bundle.putString("arg_tab_id", tabId)
        bundle.putBoolean("arg_incognito", incognito)
        // A launch from HOME_SEARCH counts as from search even when fromSearch is false.
        bundle.putBoolean("arg_from_search", fromSearch || origin == FragmentSource.HOME_SEARCH)
        bundle.putString("arg_origin", origin.name)
        fragment.arguments = bundle
        return fragment
    }
}
