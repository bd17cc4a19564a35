/*
 * Shows a grid of site shortcuts grouped under category headers and lets the user add sites of
 * their own. sitesList is the one shared list. loadEssentialSites clears it, appends a header and
 * its entries for each fixed category, adds stored custom sites as a final "My Sites" group, and
 * hands the list to the adapter. Custom sites are saved by the add dialog in the "custom_sites"
 * preferences, one string per site name, and the dialog then rebuilds the whole list. The adapter
 * must exist before the list loads, so onViewCreated runs setupRecyclerView first.
 */
package com.app.chromux

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.app.chromux.databinding.FragmentAllSitesBinding
import unnamed.BackPressHandler
import unnamed.FragmentSource
import unnamed.RestartOrOpenSiteListener
import unnamed.SitesSpanSizeLookup
import unnamed.SiteEntry

class AllSitesFragment : Fragment(), BackPressHandler {
    private var _binding: FragmentAllSitesBinding? = null
    private val binding get() = _binding!!
    private val sitesList = ArrayList<SitesAdapter.SiteListItem>()
    /**
     * Assigned in setupRecyclerView. loadEssentialSites calls updateData on it, so reading it any
     * earlier throws.
     */
    lateinit var sitesAdapter: SitesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If inflation fails this returns null, and the fragment then has no view, so
        // onViewCreated does not run.
        return try {
            _binding = FragmentAllSitesBinding.inflate(inflater, container, false)
            binding.root
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters because loadEssentialSites uses the adapter built by
        // setupRecyclerView. An exception in any of these steps, including the bottom navigation
        // update, is ignored and leaves the screen only partly set up.
        try {
            setupRecyclerView()
            loadEssentialSites()
            setupClickListeners()
            (activity as? MainActivity)?.updateBottomNavigation(R.id.nav_home)
        } catch (e: Exception) {
            // Handle exception silently
        }
    }

