/*
 * Builds the settings screen as a RecyclerView of section headers, switches, action rows and info
 * rows, each backed by keys in one private SharedPreferences file. loadSettings rebuilds the
 * shared settingsList from current preference values and then notifies the adapter, which holds
 * that same list instance, so onViewCreated must create the adapter before the first load. Switch
 * changes write to preferences through callbacks stored in each item, while action rows pass
 * clicks through handleSettingClick to their own lambdas, which open dialogs, a folder picker or
 * other activities. Outcomes and failures are reported through showSnackbar instead of being
 * thrown.
 */
package com.app.chromux

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.databinding.FragmentSettingsBinding
import com.app.chromux.utils.BrowserUtils
import com.app.chromux.utils.HistoryManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.JvmStatic
import unnamed.ActionItem
import unnamed.ClickHandler
import unnamed.InfoSettingItem
import unnamed.ViewLookups
import unnamed.SearchEngineOptions
import unnamed.BaseItem
import unnamed.ToggleSettingItem
import unnamed.TitledSection

class SettingsFragment : Fragment(){

    /**
     * Backing field for the view binding; it is non-null only between onCreateView and
     * onDestroyView.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * The non-null assertion throws if views are touched outside that window, for example from a
     * callback that runs after onDestroyView.
     */
    private val binding get() = _binding!!
    
    /**
     * Assigned in setupRecyclerView; updateUI reads it, so reading it before setup throws.
     */
    private lateinit var settingsAdapter: SettingsAdapter
    /**
     * One mutable list shared by reference with the adapter; loadSettings clears and refills it in
     * place so the adapter sees the new rows without being replaced.
     */
    private val settingsList = ArrayList<BaseItem>()
    
    // Folder Picker Launcher
    val downloadLocationLauncher: androidx.activity.result.ActivityResultLauncher<android.net.Uri?> = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            // Registered in a property initializer because activity result launchers must be
            // registered before the fragment is created. A null uri means the user cancelled the
            // picker, and then nothing changes.
            try {
                // Persisting the read and write grant keeps access to the chosen tree after
                // restarts; if this throws, the catch below runs before any preference is written.
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // The tree URI is saved before the display name is looked up, so if a later step
                // throws, the new URI stays stored while download_path_name keeps its previous
                // value.
                setStringPreference("download_tree_uri", uri.toString())
                
                // A tree URI is not itself a document URI, so the root document id is extracted
                // and turned into a document URI that can be queried for its display name.
                val docId = android.provider.DocumentsContract.getTreeDocumentId(uri)
                val folderUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, docId)
                // A null result from the lookup falls back to the label "Custom Folder".
                val name = ViewLookups.queryStringColumn(requireContext(), folderUri, android.provider.OpenableColumns.DISPLAY_NAME) ?: "Custom Folder"
                setStringPreference("download_path_name", name)

