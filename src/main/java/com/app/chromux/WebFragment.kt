/*
 * Hosts one browser tab in an Android WebView inside a fragment. It reads the tab id, address,
 * incognito flag and launch source from its arguments, configures the WebView from the
 * "ChromuxSettings" preferences, and then either restores a saved page state or loads the address.
 * Calls from the host for navigation, bookmarks, history, sharing, printing, find, reading mode
 * and desktop mode all act on the binding's WebView and report back through MainActivity's top-bar
 * and tab-manager methods. Page state is written to the instance-state bundle and, on pause or
 * hide, to a per-tab file in the cache directory; onViewCreated reads it back and prefers the
 * bundle. A background-play flag changes the lifecycle: the WebView stays resumed, the view is
 * detached instead of destroyed, and a media-control broadcast receiver stays registered.
 */
package com.app.chromux

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcel
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.app.chromux.databinding.FragmentWebBinding
import com.app.chromux.service.DownloadService
import com.app.chromux.utils.AdBlocker
import com.app.chromux.utils.NetworkUtils
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat
import unnamed.addBookmarkAndNotify
import unnamed.BackPressHandler
import unnamed.ChromeClient
import unnamed.FragmentSource
import unnamed.savePreview
import unnamed.saveHistoryItem
import unnamed.SearchEngineOptions
import unnamed.WebBridge
import unnamed.WebFragmentViewClient

/**
 * Implements BackPressHandler. onBackPressed returns true when the fragment used the press itself
 * and false when the host should handle it.
 */
class WebFragment : Fragment(), BackPressHandler {

    /**
     * onDestroyView clears this unless background play is on. After that, binding throws on
     * access, which is why saveTabPreview checks _binding directly.
     */
    private var _binding: FragmentWebBinding? = null
    val binding: FragmentWebBinding get() = _binding!!

    // WebView State
    var currentUrl: String? = null
    /**
     * Null until set from outside this class. Every reader falls back to another value, usually
     * extractTitleFromUrl.
     */
    var currentTitle: String? = null
    /**
     * Passed unchanged to tabManager.updateTab alongside the URL and title.
     */
    var currentFavicon: String? = null
    /**
     * Read from the arguments in onCreate. It names the disk-state file and selects this
     * fragment's entry in the tab manager. When it is null, the disk state and preview steps are
     * skipped.
     */
    var tabId: String? = null
    /**
     * Set in onViewCreated from parseLaunchOrigin. Until then it holds DEFAULT.
     */
    private var launchOrigin = FragmentSource.DEFAULT
    /**
     * Must be set before setupWebView runs, because storage, cache, cookies, background colour and
     * dark mode all branch on it. It also suppresses history, previews and disk state.
     */
    private var isIncognito = false
    var pageLoadCount = 0

    // Fullscreen Video Support
    var customView: View? = null
    /**
     * A non-null customView (declared above) makes onBackPressed send the press to the chrome
     * client's onHideCustomView rather than to page history.
     */
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    var fullscreenContainer: FrameLayout? = null
    /**
     * refreshOrStop reads this to decide between stopping the load and reloading.
     */
    var isLoading = false
    /**
     * Flipped only by toggleBackgroundPlay. While it is true, onPause, onStop, onDestroyView,
     * onDestroy and onHiddenChanged keep the WebView running and the receiver registered.
     */
    var isBackgroundPlayEnabled = false
    /**
     * Guards registerReceiver in onResume and unregisterReceiver in unregisterWebReceiver, so the
     * receiver is registered at most once at a time.
     */
    private var isReceiverRegistered = false
    /**
     * Assigned at the start of onViewCreated. Calling onBackPressed with customView set before
     * that point would throw.
     */
    private lateinit var webChromeClient: WebChromeClient