    private fun setupClickListeners() {
        // The toolbar's navigation icon goes through the activity's back dispatcher, the same
        // route a system back press takes.
        binding.toolbar.setNavigationOnClickListener {
            (activity as? MainActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
        binding.addSiteButton.setOnClickListener {
            showAddSiteDialog()
        }
    }

    private fun setupRecyclerView() {
        sitesAdapter = SitesAdapter(sitesList, RestartOrOpenSiteListener(this, 3))
        // Each row has four spans, and SitesSpanSizeLookup decides how many spans each row item
        // takes.
        val gridLayoutManager = GridLayoutManager(requireContext(), 4)
        gridLayoutManager.spanSizeLookup = SitesSpanSizeLookup(this)

        binding.sitesRecyclerView.apply {
            layoutManager = gridLayoutManager
            adapter = sitesAdapter
        }
    }

    private fun loadEssentialSites() {
        // The list is cleared first because this runs again after every added site; without the
        // clear, every category would appear twice.
        sitesList.clear()

        // Categories appear in the order they are added here, each header followed by its entries.
        // Every fixed entry has an empty note.
        addCategory("Search & Productivity", listOf(
            SiteEntry("Google", "https://www.google.com", ""),
            SiteEntry("Gmail", "https://mail.google.com", ""),
            SiteEntry("Wikipedia", "https://www.wikipedia.org", ""),
            SiteEntry("Notion", "https://www.notion.so", "")
        ))

        addCategory("AI Tools", listOf(
            SiteEntry("ChatGPT", "https://chat.openai.com", ""),
            SiteEntry("Gemini", "https://gemini.google.com", ""),
            SiteEntry("Copilot", "https://copilot.microsoft.com", ""),
            SiteEntry("Perplexity", "https://www.perplexity.ai", ""),
            SiteEntry("HuggingChat", "https://huggingface.co/chat", ""),
            SiteEntry("Claude", "https://claude.ai", "")
        ))

        addCategory("Social Media", listOf(
            SiteEntry("Instagram", "https://www.instagram.com", ""),
            SiteEntry("Facebook", "https://www.facebook.com", ""),
            SiteEntry("X (Twitter)", "https://twitter.com", ""),
            SiteEntry("LinkedIn", "https://www.linkedin.com", ""),
            SiteEntry("Reddit", "https://www.reddit.com", ""),
            SiteEntry("Pinterest", "https://www.pinterest.com", ""),
            SiteEntry("Snapchat", "https://www.snapchat.com", "")
        ))

        addCategory("Entertainment", listOf(
            SiteEntry("YouTube", "https://www.youtube.com", ""),
            SiteEntry("Netflix", "https://www.netflix.com", ""),
            SiteEntry("Hotstar", "https://www.hotstar.com", ""),
            SiteEntry("JioCinema", "https://www.jiocinema.com", ""),
            SiteEntry("SonyLIV", "https://www.sonyliv.com", ""),
            SiteEntry("Prime Video", "https://www.primevideo.com", ""),
            SiteEntry("Crunchyroll", "https://www.crunchyroll.com", "")
        ))

        addCategory("Music", listOf(
            SiteEntry("Spotify", "https://open.spotify.com", ""),
            SiteEntry("YT Music", "https://music.youtube.com", ""),
            SiteEntry("JioSaavn", "https://www.jiosaavn.com", ""),
            SiteEntry("Gaana", "https://gaana.com", ""),
            SiteEntry("Wynk", "https://wynk.in", "")
        ))

        addCategory("Shopping", listOf(
            SiteEntry("Amazon", "https://www.amazon.in", ""),
            SiteEntry("Flipkart", "https://www.flipkart.com", ""),
            SiteEntry("Myntra", "https://www.myntra.com", ""),
            SiteEntry("Ajio", "https://www.ajio.com", ""),
            SiteEntry("Meesho", "https://www.meesho.com", ""),
            SiteEntry("Tata CLiQ", "https://www.tatacliq.com", ""),
            SiteEntry("Nykaa", "https://www.nykaa.com", "")
        ))

        addCategory("Food & Dining", listOf(
            SiteEntry("Zomato", "https://www.zomato.com", ""),
            SiteEntry("Swiggy", "https://www.swiggy.com", ""),
            SiteEntry("Dominos", "https://www.dominos.co.in", ""),
            SiteEntry("Pizza Hut", "https://www.pizzahut.co.in", "")
        ))

        addCategory("Grocery", listOf(
            SiteEntry("BigBasket", "https://www.bigbasket.com", ""),
            SiteEntry("Blinkit", "https://blinkit.com", ""),
            SiteEntry("Zepto", "https://www.zeptonow.com", ""),
            SiteEntry("Instamart", "https://www.swiggy.com/instamart", "")
        ))

        addCategory("Games", listOf(
            SiteEntry("Poki", "https://poki.com", ""),
            SiteEntry("CrazyGames", "https://www.crazygames.com", ""),
            SiteEntry("Y8 Games", "https://www.y8.com", ""),
            SiteEntry("Chess.com", "https://www.chess.com", ""),
            SiteEntry("Lichess", "https://lichess.org", "")
        ))

        addCategory("News", listOf(
            SiteEntry("Google News", "https://news.google.com", ""),
            SiteEntry("TOI", "https://timesofindia.indiatimes.com", ""),
            SiteEntry("NDTV", "https://www.ndtv.com", ""),
            SiteEntry("Dailyhut", "https://m.dailyhunt.in", ""),
            SiteEntry("Inshorts", "https://www.inshorts.com", "")
        ))

        addCategory("Sports", listOf(
            SiteEntry("Cricbuzz", "https://www.cricbuzz.com", ""),
            SiteEntry("ESPN", "https://www.espncricinfo.com", ""),
            SiteEntry("FotMob", "https://www.fotmob.com", ""),
            SiteEntry("IPL", "https://www.iplt20.com", "")
        ))

        addCategory("Travel", listOf(
            SiteEntry("IRCTC", "https://www.irctc.co.in", ""),
            SiteEntry("MakeMyTrip", "https://www.makemytrip.com", ""),
            SiteEntry("Goibibo", "https://www.goibibo.com", ""),
            SiteEntry("RedBus", "https://www.redbus.in", ""),
            SiteEntry("Ixigo", "https://www.ixigo.com", "")
        ))

        addCategory("Education & Jobs", listOf(
            SiteEntry("LinkedIn", "https://www.linkedin.com", ""),
            SiteEntry("Naukri", "https://www.naukri.com", ""),
            SiteEntry("Coursera", "https://www.coursera.org", ""),
            SiteEntry("Udemy", "https://www.udemy.com", ""),
            SiteEntry("Khan Academy", "https://www.khanacademy.org", "")
        ))

        addCategory("Tools & Services", listOf(
            SiteEntry("RemoveBG", "https://www.remove.bg", ""),
            SiteEntry("Canva", "https://www.canva.com", ""),
            SiteEntry("Translate", "https://translate.google.com", ""),
            SiteEntry("SpeedTest", "https://www.speedtest.net", ""),
            SiteEntry("Urban Company", "https://www.urbancompany.com", "")
        ))

        // Custom sites follow all fixed categories. The adapter then receives the same list
        // instance that was just filled.
        loadCustomSites()
        sitesAdapter.updateData(sitesList)
    }

    /**
     * Appends one Header, then one Item per entry. An empty list would still add a header with
     * nothing under it.
     */
    private fun addCategory(title: String, items: List<SiteEntry>) {
        sitesList.add(SitesAdapter.SiteListItem.Header(title))
        items.forEach { sitesList.add(SitesAdapter.SiteListItem.Item(it)) }
    }

    private fun loadCustomSites() {
        val prefs = requireContext().getSharedPreferences("custom_sites", Context.MODE_PRIVATE)
        val customSites = mutableListOf<SiteEntry>()

        // Every stored value is read; its key is the site's name (see saveCustomSite). Values that
        // are not strings are ignored. The order of the map is not defined, so custom sites may
        // not appear in the order they were added.
        prefs.all.forEach { (key, value) ->
            if (value is String) {
                // Format is: "Name|URL|Note"; the name is taken from the key, so that a "|" in it
                // does not shift the other fields
                val parts = listOf(key) + value.removePrefix("$key|").split("|")
                // Handle cases where parts might be missing
                val cleanParts = parts.map { it.trim() }
                // For example, key "Docs" with value "Docs|URL|" gives parts ["Docs", "URL", ""],
                // so the name is "Docs", the URL is "URL" and the note is empty. saveCustomSite
                // always writes values that begin with "key|"; any other value is split whole
                // after the key.
                val name = cleanParts.getOrNull(0)
                val url = cleanParts.getOrNull(1)

                // Entries with a blank name or URL are dropped, and a missing note becomes "".
                if (!name.isNullOrBlank() && !url.isNullOrBlank()) {
                    customSites.add(SiteEntry(name, url, cleanParts.getOrElse(2){""}))
                }
            }
        }

        // The group is skipped entirely when nothing valid is stored, so no empty "My Sites"
        // header is shown.
        if (customSites.isNotEmpty()) {
            addCategory("My Sites", customSites)
        }
    }

    /**
     * Opens the URL through MainActivity with FragmentSource.DEFAULT. It does nothing if the host
     * is another activity, and shows a toast if the call throws.
     */
    fun openSite(url: String) {
        try {
            (activity as? MainActivity)?.openWebFragment(url, FragmentSource.DEFAULT)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Error opening site", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAddSiteDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Add New Site")

        // setPadding takes pixels, so this spacing is not scaled for screen density.
        val inputName = EditText(requireContext()).apply { hint = "Enter site name"; setPadding(50, 30, 50, 30) }
        val inputUrl = EditText(requireContext()).apply { hint = "Enter URL (e.g. example.com)"; setPadding(50, 30, 50, 30) }

        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(inputName)
            addView(inputUrl)
        }

        builder.setView(layout)
        builder.setPositiveButton("Add") { _, _ ->
            val name = inputName.text.toString().trim()
            val url = inputUrl.text.toString().trim()
            // If either field is empty after trimming, the dialog closes and nothing is saved.
            if (name.isNotEmpty() && url.isNotEmpty()) {
                // Default to https when no scheme was typed
                val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url
                saveCustomSite(SiteEntry(name, fullUrl, ""))
                // apply() updates the in-memory preferences immediately, so this reload already
                // sees the new site.
                loadEssentialSites()
                Toast.makeText(requireContext(), "Site added", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    /**
     * The site name is the key, so saving a name that already exists replaces that entry. The
     * value repeats the name in front, and loadCustomSites strips it off.
     */
    private fun saveCustomSite(site: SiteEntry) {
        requireContext().getSharedPreferences("custom_sites", Context.MODE_PRIVATE)
            .edit()
            .putString(site.name, "${site.name}|${site.url}|${site.note}")
            .apply()
    }

    // Handle back press routing to Home
    override fun onBackPressed(): Boolean {
        (activity as? MainActivity)?.openRootFragment(R.id.nav_home)
        // Returns true after asking MainActivity to show the home root, and also returns true when
        // the host is some other activity.
        return true
    }
}
