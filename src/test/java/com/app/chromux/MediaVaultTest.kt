/*
 * Runs the media screen and its PIN-locked vault end to end under Robolectric. setUp installs
 * MediaStoreByType, adds two photos and a clip to it, and fakes a short first read, no enrolled
 * fingerprint and All Files Access. MediaSteps.launchMedia then opens MainActivity on the Media
 * screen. The private steps showTab, hide, openVault and leaveVault press the real tabs, buttons
 * and dialog items, and each waits until the list or screen settles before the next step. Bytes
 * written by addMedia reach a file behind each item, so tests can compare hidden, opened and
 * restored content with photoBytes. tearDown shuts the store and relocks the vault's static flag,
 * so each test starts locked.
 */
package com.app.chromux

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.hardware.biometrics.BiometricManager
import android.content.DialogInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.app.chromux.MediaSteps.addMedia
import com.app.chromux.MediaSteps.app
import com.app.chromux.MediaSteps.find
import com.app.chromux.MediaSteps.launchMedia
import com.app.chromux.MediaSteps.rows
import com.app.chromux.MediaSteps.titles
import com.app.chromux.TestSupport.context
import com.app.chromux.TestSupport.launchMain
import com.app.chromux.TestSupport.shownFragment
import com.app.chromux.TestSupport.waitFor
import com.app.chromux.utils.SecureVaultManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaVaultTest {
    // Larger than the vault's 4096-byte block, so a partly transformed block shows
    private val photoBytes = ByteArray(6000) { (it * 31 + 7).toByte() }
    /**
     * Uri of "Photo A", the only item whose stream is replaced by the short-reading one in setUp.
     */
    private lateinit var photoA: Uri
    private lateinit var main: MainActivity
    /**
     * Kept so tearDown can shut the provider down.
     */
    private lateinit var store: ContentProvider
    /**
     * Tab that was selected when openVault last ran; leaveVault checks that the Media screen
     * returns to it.
     */
    private var mediaTab = 0

    @Before
    fun setUp() {
        // Must run before any addMedia call, because addMedia inserts through the content resolver
        // under the "media" authority.
        store = MediaStoreByType.install()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The photos tab is expected to list by DATE_TAKEN, newest first: 2000 puts Photo A above
        // Photo B at 1000.
        photoA = addMedia(images, "Photo A", "image/jpeg", photoBytes) { put(MediaStore.MediaColumns.DATE_TAKEN, 2000) }
        addMedia(images, "Photo B", "image/jpeg", photoBytes) { put(MediaStore.MediaColumns.DATE_TAKEN, 1000) }
        // Inserted into the video collection with a video MIME type, so only the videos tab (index
        // 1) lists it.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Clip", "video/mp4", photoBytes)
        // A content stream (a pipe on a device) may hand over its first block in a short read
        shadowOf(context.contentResolver).registerInputStreamSupplier(photoA) {
            // Registered after addMedia for the same uri, so it replaces the file-backed supplier
            // that MediaStoreByType.insert set up; each stream the supplier makes starts with a
            // short read again.
            object : ByteArrayInputStream(photoBytes) {
                /**
                 * Goes false after the first read call on this stream.
                 */
                var first = true
                /**
                 * The first call passes 1000 as len, so a 4096-byte request gets at most 1000
                 * bytes; later calls pass len through, so the other 5000 bytes arrive in full
                 * reads.
                 */
                override fun read(b: ByteArray, off: Int, len: Int) =
                    super.read(b, off, if (first) 1000.also { first = false } else len)
            }
        }
        // No fingerprint is enrolled, so the vault asks for its PIN
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // All Files Access (of the device's shared storage), which hiding asks for
        ShadowEnvironment.addExternalDir("sdcard")
        // Granted on the shadow application, so the app's permission check passes without a system
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // Also shuts down the FakeMediaProvider that MediaStoreByType delegates to.
        store.shutdown()
        // The flag is static and outlives the activity, so without this reset the next test's
        // openVault would find the vault already unlocked.
        SecureVaultManager.isUnlocked = false
    }

    @Test
    fun mediaAsksForItsPermissionsAndLoadsOnceGranted() {
        // With grant = false the READ_MEDIA_* permissions stay denied, so the screen shows its
        // permission-needed title.
        main = launchMedia(grant = false)
        assertEquals(main.getString(R.string.media_permission_needed_title), main.findViewById<TextView>(R.id.empty_title)!!.text.toString())
        // The shadow records the request the activity made; granting those permissions and then
        // replaying onRequestPermissionsResult with an array of PERMISSION_GRANTED (0) values acts
        // as the system's answer.
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // No music in the store: the samples stand in
        waitFor { main.titles() == (1..5).map { "Song $it" } }
    }

    @Test
    fun tabsListTheStoreAndAPhotoOpensInTheViewer() {
        main = launchMedia()
        // Index 1 is the videos tab, index 2 the photos tab.
        showTab(1, listOf("Clip"))
        showTab(2, listOf("Photo A", "Photo B"))
        // Row 1 is Photo B under the date order set up in setUp.
        main.rows(R.id.recycler_view)[1].performClick()
        // Pops the intent recorded by the click, so the viewer is built from exactly what the app
        // sent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, started.component?.className)
        val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, started).setup().get()
        val content = viewer.findViewById<ViewGroup>(android.R.id.content)!!
        val pager = content.find(ViewPager2::class.java)!!
        // The pager opens on the tapped position, 1.
        assertEquals(1, pager.currentItem)
        // find is depth-first, so the first TextView under the content view is taken as the title.
        assertEquals("Photo B", content.find(TextView::class.java)!!.text.toString())
        // Swiping to page 0 must update the title to Photo A.
        pager.currentItem = 0
        assertEquals("Photo A", content.find(TextView::class.java)!!.text.toString())
    }

    @Test
    fun vaultOpensOnlyWithItsPin() {
        main = launchMedia()
        // 1234 is the PIN these tests expect to open the vault.
        openVault("1234")
        assertTrue(main.shownFragment() is VaultFragment)
        leaveVault()
        // A wrong PIN shows a toast and leaves the Media screen in place.
        openVault("9999")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(main.shownFragment() is MediaFragment)
        // A failed attempt does not lock the vault out: the right PIN still opens it.
        openVault("1234")
        assertTrue(main.shownFragment() is VaultFragment)
    }

    @Test
    fun hiddenPhotoIsListedInTheVaultOpensAndUnhidesToTheSameBytes() {
        main = launchMedia()
        // Selects the photos tab, so the hide indexes below refer to photo rows.
        showTab(2, listOf("Photo A", "Photo B"))
        // The vault is opened and left once before anything is hidden.
        openVault("1234")
        leaveVault()
        // Row 0 is Photo A, so only Photo B must stay listed.
        hide(0, listOf("Photo B"))
        // Hiding must remove the item from the store: querying its uri finds no rows.
        assertEquals(0, context.contentResolver.query(photoA, null, null, null, null)!!.use { it.count })

        openVault("1234")
        val item = main.rows(R.id.recycler_vault).single()
        // The expected name is the title plus the ".jpg" extension for image/jpeg.
        assertEquals("Photo A.jpg", item.findViewById<TextView>(R.id.txt_name).text.toString())
        item.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("photo", opened.getStringExtra("media_type"))
        // The opened file must hold all 6000 bytes, even though the source stream gave only 1000
        // in its first read.
        assertArrayEquals(photoBytes, File(Uri.parse(opened.getStringExtra("video_path")).path!!).readBytes())
        val shown = Robolectric.buildActivity(AdvancedVideoPlayerActivity::class.java, opened).setup().get()
        assertEquals("Photo A.jpg", shown.findViewById<TextView>(R.id.tv_image_title)!!.text.toString())

        // The long-press menu lists unhide first (item 0) and delete second (item 1).
        item.performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Restored to Downloads", ShadowToast.getTextOfLatestToast())
        // Finds the restored item by its display name and builds its content uri from the _ID
        // column.
        val restored = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DISPLAY_NAME} = ?", arrayOf("Photo A.jpg"), null
        )!!.use { it.moveToFirst(); MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getString(0)).build() }
        assertArrayEquals(photoBytes, context.contentResolver.openInputStream(restored)!!.use { it.readBytes() })
        assertTrue(SecureVaultManager.getHiddenFiles(context).isEmpty())
    }

    @Test
    fun deleteRemovesAHiddenFile() {
        main = launchMedia()
        showTab(2, listOf("Photo A", "Photo B"))
        openVault("1234")
        leaveVault()
        // Row 1 is Photo B, so Photo A stays listed.
        hide(1, listOf("Photo A"))
        openVault("1234")
        main.rows(R.id.recycler_vault).single().performLongClick()
        // Item 1 of the long-press menu asks for deletion, and its positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the pending main-thread work, so the vault list updates before the checks.
        TestSupport.idle()
        assertTrue(SecureVaultManager.getHiddenFiles(context).isEmpty())
        // With its only file gone, the vault shows its empty text.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_text).visibility)
    }

    @Test
    fun photosOfOneNameAreBothKeptAndADottedTitleKeepsItsType() {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A second "Photo A" with different content (100 bytes) and a title with a dot; with dates
        // 500 and 100 the list reads Photo A (2000), Photo B (1000), Photo A (500), Vol. 2 (100).
        addMedia(images, "Photo A", "image/jpeg", ByteArray(100) { 9 }) { put(MediaStore.MediaColumns.DATE_TAKEN, 500) }
        addMedia(images, "Vol. 2", "image/jpeg", photoBytes) { put(MediaStore.MediaColumns.DATE_TAKEN, 100) }
        main = launchMedia()
        showTab(2, listOf("Photo A", "Photo B", "Photo A", "Vol. 2"))
        openVault("1234")
        leaveVault()
        // Rows are hidden from the bottom up, so each remaining index still points at the intended
        // row.
        hide(3, listOf("Photo A", "Photo B", "Photo A"))
        hide(2, listOf("Photo A", "Photo B"))
        hide(0, listOf("Photo B"))
        val hidden = SecureVaultManager.getHiddenFiles(context)
        // Decrypted sizes 100, 6000 and 6000 show both same-named photos were kept rather than one
        // overwriting the other.
        assertEquals(listOf(100, 6000, 6000), hidden.map { SecureVaultManager.getDecryptedTempFile(context, it)!!.length().toInt() }.sorted())
        // "Vol. 2" must not have " 2" taken as its extension: every hidden name ends with
        // ".jpg.enc". The message lists the names if this fails.
        assertTrue(hidden.map { it.name }.toString(), hidden.all { it.name.endsWith(".jpg.enc") })
    }

    /**
     * Waits for an exact match, since the list loads and diffs asynchronously after the tab
     * changes.
     */
    private fun showTab(index: Int, titles: List<String>) {
        main.findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(index)!!.select()
        waitFor { main.titles() == titles }
    }

    /** Long press on a photo, then "Hide"; waits until the media list shows [left]. */
    private fun hide(index: Int, left: List<String>) {
        // The list may still be loading, so this waits until row index exists.
        waitFor { main.rows(R.id.recycler_view).size > index }
        main.rows(R.id.recycler_view)[index].performLongClick()
        // The positive button of the dialog the long press opened confirms the hide.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { main.titles() == left }
    }

    /** The Media screen's vault button, then the PIN dialog. */
    private fun openVault(pin: String) {
        // When no tab layout is found, the previously stored value stays.
        main.findViewById<TabLayout>(R.id.tab_layout)?.let { mediaTab = it.selectedTabPosition }
        main.shownFragment()!!.requireView().findViewById<View>(R.id.btn_vault).performClick()
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The PIN goes into the first EditText found in the dialog.
        dialog.window!!.decorView.find(EditText::class.java)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the fragment switch or toast happen before the caller checks for it.
        TestSupport.idle()
    }

    private fun leaveVault() {
        main.shownFragment()!!.requireView().findViewById<View>(R.id.btn_back).performClick()
        // Returning to the Media screen is asynchronous.
        waitFor { main.shownFragment() is MediaFragment }
        // The Media screen comes back on the tab it showed
        assertEquals(mediaTab, main.findViewById<TabLayout>(R.id.tab_layout)!!.selectedTabPosition)
    }
}