                showSnackbar("Download location updated to: $name")
                // Rebuilds the list so the Download Location row's summary shows the newly stored
                // folder name.
                loadSettings()
            } catch (e: Exception) {
                showSnackbar("Failed to set download location")
            }
        }
    }

    /**
     * The constant PREFS_NAME names the single preferences file that every getter and setter below
     * reads and writes.
     */
    companion object {
        private const val PREFS_NAME = "ChromuxSettings"
        private const val TAG = "SettingsFragment"

        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        /**
         * The search engine dialog's choice (ClickHandler type 6): stores the picked engine name.
         */
        @JvmStatic
        fun onOptionsDialogClick(searchEngines: Array<String>, fragment: SettingsFragment, dialog: DialogInterface?, which: Int) {
            // which is the position reported by the single-choice dialog, and it indexes the same
            // array the dialog was built from; the dialog closes immediately after a pick.
            val selected = searchEngines[which]
            fragment.setStringPreference("search_engine", selected)
            fragment.showSnackbar("Search engine changed to: $selected")
            dialog?.dismiss()
        }
    }
    

    /**
     * Inner class so bind can call requireContext of the enclosing fragment for colors.
     */
    inner class SettingsAdapter(
        private val settings: List<BaseItem>,
        private val onItemClick: (BaseItem) -> Unit
    ) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {

        /**
         * All row types share one layout; bind switches the visibility and listeners of its views
         * depending on the item type.
         */
        inner class SettingsViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
            private val titleText: android.widget.TextView = itemView.findViewById(R.id.setting_title)
            private val summaryText: android.widget.TextView = itemView.findViewById(R.id.setting_summary)
            private val switchView: android.widget.Switch = itemView.findViewById(R.id.setting_switch)
            private val cardView: com.google.android.material.card.MaterialCardView = itemView.findViewById(R.id.setting_card)

            fun bind(item: BaseItem) {
                titleText.text = item.title
                val summary = item.summary
                summaryText.text = summary
                // Summaries that are null or empty collapse the text view so the title sits alone
                // in the row.
                summaryText.visibility = if (summary.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE

                // Every branch resets the switch, the click listener, the text size and the color,
                // because a recycled holder otherwise keeps the settings of whichever row it
                // showed last.
                when (item) {
                    is TitledSection -> {
                        switchView.visibility = android.view.View.GONE
                        cardView.setOnClickListener(null)
                        cardView.isClickable = false
                        titleText.textSize = 18f
                        titleText.setTextColor(requireContext().getColor(R.color.primary))
                    }
                    is ToggleSettingItem -> {
                        switchView.visibility = android.view.View.VISIBLE
                        // The old listener is cleared before isChecked is set; otherwise setting
                        // the state on a recycled view would fire the previous item's callback and
                        // write its preference.
                        switchView.setOnCheckedChangeListener(null)
                        switchView.isChecked = item.isChecked
                        switchView.setOnCheckedChangeListener { _, isChecked ->
                            item.isChecked = isChecked
                            item.onChecked.invoke(isChecked)
                        }
                        cardView.setOnClickListener(null)
                        cardView.isClickable = false
                        titleText.textSize = 16f
                        titleText.setTextColor(requireContext().getColor(R.color.text_primary))
                    }
                    is ActionItem, is InfoSettingItem -> {
                        switchView.visibility = android.view.View.GONE
                        // Only action and info rows forward clicks; handleSettingClick then acts
                        // only on ActionItem.
                        cardView.setOnClickListener { onItemClick(item) }
                        cardView.isClickable = true
                        titleText.textSize = 16f
                        titleText.setTextColor(requireContext().getColor(R.color.text_primary))
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): SettingsViewHolder {
            val view = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_settings, parent, false)
            return SettingsViewHolder(view)
        }

        override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
            // position comes from RecyclerView and stays within getItemCount, which is the size of
            // the shared list.
            holder.bind(settings[position])
        }

        override fun getItemCount() = settings.size
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    /**
     * Receives clicks from the adapter; toggles never arrive here because their cards have no
     * click listener.
     */
    fun handleSettingClick(settingItem: BaseItem) {
        when (settingItem) {
            is ToggleSettingItem -> {
                // Handled by switch listener
            }
            is ActionItem -> {
                settingItem.onClick()
            }
            is InfoSettingItem -> {
                // No action for info items
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Order matters: setupRecyclerView assigns settingsAdapter, which updateUI inside
        // loadSettings requires.
        setupRecyclerView()
        loadSettings()
    }
    
    private fun setupRecyclerView() {
        settingsAdapter = SettingsAdapter(settingsList) { item ->
            handleSettingClick(item)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        binding.recyclerView.adapter = settingsAdapter
    }
    
    /**
     * Called on first view creation and again after a download folder is chosen; each call
     * rebuilds all rows from scratch, so the row order is exactly the order of the add calls
     * below.
     */
    private fun loadSettings() {
        settingsList.clear()
        
        // --- Appearance ---
        settingsList.add(TitledSection("Appearance"))
        
        // The initial switch state comes from preferences with a default of false; toggling both
        // stores the value and applies the night mode at once.
        settingsList.add(ToggleSettingItem(
            key = "dark_mode",
            title = "Dark Mode",
            summary = "Enable dark theme for comfortable night browsing",
            icon = android.R.drawable.ic_menu_view,
            isChecked = getBooleanPreference("dark_mode", false),
            onChecked = { isChecked -> setBooleanPreference("dark_mode", isChecked); applyTheme(isChecked) }
        ))
        
        // --- Browser ---
        settingsList.add(TitledSection("Browser"))
        
        settingsList.add(ActionItem(
            key = "search_engine",
            title = "Search Engine",
            summary = "Choose your default search engine",
            icon = android.R.drawable.ic_menu_search,
            onClick = { showSearchEngineDialog() }
        ))

        settingsList.add(ToggleSettingItem(
            key = "javascript_enabled",
            title = "JavaScript",
            summary = "Enable JavaScript execution",
            icon = android.R.drawable.ic_menu_sort_by_size,
            isChecked = getBooleanPreference("javascript_enabled", true),
            onChecked = { isChecked -> setBooleanPreference("javascript_enabled", isChecked) }
        ))

        settingsList.add(ActionItem(
            key = "ad_blocker_dashboard",
            title = "AdShield Protection",
            summary = "Manage AdBlock, Video Specs & Stats",
            icon = android.R.drawable.ic_lock_idle_lock,
            onClick = { startActivity(Intent(requireContext(), AdBlockSettingsActivity::class.java)) }
        ))
        
        settingsList.add(ToggleSettingItem(
            key = "desktop_mode",
            title = "Desktop Mode",
            summary = "Request desktop version of sites",
            icon = android.R.drawable.ic_menu_always_landscape_portrait,
            isChecked = getBooleanPreference("desktop_mode", false),
            onChecked = { isChecked -> setBooleanPreference("desktop_mode", isChecked) }
        ))
        
        // Shows the saved folder name, or "Default (Downloads)" when no folder has been picked
        // yet.
        val downPath = getStringPreference("download_path_name", "Default (Downloads)")
        // Launching with null starts the system picker without a suggested initial folder; the
        // result arrives in downloadLocationLauncher above.
        settingsList.add(ActionItem(
            key = "download_location",
            title = "Download Location",
            summary = downPath,
            icon = android.R.drawable.ic_menu_save,
            onClick = { 
                downloadLocationLauncher.launch(null)
            }
        ))
        
        // --- Media Player ---
        settingsList.add(TitledSection("Media Player"))
        
        settingsList.add(ActionItem(
            key = "vp_speed",
            title = "Default Speed",
            summary = "Set default playback speed",
            icon = android.R.drawable.ic_media_ff,
            onClick = { showVideoSpeedDialog() }
        ))
        
        settingsList.add(ToggleSettingItem(
            key = "vp_keep_screen_on",
            title = "Keep Screen On",
            summary = "Prevent screen from sleeping while playing",
            icon = android.R.drawable.ic_menu_view,
            isChecked = getBooleanPreference("vp_keep_screen_on", true),
            onChecked = { isChecked -> setBooleanPreference("vp_keep_screen_on", isChecked) }
        ))

        // --- Privacy & Security ---
        settingsList.add(TitledSection("Privacy & Security"))
        
        settingsList.add(ActionItem(
            key = "clear_history",
            title = "Clear History",
            summary = "Remove browsing history",
            icon = android.R.drawable.ic_menu_recent_history,
            onClick = { showClearHistoryDialog() }
        ))
        
        settingsList.add(ActionItem(
            key = "clear_all_data",
            title = "Clear All Data",
            summary = "Reset browser to default state",
            icon = android.R.drawable.ic_menu_close_clear_cancel,
            onClick = { showClearAllDataDialog() }
        ))
        
        // --- About ---
        settingsList.add(TitledSection("About"))
        
        // An info row has no click action; its third argument is displayed as the summary text.
        settingsList.add(InfoSettingItem("app_version", "Version", "3.4.0 (Pro Build)"))
        
        settingsList.add(ActionItem(
            key = "website",
            title = "Website",
            summary = "Visit browser-home.example",
            icon = android.R.drawable.ic_menu_compass,
            onClick = { openWebsite() }
        ))
        
        settingsList.add(ActionItem(
            key = "privacy_policy",
            title = "Privacy Policy",
            summary = "View our privacy policy",
            icon = android.R.drawable.ic_lock_lock,
            onClick = { showPrivacyPolicy() }
        ))
        
        // Runs only after every row has been added, so one full refresh covers the whole rebuilt
        // list.
        updateUI()
    }
    
    fun showSearchEngineDialog() {
        try {
            val searchEngines = SearchEngineOptions.engineNames
            val current = getStringPreference("search_engine", "Google")
            // indexOf returns -1 when the stored name is not in the list, and coerceAtLeast turns
            // that into 0: a stored "Foo" missing from the names preselects the first entry.
            val index = searchEngines.indexOf(current).coerceAtLeast(0)

            // The dialog's click listener is a ClickHandler built with type 6, the engine names
            // and this fragment; the companion's onOptionsDialogClick performs the
            // store-and-dismiss step for that type.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Choose Search Engine")
                .setSingleChoiceItems(searchEngines, index, ClickHandler(6, searchEngines, this))
                .setNegativeButton("Cancel", null)
                .show()
        } catch (e: Exception) {
            showSnackbar("Error changing search engine")
        }
    }

    private fun updateUI() {
        // Since loadSettings adds its items unconditionally, the list is non-empty whenever
        // loadSettings calls this, so the empty-state view shows only if this method runs on an
        // empty list from elsewhere.
        if (settingsList.isEmpty()) {
            binding.emptyState.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyState.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
            // A full data-set refresh is used because loadSettings replaces every row rather than
            // changing single positions.
            settingsAdapter.notifyDataSetChanged()
        }
    }
    
    fun applyTheme(isDarkMode: Boolean) {
        try {
            // Guards against calls after the fragment has been detached, for example a switch
            // callback arriving late.
            if (isAdded && context != null) {
                val mode = if (isDarkMode) 
                    AppCompatDelegate.MODE_NIGHT_YES 
                else 
                    AppCompatDelegate.MODE_NIGHT_NO
                    
                // Sets the night mode for the whole app process, not just this screen; the
                // preference is written separately by the switch callback.
                AppCompatDelegate.setDefaultNightMode(mode)
                
                showSnackbar("Theme changed. Restart app to see full effect.")
            }
        } catch (e: Exception) {
            showSnackbar("Failed to apply theme")
        }
    }
    
    // Actions
    
    fun openWebsite() {
        try {
            // Uses an explicit intent to this app's MainActivity, so the page opens inside the app
            // rather than in another handler.
            val context = requireContext()
            // Open inside the browser
            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://browser-home.example")
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
                // activities above it finished and receives the intent through onNewIntent instead
                // of a new instance being created.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
            
        } catch (e: Exception) {
            showSnackbar("Failed to open website")
        }
    }
    
    fun showPrivacyPolicy() {
        try {
            val context = requireContext()
            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                // Points at a bundled asset page, which MainActivity is asked to view just like
                // the website entry.
                data = Uri.parse("file:///android_asset/privacy_policy.html")
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
        } catch (e: Exception) {
            showSnackbar("Failed to open privacy policy")
        }
    }
    
    fun showClearHistoryDialog() {
        // The destructive work runs only from the positive button; Cancel passes a null listener,
        // which simply dismisses the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Clear History")
            .setMessage("This will delete all browsing history. This action cannot be undone.")
            .setPositiveButton("Clear") { _, _ ->
                clearHistory()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun clearHistory() {
        try {
            val historyManager = HistoryManager.getInstance()
            // The boolean result picks the message: false is reported as there being nothing to
            // clear rather than as an error.
            val cleared = historyManager.clearAllHistory(requireContext())
            
            if (cleared) {
                showSnackbar("History cleared successfully")
            } else {
                showSnackbar("No history to clear")
            }
        } catch (e: Exception) {
            showSnackbar("Failed to clear history")
        }
    }
    
    fun showClearAllDataDialog() {
        // The confirmation text describes bookmarks, history and cache; the work runs only from
        // the positive button.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Clear All Data")
            .setMessage("This will delete all data including bookmarks, history, and cache. This action cannot be undone.")
            .setPositiveButton("Clear All") { _, _ ->
                clearAllData()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun clearAllData() {
        try {
            val context = requireContext()
            // Any exception from the clearing call is caught and reported, and the success message
            // is shown only when it returns normally.
            BrowserUtils.clearAllSecurityData(context)
            showSnackbar("All data cleared successfully")
            
        } catch (e: Exception) {
            showSnackbar("Failed to clear data")
        }
    }

    private fun showClearCacheDialog() {
        // Same confirm-then-act pattern as the other clear dialogs, calling clearCache only from
        // the positive button.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Clear Cache")
            .setMessage("This will clear all cached data and free up storage space. Continue?")
            .setPositiveButton("Clear") { _, _ ->
                clearCache()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun clearCache() {
        try {
            val context = requireContext()
            // Failures are turned into a snackbar, just as in clearAllData.
            BrowserUtils.clearWebCache(context)
            showSnackbar("Cache cleared successfully")
            
        } catch (e: Exception) {
            showSnackbar("Failed to clear cache")
        }
    }
    
    // Preferences
    
    fun setBooleanPreference(key: String, value: Boolean) {
        try {
            // apply() updates the in-memory preferences immediately and writes to disk in the
            // background; requireContext throwing after detach is caught and the write is dropped.
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply()
        } catch (e: Exception) {
            // Ignore
        }
    }
    
    /**
     * Returns the default both when the key is missing and when no context is available.
     */
    private fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean {
        return try {
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue)
        } catch (e: Exception) {
            defaultValue
        }
    }

    private fun setStringPreference(key: String, value: String) {
        try {
            // Writes only while the fragment is attached; when it is not, the value is silently
            // discarded.
            if (isAdded && context != null) {
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, value)
                    .apply()
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * getString can return null for a stored null, so the elvis operator keeps the non-null return
     * type by substituting the default.
     */
    private fun getStringPreference(key: String, defaultValue: String): String {
        return try {
            if (isAdded && context != null) {
                requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(key, defaultValue) ?: defaultValue
            } else {
                defaultValue
            }
        } catch (e: Exception) {
            defaultValue
        }
    }
    
    /**
     * With no view, let is skipped and nothing is shown at all; the Toast is used only when
     * building or showing the snackbar throws.
     */
    fun showSnackbar(message: String) {
        try {
            view?.let {
                Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            try {
                // context may be null here when detached; the resulting exception is swallowed.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } catch (ignored: Exception) {
            }
        }
    }
    
    /**
     * Dropping the binding releases the view hierarchy, which may be destroyed while the fragment
     * instance lives on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    fun showVideoSpeedDialog() {
        try {
            // speeds and values are parallel arrays: the label at each index is shown, while the
            // value at the same index is stored.
            val speeds = arrayOf("0.5x", "1.0x", "1.25x", "1.5x", "2.0x")
            val values = arrayOf("0.5", "1.0", "1.25", "1.5", "2.0")
            // The speed is stored as a string, so it must match one of the values entries exactly
            // to be preselected.
            val current = getStringPreference("vp_speed", "1.0")
            // Unknown values fall back to "1.0"
            val index = values.indexOf(current).let { if (it < 0) 1 else it }

            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Default Playback Speed")
                .setSingleChoiceItems(speeds, index) { dialog, which ->
                    setStringPreference("vp_speed", values[which])
                    // The same which picks the label for the message, so the message matches what
                    // was stored.
                    showSnackbar("Default speed set to ${speeds[which]}")
                    // Dismissing on pick makes the dialog a single-tap selection; any exception
                    // while building it is swallowed without a message.
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        } catch (e: Exception) {}
    }

    private fun showSeekDurationDialog() {
        try {
            // Same parallel-array layout as the speed dialog, stored under "vp_seek".
            val options = arrayOf("5 sec", "10 sec", "15 sec")
            val values = arrayOf("5", "10", "15")
            // A missing key reads as "10", which sits at index 1.
            val current = getStringPreference("vp_seek", "10")
            // Unknown values fall back to "10"
            val index = values.indexOf(current).let { if (it < 0) 1 else it }

            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Seek Duration")
                .setSingleChoiceItems(options, index) { dialog, which ->
                    setStringPreference("vp_seek", values[which])
                    // The label at the picked index is shown, while values[which] is what was
                    // stored.
                    showSnackbar("Seek duration set to ${options[which]}")
                    // The dialog closes right after a pick; failures in building it are swallowed
                    // like those in the speed dialog.
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        } catch (e: Exception) {}
    }
}
