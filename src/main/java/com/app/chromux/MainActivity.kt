/*
 * Runs the browser's screen: a fragment container under a top bar and bottom navigation, with
 * TabManager holding the tab list. Web tabs are WebFragments tagged web_<tabId> that are hidden
 * and shown in the container rather than replaced, and each change is pushed on the back stack;
 * other screens open through NavigationHelper. As TabManager's observer, the activity keeps the
 * tab counters current and brings a switched tab to the front. It shows the page controls only
 * while a WebFragment is in front. It also opens the vault after a PIN or biometric check,
 * creating the PIN on first use, and sends view, search and open_url intents to web tabs.
 */
package com.app.chromux

import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chromux.security.BiometricHelper
import com.app.chromux.security.quickAuthenticate
import com.app.chromux.utils.NavigationHelper
import com.app.chromux.utils.SecureVaultManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.launch
import unnamed.BackPressHandler
import unnamed.ClickHandler
import unnamed.FragmentSource
import unnamed.TextPrompt
import java.io.File
import java.util.UUID

class MainActivity : AppCompatActivity(), TabChangeListener {

    /**
     * Null only before onCreate; code outside this class can read it but not replace it.
     */
    var tabManager: TabManager? = null
        private set
    private lateinit var navigationHelper: NavigationHelper
    private var tabCountView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navigationHelper = NavigationHelper(this)
        // Registered as observer so that tab changes reach onTabsChanged and onTabSwitched; it is
        // removed again in onDestroy.
        tabManager = TabManager(this).also { it.addObserver(this) }
        // The helper's own navigation handler opens root fragments with false as the second
        // argument. openRootFragment below uses the helper's default instead and also hides the
        // page controls.
        navigationHelper.setupBottomNavigation { itemId -> navigationHelper.openRootFragment(itemId, false) }
        setupTopBar()
        // Back goes through handleBack, which gives the front fragment the first chance.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })
        // Each back-stack change checks again what is in front, so popping back to a web tab shows
        // its controls again and leaving it hides them.
        supportFragmentManager.addOnBackStackChangedListener { showDynamicTopBarControls(currentFragment() is WebFragment) }
        // Only on a fresh start; after recreation the fragment manager restores the fragments, and
        // the intent was already handled.
        if (savedInstanceState == null) {
            openRootFragment(R.id.nav_home)
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later getIntent calls return the new intent, which is then handled like
        // the launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        tabManager?.removeObserver(this)
        super.onDestroy()
    }

    /** Opens the address of a VIEW intent or of the extra open_url, or a SEARCH query, in a web tab. */
    private fun handleIntent(intent: Intent?) {
        // open_url wins over a VIEW address, which wins over a SEARCH query; an intent with none
        // of them opens nothing. The search query is passed on as the url as it stands.
        val url = intent?.getStringExtra("open_url")
            ?: intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
            ?: intent?.takeIf { it.action == Intent.ACTION_SEARCH }?.getStringExtra(SearchManager.QUERY)
            ?: return
        openWebFragment(url, FragmentSource.DEFAULT)
    }

    // --- Navigation ---

    fun openFragment(fragment: Fragment) {
        navigationHelper.openFragment(fragment)
        showDynamicTopBarControls(false)
    }

    fun openRootFragment(itemId: Int): Boolean {
        val opened = navigationHelper.openRootFragment(itemId)
        showDynamicTopBarControls(false)
        return opened
    }

    fun updateBottomNavigation(itemId: Int) = navigationHelper.updateBottomNavigation(itemId)

    fun openAdBlockerFragment() = openFragment(AdBlockerFragment())

    /**
     * The front page is the last visible fragment of the container in the manager's list; hidden
     * web tabs stay added and are skipped.
     */
    private fun currentFragment(): Fragment? =
        supportFragmentManager.fragments.lastOrNull { it.id == R.id.fragment_container && it.isAdded && !it.isHidden }

    private fun currentWebFragment(): WebFragment? = currentFragment() as? WebFragment

