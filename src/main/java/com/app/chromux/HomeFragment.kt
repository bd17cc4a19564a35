/*
 * Builds the home screen: a greeting and header tint that change with the hour, today's date, a
 * search box that accepts URLs or search terms (typed, picked from suggestions, or spoken),
 * shortcut tiles, a news ticker and a tab counter. Every navigation goes through the host, and
 * only when it is a MainActivity; otherwise the calls do nothing. The view binding exists only
 * between onCreateView and onDestroyView, so deferred work checks _binding before touching views.
 * Voice search runs as a chain: a permission check, then a permission request if needed, then a
 * speech intent whose result fills the box and runs performSearch.
 */
package com.app.chromux

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.chromux.databinding.FragmentHomeBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.BackPressHandler
import unnamed.FragmentSource
import unnamed.NewsTickerLoader
import unnamed.SearchEngineOptions
import unnamed.SearchTextWatcher
import java.util.Calendar
import java.util.Date

/**
 * Pressing back on the home screen does not go back inside the app; it closes the whole task.
 */
class HomeFragment : Fragment(), BackPressHandler {

    /**
     * Set in onCreateView and cleared in onDestroyView; null means there is no view right now.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws a NullPointerException when used outside the view's lifetime, so code that may run
     * late must check _binding first.
     */
    val binding: FragmentHomeBinding get() = _binding!!