/** Robolectric's media store, where each collection lists only its own type of media, as on a device. */
class MediaStoreByType : ContentProvider() {
    /**
     * The provider that does the storing; this class only filters queries and wires item streams.
     */
    private val store = FakeMediaProvider()
    override fun onCreate() = true
    /**
     * The delegate needs the same context and authority, or it cannot be used.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        store.attachInfo(context, info)
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val type = uri.pathSegments.takeIf { it.size == 3 }?.get(1)
        val mime = mapOf("images" to "image/%", "video" to "video/%", "audio" to "audio/%")[type]
        // For example, selection "display_name = ?" on images becomes "display_name = ? AND
        // mime_type LIKE 'image/%'"; with neither part present, the empty join becomes null. args
        // stay valid because the added clause has no placeholders.
        val where = listOfNotNull(selection, mime?.let { "mime_type LIKE '$it'" }).joinToString(" AND ").ifEmpty { null }
        return store.query(uri, projection, where, args, sort)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = store.insert(uri, values)?.also { item ->
        // Robolectric's file descriptors need JDK internals, so an item's file is reached as a plain stream
        val file = { File(store.query(item, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { file().inputStream() }
        // Creates the file's folders on first write, since the fake store does not.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { file().apply { parentFile!!.mkdirs() }.outputStream() }
    }
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = store.delete(uri, selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
    override fun getType(uri: Uri) = store.getType(uri)
    override fun shutdown() = store.shutdown()

    companion object {
        // Registers under "media", the MediaStore authority, so MediaStore uris resolve to this
        // provider.
        fun install(): ContentProvider = Robolectric.setupContentProvider(MediaStoreByType::class.java, "media")
    }
}

/** Steps the media and player tests share. */
object MediaSteps {
    /**
     * The Robolectric application of the running test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** MainActivity on the Media screen, by default with the media permissions granted. */
    fun launchMedia(grant: Boolean = true): MainActivity {
        // The three READ_MEDIA permissions, granted before launch so the screen loads at once.
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO
        )
        val main = launchMain()
        // Selecting the bottom navigation item switches screens asynchronously, so the wait
        // follows.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.nav_media
        waitFor { main.shownFragment() is MediaFragment }
        return main
    }

    /** Adds a file to the media store that [MediaStoreByType.install] put in place. */
    fun addMedia(collection: Uri, title: String, mime: String, bytes: ByteArray, more: ContentValues.() -> Unit = {}): Uri {
        // SIZE is set to bytes.size, and more() runs last so it can add or override columns. The
        // bytes are then written through the item's output stream, which MediaStoreByType routes
        // to its _data file.
        return context.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, title)
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.SIZE, bytes.size)
            more()
        })!!.also { uri -> context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    }

    /** The rows a list of the shown screen holds, laid out as a user sees them. */
    fun MainActivity.rows(listId: Int): List<View> {
        // A RecyclerView creates child views only when laid out, so the list is measured and laid
        // out at 1080×1920 first. Only the rows that fit in that area are returned.
        val list = shownFragment()!!.requireView().findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun MainActivity.titles() = rows(R.id.recycler_view).map { it.findViewById<TextView>(R.id.media_title).text.toString() }

    /**
     * Searches depth-first in pre-order, checking the view itself before its children, and returns
     * the first match or null.
     */
    fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }
}