    companion object {
        private const val TAG = "WebFragment"
        /**
         * These argument keys are written by newInstance and read back in onCreate, onViewCreated
         * and parseLaunchOrigin.
         */
        private const val ARG_URL = "arg_url"
        private const val ARG_TAB_ID = "arg_tab_id"
        private const val ARG_INCOGNITO = "arg_incognito"
        private const val ARG_FROM_SEARCH = "arg_from_search"
        private const val ARG_ORIGIN = "arg_origin"

        /**
         * The origin is stored by its enum name so that parseLaunchOrigin can map it back with
         * valueOf. With only the defaults, the tab is regular, not from search, with DEFAULT
         * origin.
         */
        @JvmStatic
        fun newInstance(tabId: String, url: String, incognito: Boolean = false, fromSearch: Boolean = false, origin: FragmentSource = FragmentSource.DEFAULT) =
            WebFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TAB_ID, tabId)
                    putString(ARG_URL, url)
                    putBoolean(ARG_INCOGNITO, incognito)
                    putBoolean(ARG_FROM_SEARCH, fromSearch)
                    putString(ARG_ORIGIN, origin.name)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is inflated without attaching it to the container; the fragment manager adds
        // the returned root.
        _binding = FragmentWebBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shared ChromeClient, also used for leaving fullscreen on back
        webChromeClient = ChromeClient(this)
        binding.webView.webChromeClient = webChromeClient
        // Every setup step shares one try. If any step throws, all later steps are skipped
        // silently, including the top-bar update and AdBlocker.init.
        try {
            isIncognito = arguments?.getBoolean(ARG_INCOGNITO, false) ?: false
            // Uses the arguments only. The result does not depend on the incognito flag read just
            // above.
            launchOrigin = parseLaunchOrigin()
            setupWebView()
            setupClickListeners()
            setupSwipeRefresh()
            // Restore order: a saved instance-state bundle wins. Without one, the per-tab disk
            // file is tried if tabId is set. ARG_URL is loaded only when neither source produced a
            // page URL.
            val restored = if (savedInstanceState != null) {
                binding.webView.restoreState(savedInstanceState)
                // A bundle holding no committed page leaves url null, so it counts as not restored
                // and the argument address is loaded.
                binding.webView.url != null
            } else {
                // A null tabId makes the let yield null, and null == true is false, so the
                // argument address is loaded.
                tabId?.let { restoreWebViewStateFromDisk() } == true
            }
            if (!restored) {
                // If the arguments hold no address either, the WebView stays empty.
                arguments?.getString(ARG_URL)?.let { loadUrl(it) }
            }
            updateTopBar()
            // Does nothing until currentUrl is set, which only loadUrl does within this class.
            updateTabInManager()
            // Initialize AdBlocker
            AdBlocker.init(requireContext())
        } catch (e: Exception) {
            // Silent failure
        }
    }

    /**
     * tabId is read here rather than in onViewCreated so that it is already set when onViewCreated
     * tries the disk restore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tabId = it.getString(ARG_TAB_ID)
            // We will load the URL in onViewCreated
        }
    }

    /**
     * Two search flags are honoured: ARG_FROM_SEARCH and the literal key "from_search". An
     * explicit origin other than DEFAULT always wins over them. Example: fromSearch=true with
     * origin DEFAULT gives HOME_SEARCH, while fromSearch=true with any other origin returns that
     * origin.
     */
    private fun parseLaunchOrigin(): FragmentSource {
        val fromSearchFlag =
            arguments?.getBoolean(ARG_FROM_SEARCH, false) == true ||
                arguments?.getBoolean("from_search", false) == true
        // An unknown or renamed enum name makes valueOf throw. runCatching turns that into null,
        // which then falls back to DEFAULT.
        val origin = arguments?.getString(ARG_ORIGIN)?.let { runCatching { FragmentSource.valueOf(it) }.getOrNull() } ?: FragmentSource.DEFAULT
        return if (fromSearchFlag && origin == FragmentSource.DEFAULT) {
            FragmentSource.HOME_SEARCH
        } else {
            origin
        }
    }

    // --- CORE SETTINGS & SECURITY ---

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        // All settings sit in one try, so a throwing setter skips everything after it, including
        // the clients and the download listener. The preferences file is the one setDesktopMode
        // writes.
        val wv = binding.webView
        try {
            val settings = wv.settings
            val context = wv.context
            // Persisted browser settings
            val settingsPrefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            // Only chooses the user agent below. setDesktopMode changes it later without
            // rebuilding the view.
            val desktopMode = settingsPrefs.getBoolean("desktop_mode", false)
            // JavaScript
            settings.javaScriptEnabled = settingsPrefs.getBoolean("javascript_enabled", true)
            // Set to true for every tab, then overwritten by the incognito branch below.
            settings.domStorageEnabled = true
            // Zoom & Display
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            // Media & Audio Playback
            settings.mediaPlaybackRequiresUserGesture = false
            // The popup blocker defaults to on, so scripts may open windows automatically only
            // when the user has turned it off.
            settings.javaScriptCanOpenWindowsAutomatically = !settingsPrefs.getBoolean("popup_blocker", true)
            // JavaScript bridge
            if (settings.javaScriptEnabled) {
                // The bridge object is exposed to page scripts under "ChromuxBrowser" only when
                // JavaScript is on. With JavaScript off, nothing is injected.
                wv.addJavascriptInterface(WebBridge(this), "ChromuxBrowser")
            }
            val sdkInt = Build.VERSION.SDK_INT
            settings.offscreenPreRaster = true
            if (sdkInt >= Build.VERSION_CODES.N) {
                // A missing value or any unrecognised value ends up as MIXED_CONTENT_NEVER_ALLOW,
                // the same result as the default.
                val mixedContentMode = settingsPrefs.getString("mixed_content_mode", "never_allow") ?: "never_allow"
                when (mixedContentMode) {
                    "always_allow" -> settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    "never_allow" -> settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    "compatibility_mode" -> settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    else -> settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                }
            }
            if (sdkInt >= Build.VERSION_CODES.O) {
                // Defaults to enabled when the preference is absent.
                settings.safeBrowsingEnabled = settingsPrefs.getBoolean("safe_browsing_enabled", true)
            }
            // Incognito / Regular
            if (isIncognito) {
                // Incognito tabs skip the cache, DOM storage, databases and saved form data, and
                // clear this WebView's history and form data at setup.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.domStorageEnabled = false
                settings.databaseEnabled = false
                settings.saveFormData = false
                settings.savePassword = false
                wv.clearHistory()
                wv.clearFormData()
            } else {
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                // Unrecognised values, and the default "default", map to LOAD_DEFAULT.
                val cacheSetting = settingsPrefs.getString("cache_mode", "default") ?: "default"
                settings.cacheMode =
                    when (cacheSetting) {
                        "no_cache" -> WebSettings.LOAD_NO_CACHE
                        "cache_only" -> WebSettings.LOAD_CACHE_ONLY
                        "cache_else_network" -> WebSettings.LOAD_CACHE_ELSE_NETWORK
                        else -> WebSettings.LOAD_DEFAULT
                    }
            }
            // File Access
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            if (sdkInt >= Build.VERSION_CODES.O) {
                try {
                    settings.safeBrowsingEnabled = settingsPrefs.getBoolean("safe_browsing_enabled", true)
                } catch (_: Exception) {}
            }
            // User Agent
            val userAgent =
                if (desktopMode) {
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                } else {
                    "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 Chromux"
                }
            // Keep these strings identical to those in setDesktopMode. Otherwise a tab's user
            // agent would change between view creation and a desktop toggle.
            settings.userAgentString = userAgent
            settings.setGeolocationEnabled(false)
            settings.blockNetworkImage = false
            settings.blockNetworkLoads = false

            // Cookies
            val cookieManager = CookieManager.getInstance()
            // CookieManager is process-wide, so accepting cookies applies to every WebView. Only
            // the third-party setting is per view: it is off for incognito tabs.
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(binding.webView, !isIncognito)
            
            // Clients
            wv.webViewClient = WebFragmentViewClient(this)
            // This is the same ChromeClient instance set in onViewCreated, so onBackPressed and
            // the WebView share one client.
            wv.webChromeClient = webChromeClient
            // The user agent and content length from the listener are ignored. handleDownload adds
            // the WebView's own user agent instead.
            wv.setDownloadListener {
                url, _, contentDisposition, mimetype, _ ->
                handleDownload(url, contentDisposition, mimetype)
            }
            // Dark background for incognito pages
            if (isIncognito) {
                try {
                    // A black background so that incognito pages do not flash white before their
                    // content paints.
                    binding.webView.setBackgroundColor(Color.BLACK)
                } catch (_: Exception) {}
            }
            // Force Dark Mode support
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                // Only where the WebView supports forced dark: incognito tabs always get
                // FORCE_DARK_ON and regular tabs get FORCE_DARK_AUTO.
                if (isIncognito) {
                    // Incognito always renders dark
                    WebSettingsCompat.setForceDark(wv.settings, WebSettingsCompat.FORCE_DARK_ON)
                } else {
                    WebSettingsCompat.setForceDark(wv.settings, WebSettingsCompat.FORCE_DARK_AUTO)
                }
            }
        } catch (_: Exception) {}
    }

    private fun setupClickListeners() {
    }

    private fun setupSwipeRefresh() {
        // Pull-to-refresh is turned off, but its colours are still set, so enabling it later needs
        // only the flag.
        binding.swipeRefresh.isEnabled = false
        binding.swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent_primary, R.color.success)
    }

    // --- PUBLIC API ---
    private fun loadInitialUrl() {
        // Falls back to the DuckDuckGo home page when no address argument was given.
        val url = arguments?.getString(ARG_URL) ?: "https://duckduckgo.com/"
        loadUrl(url)
    }

    private fun loadUrl(url: String) {
        try {
            var targetUrl = url
            if (!targetUrl.startsWith("file://") &&
                !targetUrl.startsWith("http://") &&
                !targetUrl.startsWith("https://")
            ) {
                targetUrl = if (targetUrl.contains(".") && !targetUrl.contains(" ")) {
                    "https://$targetUrl"
                } else {
                    SearchEngineOptions.buildSearchUrl(requireContext(), targetUrl)
                }
            }
            // Set before loading starts, so the top bar updated below shows the target address
            // immediately.
            currentUrl = targetUrl
            val extraHeaders = mutableMapOf<String, String>()
            // The DNT header goes with this navigation's request only; later requests made by the
            // page do not carry it.
            extraHeaders["DNT"] = "1"
            binding.webView.loadUrl(targetUrl, extraHeaders)
            updateTopBar()
        } catch (_: Exception) {
            // Any failure is reported only as a snackbar; currentUrl may already hold the new
            // address.
            showSnackbar("Error loading page")
        }
    }

    fun goBack() {
        // These navigation wrappers act on the live WebView and throw once onDestroyView has
        // cleared the binding.
        binding.webView.goBack()
    }

    fun goForward() {
        binding.webView.goForward()
    }

    fun reload() {
        binding.webView.reload()
    }

    fun stopLoading() {
        binding.webView.stopLoading()
    }

    fun canGoBack(): Boolean = binding.webView.canGoBack()

    fun canGoForward(): Boolean = binding.webView.canGoForward()

    fun clearCache() {
        // Passing true removes the disk cache files as well as the memory cache.
        binding.webView.clearCache(true)
    }

    /**
     * Both getters return cached fields, which update only when something assigns them, not on
     * every WebView navigation.
     */
    fun getCurrentUrlString(): String? = currentUrl

    fun getCurrentTitleString(): String? = currentTitle

    // --- UI & PERMISSIONS ---

    fun updateTabInManager() {
        // Updates the tab manager entry matching this fragment's tabId, which need not be the
        // active tab. It stops early if the host is not MainActivity, if currentUrl is null or if
        // no tab matches.
        try {
            val activity = activity as? MainActivity ?: return
            val url = currentUrl ?: return
            val title = currentTitle ?: extractTitleFromUrl(url)
            // This fragment's own tab, which need not be the active one
            val currentTab = tabId?.let { activity.tabManager?.getTab(it) }
            if (currentTab != null) {
                activity.tabManager?.updateTab(currentTab.id, url, title, currentFavicon)
            }
        } catch (_: Exception) {}
    }

    fun extractTitleFromUrl(url: String): String =
        try {
            val uri = Uri.parse(url)
            // A URL without a host, such as "about:blank", yields "Website".
            uri.host?.removePrefix("www.") ?: "Website"
        } catch (_: Exception) {
            "Website"
        }

    fun updateTopBar() {
        // Pushes the address (an empty string when there is none) and the back and forward
        // availability to the top bar. A host other than MainActivity is ignored.
        try {
            val activity = activity as? MainActivity
            activity?.updateTopBarUrl(currentUrl ?: "")
            activity?.updateTopBarNavigationState(binding.webView.canGoBack(), binding.webView.canGoForward())
        } catch (_: Exception) {}
    }

    // --- DOWNLOADS ---
    private fun handleDownload(url: String, contentDisposition: String, mimetype: String) {
        try {
            // Preconditions checked in order: the fragment is attached, the download directory is
            // writable on Android 15 and later, and a network is available. Each failure shows a
            // snackbar and returns.
            if (!isAdded || context == null) return
            // Android 15+ permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                if (!checkDownloadPermissions()) {
                    showSnackbar("Download permission required")
                    return
                }
            }
            if (!NetworkUtils.isNetworkAvailable(requireContext())) {
                showSnackbar("No internet connection")
                return
            }
            // Cookies are passed on to the download service
            val cookies = CookieManager.getInstance().getCookie(url)
            val resolvedMime =
                mimetype.takeIf { it.isNotBlank() }
                    ?: "application/octet-stream"
            val fileName =
                URLUtil
                    .guessFileName(url, contentDisposition, resolvedMime)
                    .ifBlank { "download_${System.currentTimeMillis()}" }
            // The id has the form dl_<millis>_<hash of file name>. Two downloads of the same file
            // name in the same millisecond get the same id.
            val downloadId = "dl_${System.currentTimeMillis()}_${fileName.hashCode()}"

            val intent = Intent(requireContext(), DownloadService::class.java).apply {
                action = "START_DOWNLOAD"
                putExtra("download_id", downloadId)
                putExtra("download_url", url)
                putExtra("file_name", fileName)
                putExtra("mime_type", resolvedMime)
                putExtra("download_cookies", cookies)
                putExtra("download_user_agent", binding.webView.settings.userAgentString)
            }
            // From Android O the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(requireContext(), intent)
            } else {
                requireContext().startService(intent)
            }
            showSnackbar("Download started: $fileName")
        } catch (e: Exception) {
            // The snackbar shows the exception message, which may be "null".
            showSnackbar("Download failed: ${e.message}")
        }
    }

    /**
     * Despite the name, this checks no runtime permission: it returns whether the app-specific
     * external Downloads directory exists and can be written. A null directory, meaning storage is
     * unavailable, gives false.
     */
    private fun checkDownloadPermissions(): Boolean =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val downloadsDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                downloadsDir?.canWrite() == true
            } else {
                true
            }
        } catch (_: Exception) {
            false
        }

    // --- BOOKMARKS ---
    fun bookmarkCurrentPage() {
        // Uses the cached address and title. bookmarkPage supplies the fallbacks.
        bookmarkPage(currentUrl, currentTitle)
    }

    fun bookmarkPage(url: String?, title: String?) {
        // A null or blank url falls back to currentUrl. If that is also null, nothing is saved.
        val safeUrl = url?.takeIf { it.isNotBlank() } ?: currentUrl ?: return
        val safeTitle =
            title?.takeIf { it.isNotBlank() }
                ?: currentTitle
                ?: extractTitleFromUrl(safeUrl)
        addBookmarkInternal(safeTitle, safeUrl)
    }

    private fun addBookmarkInternal(title: String, url: String) {
        if (!isAdded || context == null) return
        // Runs on the IO dispatcher in lifecycleScope, so the work is cancelled if the fragment is
        // destroyed first. addBookmarkAndNotify takes the url before the title.
        lifecycleScope.launch(Dispatchers.IO) { addBookmarkAndNotify(url, title) }
    }

    // --- HISTORY ---
    fun addToHistory(url: String, title: String) {
        if (!isAdded || context == null) return
        // Incognito tabs never write history.
        if (isIncognito) return
        // saveHistoryItem takes the title before the url, the reverse of this method's parameters.
        lifecycleScope.launch(Dispatchers.IO) { saveHistoryItem(title, url) }
    }

    // --- MISC ---
    fun shareCurrentPage(
        urlOverride: String? = null,
        titleOverride: String? = null
    ) {
        try {
            // Override arguments win only when non-blank. Without any address, nothing is shared.
            val url = urlOverride?.takeIf { it.isNotBlank() } ?: currentUrl ?: return
            val title = titleOverride?.takeIf { it.isNotBlank() } ?: (currentTitle ?: "Shared from Chromux")
            val intent =
                Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    // The shared text is the title, a newline, then the URL. The subject carries
                    // the title alone.
                    putExtra(Intent.EXTRA_TEXT, "$title\n$url")
                    putExtra(Intent.EXTRA_SUBJECT, title)
                }
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (_: Exception) {
            showSnackbar("Failed to share")
        }
    }

    fun toggleReadingMode() {
        // Inject a simple reading-mode stylesheet
        try {
            // Runs a javascript: URL that appends a style element to the current document. Each
            // call adds another element. The styling lasts until the page reloads or navigates.
            binding.webView.loadUrl(
                "javascript:(function(){\n" +
                    "    var style = document.createElement('style');\n" +
                    "    style.innerHTML = `\n" +
                    "        body {\n" +
                    "            background-color: #f5f5dc !important;\n" +
                    "            color: #000 !important;\n" +
                    "            font-family: Georgia, serif !important;\n" +
                    "            line-height: 1.6 !important;\n" +
                    "            max-width: 800px !important;\n" +
                    "            margin: 0 auto !important;\n" +
                    "            padding: 20px !important;\n" +
                    "        }\n" +
                    "        img, video, iframe {\n" +
                    "            max-width: 100% !important;\n" +
                    "            height: auto !important;\n" +
                    "        }\n" +
                    "    `;\n" +
                    "    document.head.appendChild(style);\n" +
                    "})()",
            )
            showSnackbar("Reading mode activated")
        } catch (_: Exception) {
            showSnackbar("Reading mode failed")
        }
    }

    fun toggleDesktopMode() {
        if (!isAdded || context == null) return
        val settings = requireContext().getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
        val current = settings.getBoolean("desktop_mode", false)
        // Flips the persisted flag, not the WebView's current user agent, and shows no snackbar.
        setDesktopMode(!current, showFeedback = false)
    }

    fun setDesktopMode(
        enabled: Boolean,
        showFeedback: Boolean = true
    ) {
        if (!isAdded || context == null) return
        val settings =
            requireContext().getSharedPreferences(
                "ChromuxSettings",
                Context.MODE_PRIVATE,
            )
        // The flag is persisted with apply, so the write finishes in the background. Other tabs
        // read it when their next view is created.
        settings.edit().putBoolean("desktop_mode", enabled).apply()
        val ua =
            if (enabled) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            } else {
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 Chromux"
            }
        binding.webView.settings.userAgentString = ua
        // Reloading makes the page refetch with the new user agent.
        binding.webView.reload()
        if (showFeedback) {
            showSnackbar(if (enabled) "Switched to Desktop View" else "Switched to Mobile View")
        }
    }

    fun printPage() {
        try {
            if (!isAdded || context == null) return
            val printManager = requireContext().getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The adapter renders the page currently loaded in this WebView.
            val printAdapter = binding.webView.createPrintDocumentAdapter("Chromux_Print")
            // These are initial attributes for the system print dialog: A4 at 300 dpi with no
            // margins. The user can still change them there.
            val builder =
                PrintAttributes
                    .Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(PrintAttributes.Resolution("chromux", "chromux", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            printManager.print("Chromux Document", printAdapter, builder.build())
            showSnackbar("Print job started")
        } catch (e: Exception) {
            showSnackbar("Print not available on this device")
        }
    }

    fun refreshOrStop() {
        // Whether loading is in progress comes from isLoading, not from the WebView itself.
        if (isLoading) {
            binding.webView.stopLoading()
        } else {
            binding.webView.reload()
        }
    }

    /**
     * The field is prefilled with the current address and fully selected. Confirmed text is
     * trimmed and sent through loadUrl's normalisation, and empty input is ignored.
     */
    fun showUrlEditDialog() {
        try {
            val builder = AlertDialog.Builder(requireContext())
            val input = EditText(requireContext())
            input.setText(currentUrl ?: "")
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            input.selectAll()
            builder.setTitle("Edit URL")
                .setMessage("Enter new URL:")
                .setView(input)
                .setPositiveButton("Go") { _, _ ->
                    val newUrl = input.text.toString().trim()
                    if (newUrl.isNotEmpty()) {
                        loadUrl(newUrl)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } catch (_: Exception) {}
    }

    fun showFindDialog() {
        try {
            if (!isAdded || context == null) return
            val builder = AlertDialog.Builder(requireContext())
            val input = EditText(requireContext())
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.hint = "Search in page..."
            builder.setTitle("Find in Page")
                .setView(input)
                .setPositiveButton("Find") { _, _ ->
                    val query = input.text.toString()
                    if (query.isNotEmpty()) {
                        // Matches are highlighted asynchronously. The snackbar appears before any
                        // results arrive.
                        binding.webView.findAllAsync(query)
                        showSnackbar("Searching for: $query")
                    }
                }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Clear") { _, _ ->
                    binding.webView.clearMatches()
                    showSnackbar("Search cleared")
                }
                .show()
        } catch (_: Exception) {
            showSnackbar("Find dialog failed")
        }
    }

    fun toggleBackgroundPlay() {
        // The permission check applies only when turning background play on, on Android 13 and
        // later. Without permission the request is launched and the method returns; the result
        // callback calls this method again, which then passes the check and enables play.
        if (!isBackgroundPlayEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.POST_NOTIFICATIONS,
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }

        // Example: enabled with permission granted flips false to true and starts the service with
        // the "play" action and the page title and URL. A second call sends "close".
        isBackgroundPlayEnabled = !isBackgroundPlayEnabled
        if (isBackgroundPlayEnabled) {
            showSnackbar("Background Play Enabled")
            val intent = Intent(requireContext(), VideoPlayerService::class.java).apply {
                action = "play"
                putExtra("web_mode", true)
                putExtra("video_title", currentTitle ?: "Web Video")
                putExtra("video_url", currentUrl ?: "")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The start uses startForegroundService on O and later. The "close" action below
                // always uses startService.
                ContextCompat.startForegroundService(requireContext(), intent)
            } else {
                requireContext().startService(intent)
            }
        } else {
            showSnackbar("Background Play Disabled")
            val intent = Intent(requireContext(), VideoPlayerService::class.java).apply { action = "close" }
            requireContext().startService(intent)
        }
    }

    /**
     * This is registered as a property initializer, so registration happens while the fragment is
     * constructed, which the Activity Result API requires. Denial only shows a snackbar and leaves
     * the flag unchanged.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            toggleBackgroundPlay()
        } else {
            showSnackbar("Notification permission required for background play")
        }
    }

    /**
     * Only the WEB_MEDIA_CONTROL action is handled. Its "action" extra "pause" or "play" runs a
     * script on every video and audio element in the page, and any other value is ignored.
     */
    private val webControlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.app.chromux.WEB_MEDIA_CONTROL") {
                when (intent.getStringExtra("action")) {
                    "pause" -> binding.webView.evaluateJavascript("document.querySelectorAll('video, audio').forEach(function(p){p.pause();})", null)
                    "play" -> binding.webView.evaluateJavascript("document.querySelectorAll('video, audio').forEach(function(p){p.play();})", null)
                }
            }
        }
    }

    /**
     * The flag is reset only when unregisterReceiver succeeds, so a failed attempt leaves it set.
     */
    private fun unregisterWebReceiver() {
        if (isReceiverRegistered && context != null) {
            try {
                requireContext().applicationContext.unregisterReceiver(webControlReceiver)
                isReceiverRegistered = false
            } catch (_: Exception) {}
        }
    }

    /**
     * Hides or shows both the status bar and the navigation bar. While they are hidden, a swipe
     * reveals them briefly.
     */
    fun setImmersiveMode(enabled: Boolean) {
        val activityWindow = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(activityWindow, activityWindow.decorView)
        if (enabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun showSnackbar(message: String) {
        try {
            // Nothing is shown when the fragment has no view. The Toast is used only if building
            // the snackbar throws.
            view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
        } catch (_: Exception) {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    override fun onBackPressed(): Boolean {
        // Leaving fullscreen video comes before page history. Returning false lets the host handle
        // the press, for example by closing the tab or the app.
        return when {
            customView != null -> {
                webChromeClient.onHideCustomView()
                true
            }

            binding.webView.canGoBack() -> {
                binding.webView.goBack()
                true
            }

            else -> false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With background play on, the root is only detached from its parent and the binding is
        // kept, so the WebView keeps playing. Otherwise the WebView is destroyed and the binding
        // is cleared.
        try {
            // Keep the WebView alive while playing in the background
            if (isBackgroundPlayEnabled) {
                (binding.root.parent as? ViewGroup)?.removeView(binding.root)
            } else {
                binding.webView.destroy()
                _binding = null
            }
        } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as? MainActivity
        // The top-bar controls are shown each time this tab resumes.
        activity?.showDynamicTopBarControls(true) // Show top bar controls
        updateTopBar()

        // Register receiver if not registered
        if (!isReceiverRegistered && context != null) {
            val filter = IntentFilter("com.app.chromux.WEB_MEDIA_CONTROL")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.registerReceiver(requireContext().applicationContext, webControlReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                requireContext().applicationContext.registerReceiver(webControlReceiver, filter)
            }
            isReceiverRegistered = true
        }
    }

    override fun onStop() {
        super.onStop()
        // In background-play mode the WebView and its timers are resumed again after the fragment
        // stops.
        if (isBackgroundPlayEnabled) {
            // Keep WebView hot for Service
            binding.webView.onResume()
            binding.webView.resumeTimers()
        } else {
            // Unregister the media-control receiver when fully hidden (not in background-play mode)
            unregisterWebReceiver()
        }
    }

    override fun onPause() {
        super.onPause()
        // Background-play mode undoes a pause instead of pausing.
        if (isBackgroundPlayEnabled) {
            // KEEP ALIVE: Don't call onPause() on WebView
            binding.webView.onResume() // Ensure it stays resumed
            binding.webView.resumeTimers() // Ensure timers run freely
            // Keep media that was playing running
            val keepPlayingJs = "(function() {\n" +
                "    var videos = document.querySelectorAll('video, audio');\n" +
                "    videos.forEach(function(v) {\n" +
                "        if (!v.paused) {\n" +
                "            v.play().catch(function(e) { console.log('Play error:', e); });\n" +
                "        }\n" +
                "    });\n" +
                "})();"
            binding.webView.evaluateJavascript(keepPlayingJs, null)
        } else {
            binding.webView.onPause()
        }

        // Always save state (an incognito tab saves none)
        tabId?.let { saveTabPreview(it) }
        // The state is saved on every pause so that the disk restore in onViewCreated finds the
        // latest page. An incognito tab writes nothing.
        saveWebViewStateToDisk()
        // Always flush cookies
        try {
            // Flushing writes cookies to storage, so a process killed after this pause keeps them.
            CookieManager.getInstance().flush()
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // With background play on, the receiver stays registered after the fragment is destroyed,
        // so media commands still reach the WebView.
        if (!isBackgroundPlayEnabled) {
            unregisterWebReceiver()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding, such as when another tab is shown, saves the preview and disk state. Without
        // background play, the WebView is paused as well.
        if (hidden) {
            // Save state when hidden
            tabId?.let { saveTabPreview(it) }
            saveWebViewStateToDisk()
            if (!isBackgroundPlayEnabled) {
                binding.webView.onPause()
            }
        } else {
            // Resume when visible
            binding.webView.onResume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            // onViewCreated reads this bundle first when the fragment is recreated.
            binding.webView.saveState(outState)
        } catch (_: Exception) {}
    }

    /**
     * Marshals the WebView state bundle through a Parcel into cacheDir/web_state_<tabId>.bin,
     * replacing the previous file. restoreWebViewStateFromDisk reverses these exact steps.
     */
    private fun saveWebViewStateToDisk() {
        // An incognito tab leaves nothing on disk
        if (isIncognito) return
        val id = tabId ?: return
        try {
            val state = Bundle()
            binding.webView.saveState(state)
            val out = File(requireContext().cacheDir, "web_state_$id.bin")
            val parcel = Parcel.obtain()
            state.writeToParcel(parcel, 0)
            val bytes = parcel.marshall()
            // The Parcel is recycled once its bytes are copied, so only the byte array is used
            // afterwards.
            parcel.recycle()
            FileOutputStream(out).use { it.write(bytes) }
        } catch (_: Exception) {}
    }

    private fun restoreWebViewStateFromDisk(): Boolean {
        val id = tabId ?: return false
        val file = File(requireContext().cacheDir, "web_state_$id.bin")
        if (!file.exists()) return false
        return try {
            val bytes = file.readBytes()
            val parcel = Parcel.obtain()
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the read position at the end of the data, so it is reset to zero
            // before the bundle is read.
            parcel.setDataPosition(0)
            val state = Bundle.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            binding.webView.restoreState(state)
            // A state saved before any page committed holds no page: then the tab's address is loaded
            binding.webView.url != null
        } catch (_: Exception) {
            // Any read or parse failure counts as not restored, so onViewCreated loads the
            // argument address instead.
            false
        }
    }

    private fun openUrlInExternalBrowser(url: String) {
        try {
            // A new-task flag lets the view intent start outside this fragment's task.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            showSnackbar("Opening in external browser")
        } catch (_: Exception) {
            showSnackbar("Cannot open download link")
        }
    }

    fun saveTabPreview(tabId: String) {
        // Returns early when the view has been destroyed or the tab is incognito. Zero-size views,
        // meaning ones not yet laid out, are skipped below.
        if (_binding == null || isIncognito) return
        val wv = binding.webView
        if (wv.width > 0 && wv.height > 0) {
            try {
                // An RGB_565 bitmap has no alpha, so it is filled white first; any transparent
                // page areas then come out white.
                val bitmap = Bitmap.createBitmap(wv.width, wv.height, Bitmap.Config.RGB_565)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                wv.draw(canvas)
                val scaledWidth = 400
                // The height keeps the view's aspect ratio at a width of 400. Example: a 1080x2160
                // view becomes 400x800.
                val scaledHeight = (scaledWidth * (wv.height.toFloat() / wv.width)).toInt()
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                // The full-size bitmap is freed only when scaling returned a new object. The
                // scaled copy is then handed to savePreview on the IO dispatcher.
                if (scaledBitmap != bitmap) bitmap.recycle()
                // Save on IO Thread
                lifecycleScope.launch(Dispatchers.IO) { savePreview(this@WebFragment, tabId, scaledBitmap) }
            } catch (_: Exception) {}
        }
    }
}