    private fun handleBack() {
        val fragment = currentFragment()
        // A BackPressHandler that returns true has consumed the press; otherwise one back-stack
        // entry is undone, and with none left the activity finishes.
        if (fragment is BackPressHandler && fragment.onBackPressed()) return
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    // --- Web tabs ---

    /** Opens [url] in the active tab when it is a home tab, else in a new tab. */
    fun openWebFragment(url: String, source: FragmentSource = FragmentSource.DEFAULT) {
        // A request made before onCreate sets the manager is dropped.
        val manager = tabManager ?: return
        // Tabs are loaded asynchronously; a tab opened before must not be replaced by the loaded ones
        if (!manager.initializationJob.isCompleted) {
            lifecycleScope.launch {
                // join suspends until loading ends; the call then repeats with the same arguments
                // and takes the normal path.
                manager.initializationJob.join()
                openWebFragment(url, source)
            }
            return
        }
        val active = manager.getActiveTab()
        // A tab still on HOME_URL is reused for the address, so no empty home tab is left behind.
        val tab = if (active != null && active.url == HOME_URL) {
            manager.updateTab(active.id, url, active.title)
            active
        } else {
            manager.addTab(url)
        }
        showWebTab(tab.id, url, source, false)
    }

    private fun showWebTab(tabId: String, url: String, source: FragmentSource, incognito: Boolean) {
        val fm = supportFragmentManager
        val tag = "web_$tabId"
        val existing = fm.findFragmentByTag(tag)
        val transaction = fm.beginTransaction()
        // Every other visible fragment of the container is hidden, not removed, so web tabs keep
        // their views while in the background.
        fm.fragments.filter { it.id == R.id.fragment_container && it !== existing && !it.isHidden }
            .forEach { transaction.hide(it) }
        if (existing != null) {
            transaction.show(existing)
        } else {
            transaction.add(R.id.fragment_container, WebFragment.newInstance(tabId, url, incognito, origin = source), tag)
        }
        // Each switch adds a back-stack entry, so back first returns to what was in front before.
        transaction.addToBackStack(null).commit()
        showDynamicTopBarControls(true)
    }

    private fun openTab(tab: TabManager.BrowserTab) {
        // A home tab has no WebFragment, so the home screen is shown instead.
        if (tab.url == HOME_URL) openRootFragment(R.id.nav_home) else showWebTab(tab.id, tab.url, FragmentSource.DEFAULT, false)
    }

    private fun openNewTab() {
        // The new tab starts on HOME_URL, so the next openWebFragment fills it instead of adding
        // another tab.
        tabManager?.addTab(HOME_URL)
        openRootFragment(R.id.nav_home)
    }

    private fun openIncognitoTab() {
        // The id is never registered with TabManager, and the random suffix gives each incognito
        // page its own fragment tag; the start page is fixed.
        showWebTab("incognito_${UUID.randomUUID()}", "https://duckduckgo.com/", FragmentSource.DEFAULT, true)
    }

    /** Closes a tab with its fragment, saved page state and preview. */
    private fun closeTab(tabId: String) {
        // Read before closing, while the fragment in front is still known.
        val shown = currentWebFragment()?.tabId
        tabManager?.closeTab(tabId)
        // Back-stack entries still name the tab fragments: popping them all removes the fragments (which
        // save their state as they go), then the files go and the tab in front is shown again
        openRootFragment(R.id.nav_home)
        supportFragmentManager.executePendingTransactions()
        deleteTabFiles(tabId)
        // If the closed tab was in front, the tab the manager now reports as active is shown;
        // otherwise the tab that was in front comes back. Nothing is reopened when neither is
        // found.
        val next = if (shown == tabId) tabManager?.getActiveTab() else shown?.let { tabManager?.getTab(it) }
        next?.let { openTab(it) }
    }

    private fun closeAllTabs() {
        // Copied before clearing, so the ids are still there to delete each tab's files
        // afterwards.
        val tabs = tabManager?.getAllTabs().orEmpty()
        tabManager?.clearAllTabs()
        openRootFragment(R.id.nav_home)
        // The pops run now, so all tab fragments are removed before their files are deleted.
        supportFragmentManager.executePendingTransactions()
        tabs.forEach { deleteTabFiles(it.id) }
    }

    private fun deleteTabFiles(tabId: String) {
        // Both files live in the cache directory and are named by tab id; delete returns false,
        // without error, when a file is absent.
        File(cacheDir, "web_state_$tabId.bin").delete()
        File(cacheDir, "tab_previews/preview_$tabId.jpg").delete()
    }

    override fun onTabsChanged(tabs: List<TabManager.BrowserTab>, activeTabId: String?) {
        // Both the top-bar counter and the home fragment's counter show the full tab count, not
        // the switcher's filtered count.
        tabCountView?.text = tabs.size.toString()
        // Home stays resumed while a web tab hides it, so its counter follows here
        supportFragmentManager.findFragmentByTag("home")?.view?.findViewById<TextView>(R.id.txt_home_tab_count)?.text = tabs.size.toString()
    }

    override fun onTabSwitched(tab: TabManager.BrowserTab) = openTab(tab)

    fun showTabSwitcher() {
        val manager = tabManager ?: return
        val view = layoutInflater.inflate(R.layout.dialog_tab_switcher, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        val count = view.findViewById<TextView>(R.id.txt_tab_count)
        val search = view.findViewById<EditText>(R.id.et_search_tabs)
        // lateinit because refresh refers to the adapter and the adapter's callback refers to
        // refresh; refresh first runs only after the assignment.
        lateinit var adapter: TabSwitcherAdapter
        fun refresh() {
            val query = search.text.toString().trim()
            val tabs = manager.getAllTabs().filter {
                // The match ignores case over title and url, and a blank query lists every tab;
                // the count shows all tabs whatever the filter.
                query.isEmpty() || it.title.contains(query, true) || it.url.contains(query, true)
            }
            adapter.submitList(tabs)
            count.text = manager.getTabCount().toString()
        }
        adapter = TabSwitcherAdapter { tab, action ->
            when (action) {
                TabSwitcherAdapter.TabAction.SWITCH -> {
                    dialog.dismiss()
                    manager.switchToTab(tab.id)
                }
                TabSwitcherAdapter.TabAction.CLOSE -> {
                    // The switcher stays open after a close, so the list is rebuilt from the
                    // manager.
                    closeTab(tab.id)
                    refresh()
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.recycler_tabs).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 2)
            this.adapter = adapter
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit filters again from the manager's current tabs.
            override fun afterTextChanged(s: Editable?) = refresh()
        })
        view.findViewById<View>(R.id.btn_new_tab).setOnClickListener {
            dialog.dismiss()
            openNewTab()
        }
        view.findViewById<View>(R.id.btn_close_all).setOnClickListener {
            dialog.dismiss()
            closeAllTabs()
        }
        view.findViewById<View>(R.id.btn_close_dialog).setOnClickListener { dialog.dismiss() }
        refresh()
        dialog.show()
    }

    // --- Top bar ---

    private fun setupTopBar() {
        tabCountView = findViewById(R.id.btn_top_tabs)
        // Each top-bar button acts on the web tab in front when pressed; with none in front it
        // does nothing.
        findViewById<View>(R.id.btn_top_back).setOnClickListener { currentWebFragment()?.goBack() }
        findViewById<View>(R.id.btn_top_forward).setOnClickListener { currentWebFragment()?.goForward() }
        findViewById<View>(R.id.text_top_url).setOnClickListener { currentWebFragment()?.showUrlEditDialog() }
        findViewById<View>(R.id.btn_top_refresh).setOnClickListener { currentWebFragment()?.refreshOrStop() }
        findViewById<View>(R.id.btn_top_find).setOnClickListener { currentWebFragment()?.showFindDialog() }
        findViewById<View>(R.id.btn_top_share).setOnClickListener { currentWebFragment()?.shareCurrentPage() }
        findViewById<View>(R.id.btn_top_reading).setOnClickListener { currentWebFragment()?.toggleReadingMode() }
        findViewById<View>(R.id.btn_top_bookmark).setOnClickListener { currentWebFragment()?.bookmarkCurrentPage() }
        findViewById<View>(R.id.btn_top_tabs).setOnClickListener { showTabSwitcher() }
        findViewById<View>(R.id.btn_top_menu).setOnClickListener { showMenuSheet() }
        // Starts with the page controls hidden and the app name in the address field.
        showDynamicTopBarControls(false)
    }

    fun updateTopBarUrl(url: String) {
        findViewById<TextView>(R.id.text_top_url)?.text = url
    }

    fun updateTopBarNavigationState(canGoBack: Boolean, canGoForward: Boolean) {
        findViewById<ImageButton>(R.id.btn_top_back)?.isEnabled = canGoBack
        findViewById<ImageButton>(R.id.btn_top_forward)?.isEnabled = canGoForward
    }

    /** The page controls show while a web tab is in front. */
    fun showDynamicTopBarControls(show: Boolean) {
        // Only the ids in WEB_CONTROLS change; the address text stays visible and shows the app
        // name whenever the controls are hidden.
        val visibility = if (show) View.VISIBLE else View.GONE
        for (id in WEB_CONTROLS) findViewById<View>(id)?.visibility = visibility
        if (!show) updateTopBarUrl(getString(R.string.app_name))
    }

    // --- Menu sheet ---

    private fun showMenuSheet() {
        val view = layoutInflater.inflate(R.layout.bottom_sheet_home_menu, null)
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(view)
        // Taken when the sheet opens; the page actions act on this fragment and do nothing if no
        // web tab was in front.
        val web = currentWebFragment()
        // Every menu action dismisses the sheet before it runs.
        fun action(id: Int, block: () -> Unit) = view.findViewById<View>(id).setOnClickListener {
            sheet.dismiss()
            block()
        }
        action(R.id.btn_menu_back) { web?.goBack() }
        action(R.id.btn_menu_forward) { web?.goForward() }
        action(R.id.btn_menu_bookmarks) { openFragment(BookmarksFragment()) }
        action(R.id.btn_menu_history) { openFragment(HistoryFragment()) }
        action(R.id.btn_menu_downloads) { openRootFragment(R.id.nav_downloads) }
        action(R.id.btn_menu_vault) { openVault() }
        action(R.id.btn_menu_adblock) { openAdBlockerFragment() }
        action(R.id.btn_menu_settings) { openFragment(SettingsFragment()) }
        action(R.id.btn_menu_new_tab) { openNewTab() }
        action(R.id.btn_menu_incognito) { openIncognitoTab() }
        action(R.id.btn_menu_print) { web?.printPage() }
        action(R.id.btn_menu_about) { showAboutDialog() }
        val prefs = getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
        view.findViewById<MaterialSwitch>(R.id.switch_desktop_mode).apply {
            isChecked = prefs.getBoolean("desktop_mode", false)
            // With a web tab open, the fragment applies the change; otherwise only the preference
            // is written.
            setOnCheckedChangeListener { _, checked ->
                if (web != null) web.setDesktopMode(checked) else prefs.edit().putBoolean("desktop_mode", checked).apply()
            }
        }
        view.findViewById<MaterialSwitch>(R.id.switch_background_play).apply {
            isChecked = web?.isBackgroundPlayEnabled == true
            // Background play belongs to a page, so without a web tab the switch is off and
            // disabled.
            isEnabled = web != null
            setOnCheckedChangeListener { _, _ -> web?.toggleBackgroundPlay() }
        }
        view.findViewById<MaterialSwitch>(R.id.switch_dark_mode).apply {
            isChecked = prefs.getBoolean("dark_mode", false)
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean("dark_mode", checked).apply()
                // The choice is saved and applied at once; AppCompat recreates the running
                // activities to apply the new night mode.
                AppCompatDelegate.setDefaultNightMode(
                    if (checked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }
        sheet.show()
    }

    private fun showAboutDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_about, null)
        val version = try {
            // versionName may be null and a failed lookup is caught; both fall back to 1.0 in the
            // chip below.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        view.findViewById<TextView>(R.id.chip_version).text = "Version ${version ?: "1.0"}"
        val dialog = AlertDialog.Builder(this).setView(view).setPositiveButton("OK", null).create()
        view.findViewById<View>(R.id.btn_policy).setOnClickListener {
            dialog.dismiss()
            // The policy is a bundled asset page, opened in a web tab.
            openWebFragment(PRIVACY_POLICY_URL)
        }
        dialog.show()
    }

    // --- Vault ---

    /** The vault opens after its PIN, or the fingerprint where one is enrolled. */
    fun openVault() {
        // On first use the app asks for a new PIN, stores it and opens the vault with no second
        // check.
        if (!SecureVaultManager.isSetup(this)) {
            askPin("Create a vault PIN") { pin ->
                SecureVaultManager.setupPin(this, pin)
                unlockVault()
            }
            return
        }
        val biometric = BiometricHelper(this, this)
        if (biometric.isBiometricAvailable()) {
            // Whatever onError reports, the PIN dialog is offered next.
            biometric.quickAuthenticate(onSuccess = ::unlockVault, onError = { askVaultPin() })
        } else {
            askVaultPin()
        }
    }

    private fun askVaultPin() = askPin("Enter vault PIN") { pin ->
        if (SecureVaultManager.verifyPin(this, pin)) {
            unlockVault()
        } else {
            // A wrong PIN only shows a toast; the dialog has closed, so the vault must be opened
            // again.
            Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show()
        }
    }

    private fun unlockVault() {
        // The unlocked flag is set before the fragment opens.
        SecureVaultManager.isUnlocked = true
        openFragment(VaultFragment())
    }

    private fun askPin(title: String, onPin: (String) -> Unit) {
        val input = EditText(this).apply {
            // A numeric keypad with the digits masked.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        // The OK button is a ClickHandler that carries the activity and a TextPrompt holding the
        // input field and its callback.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("OK", ClickHandler(3, this, TextPrompt(input, onPin)))
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        /** The PIN dialog's OK: a PIN of four digits or more goes on to the vault. */
        @JvmStatic
        fun onPinDialogClick(activity: MainActivity, prompt: TextPrompt, dialog: DialogInterface?, which: Int) {
            val pin = prompt.input.text.toString().trim()
            // Four digits or more pass. "123" is refused with a toast, and since the dialog closes
            // on OK, the PIN must be typed again after reopening.
            if (pin.length >= 4) {
                prompt.onEntered(pin)
            } else {
                Toast.makeText(activity, "PIN must have 4 digits or more", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * A tab whose url equals this is a home tab, shown by the home fragment instead of a page.
         */
        const val HOME_URL = "home://"
        const val PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html"
        /**
         * The page controls that showDynamicTopBarControls toggles together.
         */
        private val WEB_CONTROLS = intArrayOf(
            R.id.btn_top_back, R.id.btn_top_forward, R.id.btn_top_refresh, R.id.btn_top_find,
            R.id.btn_top_share, R.id.btn_top_reading, R.id.btn_top_bookmark
        )
    }
}