    /**
     * Registered as a field initializer so it is in place before the fragment is created, which
     * the AndroidX result API requires. A recognized phrase replaces the box text and is then
     * handled like a typed query.
     */
    private val voiceSearchLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used; a missing extra or an empty result list
            // leaves spokenText null and nothing is searched.
            val spokenText =
                result.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // An empty string is ignored here as well, so nothing is searched.
            if (!spokenText.isNullOrEmpty()) {
                binding.searchInput.setText(spokenText)
                performSearch()
            }
        }
    }

    /**
     * Runs after the system permission prompt; a grant goes straight on to start recognition.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) startVoiceSearch()
        else showSnackbar("Microphone permission required for voice search")
    }

    /**
     * finishAffinity finishes the host activity and every activity below it in the task with the
     * same affinity. It still returns true when no activity is attached.
     */
    override fun onBackPressed(): Boolean {
        activity?.finishAffinity()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // If inflation fails, null is returned, _binding stays null, and the fragment has no view.
        return try {
            _binding = FragmentHomeBinding.inflate(inflater, container, false)
            binding.root
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Both values are refreshed on every resume, so a change of hour, or tabs opened or closed
        // elsewhere, shows up when the user comes back.
        updateGreeting()
        updateTabCounter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Guards against the case where inflation failed in onCreateView.
            if (_binding != null) {
                setupUI()
                setupClickListeners()
                loadNewsTicker()
                (activity as? MainActivity)?.updateBottomNavigation(R.id.nav_home)
            }
        } catch (e: Exception) {
        }
    }

    private fun setupUI() {
        // The pattern gives the full day name, the abbreviated month and the day number, formatted
        // for the device locale.
        val dateFormat = DateFormat.format("EEEE, MMM d", Date())
        binding.textDate.text = dateFormat
        updateGreeting()
    }

    private fun updateTabCounter() {
        try {
            val mainActivity = activity as? MainActivity
            // Shows 1 when the host is not a MainActivity or it has no tabManager.
            val tabCount = mainActivity?.tabManager?.getTabCount() ?: 1
            binding.textHomeTabCount.text = tabCount.toString()
        } catch (e: Exception) {
            binding.textHomeTabCount.text = "1"
        }
    }

    private fun loadNewsTicker() {
        // Runs on the IO dispatcher under the view's lifecycle scope, so it is cancelled when the
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            NewsTickerLoader(this@HomeFragment).load()
        }
    }

    private fun performSearch() {
        try {
            val input = binding.searchInput.text.toString().trim()
            if (input.isEmpty()) {
                showSnackbar("Enter URL or search term")
                return
            }

            val url = when {
                android.webkit.URLUtil.isValidUrl(input) -> input
                input.contains(".") && !input.contains(" ") -> {
                    if (input.startsWith("http://") || input.startsWith("https://")) input else "https://$input"
                }
                else -> {
                    val ctx = requireContext()
                    SearchEngineOptions.buildSearchUrl(ctx, input)
                }
            }

            // The box is cleared before navigating, so the query does not stay behind when the
            // user returns.
            binding.searchInput.setText("")
            openUrl(url)
        } catch (e: Exception) {
            // This also catches requireContext failing once the fragment is detached, and shows
            // the exception message.
            showSnackbar("Search failed: ${e.message}")
        }
    }

    /**
     * Every search, shortcut and downloader link ends here, tagged as coming from home search.
     */
    private fun openUrl(url: String) {
        (activity as? MainActivity)?.openWebFragment(url, FragmentSource.HOME_SEARCH)
    }

    private fun setupClickListeners() {
        // A hardware Enter calls this on key down and again on key up: only the first searches
        binding.searchInput.setOnEditorActionListener { _, _, event ->
            if (event?.action != android.view.KeyEvent.ACTION_UP) performSearch(); true
        }

        // Suggestion RecyclerView setup
        val suggestionAdapter = SuggestionAdapter { suggestion ->
            binding.searchInput.setText(suggestion)
            // Puts the cursor at the end and hides the card. performSearch then clears the box
            // again.
            binding.searchInput.setSelection(suggestion.length)
            binding.cardSuggestions.visibility = View.GONE
            performSearch()
        }
        binding.recyclerSuggestions.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = suggestionAdapter
        }

        // Search text changes update the suggestions
        binding.searchInput.addTextChangedListener(
            SearchTextWatcher(this, suggestionAdapter)
        )

        // Hide suggestions on focus lost
        binding.searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The posted action can run after onDestroyView, which is why hideSuggestions
                // checks _binding first.
                binding.searchInput.postDelayed({ hideSuggestions() }, 200L)
            }
        }

        // Method references need a View parameter, which is why each handler below accepts a View
        // and ignores it.
        binding.btnVoiceSearch.setOnClickListener(::onVoiceSearchClick)

        // Shortcuts
        binding.shortcutYoutube.setOnClickListener(::openYouTube)
        binding.shortcutFacebook.setOnClickListener(::openFacebook)
        binding.shortcutCricket.setOnClickListener(::openCricinfo)
        binding.shortcutAllSites.setOnClickListener(::onAllSitesClick)
        binding.shortcutInstagram.setOnClickListener(::openInstagram)
        binding.shortcutGames.setOnClickListener(::onGamesComingSoonClick)
        binding.shortcutDownloader.setOnClickListener(::onDownloaderMenuClick)
        binding.shortcutMusic.setOnClickListener(::openYouTubeMusic)

        binding.cardNewsTicker.setOnClickListener {
            openFragmentSafely(NewsFeatureFragment())
        }

        // Home-level tab counter button (opens TabSwitcher)
        binding.btnHomeTabCounter.setOnClickListener {
            (activity as? MainActivity)?.showTabSwitcher()
        }
    }

    /**
     * Each handler only forwards to one action and does not use the clicked view.
     */
    private fun onVoiceSearchClick(v: View) =
            checkVoicePermissionAndStart()
    private fun openYouTube(v: View) =
            openUrl("https://www.youtube.com")
    private fun openFacebook(v: View) =
            openUrl("https://www.facebook.com")
    private fun openCricinfo(v: View) =
            openUrl("https://www.espncricinfo.com")
    private fun onAllSitesClick(v: View) =
            openAllSitesFragment()
    private fun openInstagram(v: View) =
            openUrl("https://www.instagram.com")
    private fun onGamesComingSoonClick(v: View) =
            showGamesComingSoonDialog()
    private fun onDownloaderMenuClick(v: View) =
            showDownloaderMenu()
    private fun openYouTubeMusic(v: View) =
            openUrl("https://music.youtube.com")
    private fun hideSuggestions() {
        if (_binding != null) binding.cardSuggestions.visibility = View.GONE
    }
    private fun openAllSitesFragment() {
        openFragmentSafely(AllSitesFragment())
    }

    /**
     * Exceptions thrown while the host swaps fragments become a snackbar. A host that is not a
     * MainActivity gives no feedback at all.
     */
    private fun openFragmentSafely(fragment: androidx.fragment.app.Fragment) {
        try {
            (activity as? MainActivity)?.openFragment(fragment)
        } catch (e: Exception) {
            showSnackbar("Error opening screen")
        }
    }
    private fun checkVoicePermissionAndStart() {
        // Recognition starts at once if the microphone permission is already held; otherwise the
        // result of the request arrives in permissionLauncher.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startVoiceSearch()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startVoiceSearch() {
        try {
            val intent =
                Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    putExtra(
                        android.speech.RecognizerIntent.EXTRA_PROMPT,
                        "Speak now..."
                    )
                }
            // If no installed app handles speech recognition, launch throws, and the catch below
            // turns that into a message.
            voiceSearchLauncher.launch(intent)
        } catch (e: Exception) {
            showSnackbar("Voice search not available on this device")
        }
    }

    private fun updateGreeting() {
        // Hours 5–11 give morning, 12–16 afternoon and 17–20 evening; 21–23 and 0–4 fall to night.
        // For example, hour 16 gives "Good Afternoon" on the morning gradient, and hour 21 gives
        // "Good Night".
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val (text, bgRes, colorAccent) = when (hour) {
            in 5..11 -> Triple(
                "Good Morning", R.drawable.bg_home_gradient_morning,
                ContextCompat.getColor(requireContext(), R.color.primary_light)
            )
            in 12..16 -> Triple(
                "Good Afternoon", R.drawable.bg_home_gradient_morning,
                ContextCompat.getColor(requireContext(), R.color.accent_secondary)
            )
            in 17..20 -> Triple(
                "Good Evening", R.drawable.bg_home_gradient_night,
                ContextCompat.getColor(requireContext(), R.color.accent_primary)
            )
            else -> Triple(
                "Good Night", R.drawable.bg_home_gradient_night,
                ContextCompat.getColor(requireContext(), R.color.primary_dark)
            )
        }
        binding.textGreeting.text = text
        binding.headerBackground.setBackgroundResource(bgRes)
        
        // Tint the search bar, suggestions and shortcut icons with the accent color
        val colorStateList = android.content.res.ColorStateList.valueOf(colorAccent)
        binding.searchContainer.backgroundTintList = colorStateList
        // SRC_ATOP draws the accent only over the background's opaque pixels, so its shape is
        // kept.
        binding.searchContainer.backgroundTintMode = android.graphics.PorterDuff.Mode.SRC_ATOP
        binding.cardSuggestions.backgroundTintList = colorStateList

        // Only grid children that are a LinearLayout whose first child is a FrameLayout get
        // tinted; any other layout is silently skipped.
        for (i in 0 until binding.gridShortcuts.childCount) {
            (binding.gridShortcuts.getChildAt(i) as? android.widget.LinearLayout)?.getChildAt(0)?.let {
                (it as? android.widget.FrameLayout)?.backgroundTintList = colorStateList
                (it as? android.widget.FrameLayout)?.backgroundTintMode = android.graphics.PorterDuff.Mode.SRC_ATOP
            }
        }
    }

    private fun showGamesComingSoonDialog() {
        try {
            // The button has no listener, so tapping it only closes the dialog. If building the
            // dialog fails, the snackbar below is shown instead.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Gaming Zone \ud83c\udfae")
                .setMessage("We are building an ultimate gaming experience just for you!\n\nAccess thousands of games instantly without downloading.\n\nComing Soon... \ud83d\ude80")
                .setPositiveButton("Can't Wait!", null)
                .show()
        } catch (e: Exception) {
            showSnackbar("Gaming Zone Coming Soon! 🎮")
        }
    }

    private fun showSnackbar(message: String) {
        // Does nothing when there is no view, for example after onDestroyView.
        view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
    }

    private fun showDownloaderMenu() {
        try {
            val sheet = BottomSheetDialog(requireContext())
            // Inflated with no parent, so the sheet's root layout parameters from XML are not
            // applied.
            val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_downloader_menu, null)
            sheet.setContentView(sheetView)

            // The safe calls mean a button missing from the layout is skipped rather than
            // crashing. If building the sheet fails in any other way, the general tools page is
            // opened instead.
            sheetView.findViewById<View>(R.id.btn_dl_youtube)?.setOnClickListener {
                openYouTubeDownloader(sheet)
            }
            sheetView.findViewById<View>(R.id.btn_dl_instagram)?.setOnClickListener {
                openInstagramDownloader(sheet)
            }
            sheetView.findViewById<View>(R.id.btn_dl_tiktok)?.setOnClickListener {
                openTikTokDownloader(sheet)
            }
            sheetView.findViewById<View>(R.id.btn_dl_facebook)?.setOnClickListener {
                openFacebookDownloader(sheet)
            }

            sheet.show()
        } catch (e: Exception) {
            // Safe fallback
            openUrl("https://socialplug.io/free-tools")
        }
    }

    /**
     * Each downloader entry starts navigation first and then closes the sheet.
     */
    private fun openYouTubeDownloader(sheet: BottomSheetDialog) {
        openUrl("https://socialplug.io/free-tools/youtube-video-downloader")
        sheet.dismiss()
    }

    private fun openInstagramDownloader(sheet: BottomSheetDialog) {
        openUrl("https://socialplug.io/free-tools/instagram-reels-downloader")
        sheet.dismiss()
    }

    private fun openTikTokDownloader(sheet: BottomSheetDialog) {
        openUrl("https://socialplug.io/free-tools/tiktok-downloader")
        sheet.dismiss()
    }

    private fun openFacebookDownloader(sheet: BottomSheetDialog) {
        openUrl("https://socialplug.io/free-tools/facebook-video-downloader")
        sheet.dismiss()
    }

    companion object {
        /**
         * Lets Java code call HomeFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance() = HomeFragment()
    }
}
