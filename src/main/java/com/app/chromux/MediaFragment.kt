/*
 * Lists the device's music, videos and photos from MediaStore in a two-column grid under three
 * tabs, and falls back to generated sample entries when real rows cannot be read. onViewCreated
 * builds the adapter, the listeners and the tabs, then checkPermissions either calls loadMedia or
 * asks for the media permissions first. loadMedia queries the table for currentTab on the IO
 * dispatcher, refills mediaList on the main thread (the adapter shares that same list) and calls
 * updateUI. A tap opens a player or a photo viewer with a playlist of the same type. A long press
 * goes through confirmation dialogs to hideToVault, which hands the item to SecureVaultManager and
 * then tries to remove the original, by delete, by file path or by a system delete request. The
 * view binding exists only between onCreateView and onDestroyView, so background paths check
 * isAdded and _binding before they touch views.
 */
package com.app.chromux

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.chromux.databinding.FragmentMediaBinding
import com.app.chromux.utils.PermissionHelper
import com.app.chromux.utils.SecureVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.ClickHandler
import unnamed.MediaItem

class MediaFragment : Fragment() {
    
    /**
     * Non-null only between onCreateView and onDestroyView; coroutines and callbacks check it
     * before touching views, because the getter below throws once it is cleared.
     */
    var _binding: FragmentMediaBinding? = null
    /**
     * The !! makes any read outside the view's lifetime throw NullPointerException, so use it only
     * on paths already guarded or bound to the live view.
     */
    private val binding get() = _binding!!
    
    /**
     * Assigned in setupRecyclerView, which onViewCreated runs before checkPermissions, so the
     * first updateUI after a load finds it set.
     */
    private lateinit var mediaAdapter: MediaAdapter
    /**
     * The adapter is given this same instance, so loads must clear and refill it in place rather
     * than replace it; openMediaItem also reads it to build playlists.
     */
    val mediaList = mutableListOf<MediaItem>()

    /**
     * Tab names are plural ("videos", "photos") while item types are singular ("video", "photo");
     * "unknown" appears only for a tab position past 2. Being a fragment field, it survives the
     * view being rebuilt, and setupTabs reselects the matching tab from it.
     */
    var currentTab: String = "music"
    /**
     * Lets loadMedia and onDestroyView cancel a load that is still running.
     */
    private var mediaLoadJob: Job? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. The callback loads only if every permission came back true; an
     * empty result map also passes, since all on an empty collection is true.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions: Map<String, Boolean> ->
            val allGranted = permissions.values.all { it }
            if (allGranted) {
                loadMedia()
            } else {
                showSnackbar(getString(R.string.media_permission_denied))
                showPermissionEmptyState()
            }
        }

    /**
     * Receives the result of the system delete prompt that hideToVault launches on API 30 and up.
     * RESULT_OK means the user allowed removing the original, so the list is reloaded without it;
     * any other result leaves the original in place, although the vault copy already exists.
     */
    val deleteResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                showSnackbar("Original file deleted")
                loadMedia()
            } else {
                showSnackbar("Could not delete original file")
            }
        }

    companion object {
        /**
         * Log tag for the error logged in hideToVault.
         */
        private const val TAG = "MediaFragment"
        
        /**
         * Takes no arguments; all state is set up once the view is created.
         */
        @JvmStatic
        fun newInstance() = MediaFragment()

        // "Hide" in the hide confirmation (ClickHandler type 4)
        fun onItemDialogClick(fragment: MediaFragment, item: MediaItem, dialog: DialogInterface?, which: Int) {
            // The dialog and button index are ignored; the item goes to hideToVault, which checks
            // the vault state itself.
            fragment.hideToVault(item)
        }

        // "Grant Permissions" in the permission explanation (ClickHandler type 5)
        fun onListDialogClick(fragment: MediaFragment, permissions: List<*>, dialog: DialogInterface?, which: Int) {
            // Dismissing first keeps the explanation dialog from staying on screen behind the
            // system permission prompt.
            dialog?.dismiss()
            // The list arrives untyped, so only its String entries are passed on; the outcome
            // comes back through permissionLauncher's callback.
            fragment.permissionLauncher.launch(permissions.filterIsInstance<String>().toTypedArray())
        }
    }
    

    /**
     * Starts a load at once when every required permission is held; otherwise it either asks
     * directly or shows an explanation dialog first, depending on
     * shouldShowRequestPermissionRationale.
     */
    private fun checkPermissions() {
        // Returns quietly when the fragment is no longer attached.
        val context = context ?: return
        if (hasMediaPermissions(context)) {
            loadMedia()
        } else {
            // Rebuilt for the running API level, so the same array drives the rationale check, the
            // dialog text and the request.
            val permissions: Array<String> = requiredPermissions()
            
            // No rationale needed: show the empty state and request the permissions directly
            if (!permissions.any { shouldShowRequestPermissionRationale(it) }) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again; in the second case the launch
                // returns a denial with no prompt, and the callback shows this empty state again.
                // Setting it first keeps the screen from being blank behind the system prompt.
                showPermissionEmptyState()
                permissionLauncher.launch(permissions)
                return
            }
            
            // PermissionHelper turns the permission names into the dialog's message text.
            val explanation = PermissionHelper.buildPermissionExplanation(permissions.toList())
            
            // setCancelable(false) means the dialog ends only through one of its two buttons. The
            // positive button gets ClickHandler with code 5, this fragment and the permission
            // list, the same arguments that onListDialogClick in the companion takes.
            AlertDialog.Builder(requireContext())
                .setTitle("Permissions Needed")
                .setMessage(explanation)
                .setPositiveButton("Grant Permissions", ClickHandler(5, this, permissions.toList()))
                .setNegativeButton("Not Now") { dialog, _ ->
                    dialog.dismiss()
                    // Declining leaves no request pending; a later checkPermissions, for example
                    // from tapping a sample item, asks again.
                    showPermissionEmptyState()
                    showSnackbar("Permissions are required to view media")
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Checks each entry of requiredPermissions with ContextCompat and is true only when all are
     * granted.
     */
    private fun hasMediaPermissions(context: Context): Boolean {
        val requiredPermissions = requiredPermissions()
        // An empty list counts as granted; requiredPermissions as written always returns at least
        // one entry.
        if (requiredPermissions.isEmpty()) return true
        return requiredPermissions.all { permission ->
            androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Loads the items for currentTab in the background and replaces the grid's contents; safe to
     * call repeatedly from refresh, tabs, permission results and hiding, because each call cancels
     * the previous job.
     */
    fun loadMedia() {
        // Also guards the calls made from result callbacks, which can arrive after the view has
        // been destroyed.
        if (!isAdded || _binding == null) return
        // Cancelling the earlier job keeps two loads from running at once for the shared spinner
        // and list.
        mediaLoadJob?.cancel()

        // The recycler's visibility is left alone here; updateUI or an empty-state call sets it
        // once data arrives.
        binding.progressBar.visibility = View.VISIBLE
        binding.swipeRefresh.isRefreshing = true
        binding.emptyState.visibility = View.GONE
        
        // Tied to the view's lifecycle scope, so destroying the view cancels the job; the
        // MediaStore queries run on the IO dispatcher.
        mediaLoadJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Load different types of media based on current tab
                val mediaItems = when (currentTab) {
                    "music" -> loadRealMusic()
                    "videos" -> loadRealVideos()
                    "photos" -> loadRealPhotos()
                    else -> {
                        // Combine all types for general view
                        val allMedia = mutableListOf<MediaItem>()
                        // Take up to five items from each type
                        val musicItems = loadRealMusic().take(5)
                        val videoItems = loadRealVideos().take(5)
                        val photoItems = loadRealPhotos().take(5)
                        // Worked example: 40 songs, 2 videos and no photos give 5 + 2 + 3 sample
                        // photos = 10 items, since each loader returns samples when its table is
                        // empty.
                        allMedia.addAll(musicItems)
                        allMedia.addAll(videoItems)
                        allMedia.addAll(photoItems)
                        allMedia
                    }
                }
                
                // Post results back to the UI thread after gathering data in the background
                withContext(Dispatchers.Main) {
                    // The view may have been destroyed while the queries ran, so the check is
                    // repeated on the main thread.
                    if (!isAdded || _binding == null) return@withContext
                    // Refilled in place because MediaAdapter holds this same list instance.
                    mediaList.clear()
                    mediaList.addAll(mediaItems)
                    updateUI()
                }
                
            } catch (e: Exception) {
                // Post error message back to the UI thread
                withContext(Dispatchers.Main) {
                    if (!isAdded || _binding == null) return@withContext
                    // The loaders catch their own query failures, so this catch sees only errors
                    // raised outside them.
                    showSnackbar("Error loading media: ${e.message}")
                }
            } finally {
                // Make sure UI is updated regardless of success or error
                withContext(Dispatchers.Main) {
                    if (!isAdded || _binding == null) return@withContext
                    // Runs after success and after failure, so the spinner and progress bar are
                    // never left showing while the view exists.
                    binding.progressBar.visibility = View.GONE
                    binding.swipeRefresh.isRefreshing = false
                }
            }
        }
    }
    
    /**
     * Load real music files from device
     */
    fun loadRealMusic(): List<MediaItem> {
        // Called on the IO dispatcher from loadMedia. The result is never empty: a missing
        // context, any exception or zero matching rows all return loadSampleMusic instead.
        val musicList = mutableListOf<MediaItem>()
        
        try {
            // context is null once the fragment is detached.
            val contentResolver = context?.contentResolver ?: return loadSampleMusic()
            
            val projection = arrayOf(
                android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.ALBUM,
                android.provider.MediaStore.Audio.Media.DURATION,
                android.provider.MediaStore.Audio.Media.SIZE
            )
            
            // Keeps only rows MediaStore flags as music, leaving out other audio files.
            val selection = "${android.provider.MediaStore.Audio.Media.IS_MUSIC} != 0"
            val sortOrder = "${android.provider.MediaStore.Audio.Media.TITLE} ASC"
            
            // A null cursor skips the block and leaves the list empty, which then falls through to
            // the samples; use closes the cursor after reading.
            contentResolver.query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID)
                // Any missing column throws IllegalArgumentException, which the catch below turns
                // into sample data.
                val titleColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.TITLE)
                val artistColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST)
                val albumColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM)
                val durationColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.DURATION)
                val sizeColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.SIZE)
                
                // Iterate through results
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    // Null text columns get fixed placeholders, so the title and subtitle are
                    // never null.
                    val title = cursor.getString(titleColumn) ?: "Unknown Title"
                    val artist = cursor.getString(artistColumn) ?: "Unknown Artist"
                    val album = cursor.getString(albumColumn) ?: "Unknown Album"
                    // DURATION is in milliseconds and is formatted by formatDuration below.
                    val duration = cursor.getLong(durationColumn)
                    val size = cursor.getLong(sizeColumn)
                    
                    // Create content URI for the media
                    val contentUri = android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    
                    // The "music_" prefix keeps ids apart from photo and video rows with the same
                    // numeric _ID in the combined list, where openMediaItem looks an item up by
                    // id. thumbnailUrl is empty, so the grid shows the music icon.
                    musicList.add(
                        MediaItem(
                            id = "music_$id",
                            title = title,
                            subtitle = "$artist - $album",
                            type = "music",
                            url = contentUri.toString(),
                            thumbnailUrl = "",
                            duration = formatDuration(duration),
                            fileSize = formatFileSize(size),
                            isSample = false
                        )
                    )
                }
            }
            
        } catch (e: Exception) {
            // This runs on the IO thread; showSnackbar reposts itself to the main thread.
            showSnackbar("Error loading music files")
            // Fallback to sample data if real data can't be loaded
            return loadSampleMusic()
        }
        
        if (musicList.isEmpty()) {
            // If no music found, return sample data
            return loadSampleMusic()
        }
        
        return musicList
    }
    
    /**
     * Load sample music entries
     */
    private fun loadSampleMusic(): List<MediaItem> {
        // Builds five entries indexed 0 to 4; durations (3 to 5 minutes, 10 to 59 seconds, for
        // example "4:37") and sizes are rolled again on every call, so each reload shows different
        // numbers. isSample makes a tap show a hint instead of opening a player.
        val sampleMusic = mutableListOf<MediaItem>()
        
        val sampleTitles = listOf("Song 1", "Song 2", "Song 3", "Song 4", "Song 5")
        val sampleArtists = listOf("Artist A", "Artist B", "Artist C", "Artist D", "Artist E")
        
        sampleTitles.forEachIndexed { index, title ->
            sampleMusic.add(
                MediaItem(
                    id = "sample_music_$index",
                    title = title,
                    subtitle = sampleArtists[index],
                    type = "music",
                    url = "sample://music/$index.mp3",
                    thumbnailUrl = "",
                    duration = "${(3..5).random()}:${(10..59).random().toString().padStart(2, '0')}",
                    fileSize = "${(2..10).random()} MB",
                    isSample = true
                )
            )
        }
        
        return sampleMusic
    }
    
    /**
     * Load real photos from device
     */
    fun loadRealPhotos(): List<MediaItem> {
        // Same pattern as loadRealMusic: no selection, so every image row is read, newest first; a
        // missing context, any exception or an empty result return loadSamplePhotos.
        val photoList = mutableListOf<MediaItem>()
        
        try {
            val contentResolver = context?.contentResolver ?: return loadSamplePhotos()
            
            val projection = arrayOf(
                android.provider.MediaStore.Images.Media._ID,
                android.provider.MediaStore.Images.Media.TITLE,
                android.provider.MediaStore.Images.Media.SIZE,
                android.provider.MediaStore.Images.Media.WIDTH,
                android.provider.MediaStore.Images.Media.HEIGHT,
                android.provider.MediaStore.Images.Media.DATE_TAKEN
            )
            
            // Sort by date taken descending to show newest photos first
            val sortOrder = "${android.provider.MediaStore.Images.Media.DATE_TAKEN} DESC"
            
            contentResolver.query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media._ID)
                val titleColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.TITLE)
                val sizeColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.SIZE)
                val widthColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.HEIGHT)
                
                // Iterate through results
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val title = cursor.getString(titleColumn) ?: "Unknown Photo"
                    val size = cursor.getLong(sizeColumn)
                    val width = cursor.getInt(widthColumn)
                    val height = cursor.getInt(heightColumn)
                    
                    // Create content URI for the media
                    val contentUri = android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    
                    // For a 4032x3024 image of 2,411,724 bytes the subtitle reads "4032x3024 - 2.3
                    // MB". duration is null, so the holder hides the duration view; thumbnailUrl
                    // is built from the row id for Glide.
                    photoList.add(
                        MediaItem(
                            id = "photo_$id",
                            title = title,
                            subtitle = "${width}x${height} - ${formatFileSize(size)}",
                            type = "photo",
                            url = contentUri.toString(),
                            thumbnailUrl = "content://media/external/images/media/$id",
                            duration = null,
                            fileSize = formatFileSize(size),
                            isSample = false
                        )
                    )
                }
            }
            
        } catch (e: Exception) {
            // Called from the IO thread; showSnackbar reposts to the main thread.
            showSnackbar("Error loading photo files")
            // Fallback to sample data if real data can't be loaded
            return loadSamplePhotos()
        }
        
        if (photoList.isEmpty()) {
            // If no photos found, return sample data
            return loadSamplePhotos()
        }
        
        return photoList
    }
    
    /**
     * Load sample photo entries
     */
    private fun loadSamplePhotos(): List<MediaItem> {
        // Three fixed entries; the size in the subtitle and fileSize are drawn separately and can
        // differ.
        val samplePhotos = mutableListOf<MediaItem>()
        
        val photoTitles = listOf("Sample Photo 1", "Sample Photo 2", "Sample Photo 3")
        
        photoTitles.forEachIndexed { index, title ->
            samplePhotos.add(
                MediaItem(
                    id = "sample_photo_$index",
                    title = title,
                    subtitle = "1920x1080 - ${(1..10).random()} MB",
                    type = "photo",
                    url = "sample://photo/$index.jpg",
                    thumbnailUrl = "",
                    duration = null,
                    fileSize = "${(1..10).random()} MB",
                    isSample = true
                )
            )
        }
        
        return samplePhotos
    }
    
    /**
     * Load real videos from device
     */
    fun loadRealVideos(): List<MediaItem> {
        // Same pattern as the other loaders, sorted by title; a missing context, any exception or
        // an empty result return loadSampleVideos.
        val videoList = mutableListOf<MediaItem>()
        
        try {
            val contentResolver = context?.contentResolver ?: return loadSampleVideos()
            
            val projection = arrayOf(
                android.provider.MediaStore.Video.Media._ID,
                android.provider.MediaStore.Video.Media.TITLE,
                android.provider.MediaStore.Video.Media.DURATION,
                android.provider.MediaStore.Video.Media.SIZE,
                android.provider.MediaStore.Video.Media.WIDTH,
                android.provider.MediaStore.Video.Media.HEIGHT
            )
            
            val sortOrder = "${android.provider.MediaStore.Video.Media.TITLE} ASC"
            
            contentResolver.query(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media._ID)
                val titleColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.TITLE)
                val durationColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DURATION)
                val sizeColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.SIZE)
                val widthColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.HEIGHT)
                
                // Iterate through results
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val title = cursor.getString(titleColumn) ?: "Unknown Video"
                    val duration = cursor.getLong(durationColumn)
                    val size = cursor.getLong(sizeColumn)
                    val width = cursor.getInt(widthColumn)
                    val height = cursor.getInt(heightColumn)
                    
                    // Create content URI for the media
                    val contentUri = android.content.ContentUris.withAppendedId(
                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    
                    // For a 1920x1080 video of 52,428,800 bytes lasting 200,000 ms this gives the
                    // subtitle "1920x1080 - 50.0 MB" and the duration "3:20".
                    videoList.add(
                        MediaItem(
                            id = "video_$id",
                            title = title,
                            subtitle = "${width}x${height} - ${formatFileSize(size)}",
                            type = "video",
                            url = contentUri.toString(),
                            thumbnailUrl = "content://media/external/video/media/$id",
                            duration = formatDuration(duration),
                            fileSize = formatFileSize(size),
                            isSample = false
                        )
                    )
                }
            }
            
        } catch (e: Exception) {
            // Called from the IO thread; showSnackbar reposts to the main thread.
            showSnackbar("Error loading video files")
            // Fallback to sample data if real data can't be loaded
            return loadSampleVideos()
        }
        
        if (videoList.isEmpty()) {
            // If no videos found, return sample data
            return loadSampleVideos()
        }
        
        return videoList
    }
    
    /**
     * Load sample video entries
     */
    private fun loadSampleVideos(): List<MediaItem> {
        // Three entries with a fixed "03:" minute part and a random 10 to 59 second part, and a
        // random 5 to 50 MB size.
        val sampleVideos = mutableListOf<MediaItem>()
        
        val videoTitles = listOf("Sample Video 1", "Sample Video 2", "Sample Video 3")
        
        videoTitles.forEachIndexed { index, title ->
            sampleVideos.add(
                MediaItem(
                    id = "sample_video_$index",
                    title = title,
                    subtitle = "Sample video",
                    type = "video",
                    url = "sample://video/$index.mp4",
                    thumbnailUrl = "",
                    duration = "03:${(10..59).random().toString().padStart(2, '0')}",
                    fileSize = "${(5..50).random()} MB",
                    isSample = true
                )
            )
        }
        
        return sampleVideos
    }

    /**
     * Format duration from milliseconds to m:ss or h:mm:ss format
     */
    private fun formatDuration(durationMs: Long): String {
        // Zero or negative input, as for rows with no duration, shows "0:00".
        if (durationMs <= 0) return "0:00"
        // Example: 3,725,000 ms gives 3725 s, so seconds 5, minutes 62 % 60 = 2 and hours 1,
        // printed as "1:02:05"; 200,000 ms gives "3:20". Hours are taken modulo 24.
        val seconds = (durationMs / 1000) % 60
        val minutes = (durationMs / (1000 * 60)) % 60
        val hours = (durationMs / (1000 * 60 * 60)) % 24
        // The hour field appears only when hours is above zero, so shorter items use m:ss.
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }
    
    /**
     * Format file size from bytes to readable format
     */
    private fun formatFileSize(sizeBytes: Long): String {
        // Zero or negative sizes print as "0 B".
        if (sizeBytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = sizeBytes.toDouble()
        var unitIndex = 0
        
        // Divides by 1024 until the value drops below 1024 or the unit reaches TB. Example: 1536
        // bytes gives 1.5 and "1.5 KB"; 5,242,880 bytes divides twice to "5.0 MB".
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        
        // String.format uses the default locale, so the decimal separator can be a comma on some
        // devices.
        return String.format("%.1f %s", size, units[unitIndex])
    }

    /**
     * On API 33 (TIRAMISU) and up, the three granular media permissions are needed; below that,
     * READ_EXTERNAL_STORAGE alone covers all three tabs.
     */
    private fun requiredPermissions(): Array<String> {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return permissions.toTypedArray()
    }

    /**
     * Extract actual file path from a content URI
     * Returns null if the path cannot be determined
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // Images.Media.DATA is the shared MediaColumns DATA column, so the same query also serves
        // audio and video URIs.
        val projection = arrayOf(android.provider.MediaStore.Images.Media.DATA)
        // Returns the first row's path, or null when the query gives no cursor or no rows.
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA)
                return cursor.getString(columnIndex)
            }
        }
        return null
    }

    private fun setupClickListeners() {
        // Pull-to-refresh and the button both just rerun loadMedia, which resets the spinner
        // itself.
        binding.swipeRefresh.setOnRefreshListener {
            loadMedia()
        }
        
        binding.btnRefresh.setOnClickListener {
            loadMedia()
        }
        
        // Vault button
        binding.root.findViewById<android.widget.ImageButton>(R.id.btn_vault).setOnClickListener {
            // MainActivity owns the vault screen; see openVault below.
            openVault()
        }
    }
    
    private fun setupRecyclerView() {
        // The adapter gets mediaList itself, not a copy, so loads only need to notify it. A long
        // press goes to showHideConfirmation, not directly to hiding.
        mediaAdapter = MediaAdapter(
            media = mediaList,
            onItemClick = { mediaItem -> openMediaItem(mediaItem) },
            onItemLongClick = { mediaItem -> showHideConfirmation(mediaItem) }
        )
        
        binding.recyclerView.apply {
            // The grid layout manager takes the RecyclerView's own context from the apply
            // receiver.
            layoutManager = GridLayoutManager(context, 2) // 2 columns for media
            adapter = mediaAdapter
            // Allowed because item changes never resize the RecyclerView itself.
            setHasFixedSize(true)
            
            // Animations are turned off; every load replaces the whole list via
            // notifyDataSetChanged.
            itemAnimator = null // Disable animations
            setItemViewCacheSize(20) // Increase view cache
        }
    }
    
    /**
     * The order of the three addTab calls must match both the name list used to reselect a tab and
     * the position mapping in onTabSelected.
     */
    private fun setupTabs() {
        // Set up tab labels
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("Music"))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("Videos"))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("Photos"))
        // The view is rebuilt on return from another screen; the selected tab follows currentTab
        binding.tabLayout.getTabAt(listOf("music", "videos", "photos").indexOf(currentTab))?.select()
        
        // Add tab selection feedback
        binding.tabLayout.addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            // The listener is added after the reselect above, so neither the first addTab (which
            // TabLayout selects on its own) nor the restore starts a reload; the first load comes
            // from checkPermissions.
            override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab?) {
                // A null tab is treated as position 0, the music tab.
                val position = tab?.position ?: 0
                val tabName = when (position) {
                    0 -> "music"
                    1 -> "videos"
                    2 -> "photos"
                    else -> "unknown"
                }
                showSnackbar("Showing $tabName")
                // currentTab must be set before loadMedia, which reads it to pick the query.
                currentTab = tabName
                
                loadMedia()
            }
            
            override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {}
            override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab?) {}
        })
    }
    
    /**
     * Runs on the IO dispatcher in the view's lifecycle scope. It stops early when the vault is
     * locked, saves the item through SecureVaultManager.hideFile, then tries to remove the
     * original by ContentResolver.delete, then by file path, and finally by the system delete
     * prompt or a path delete when delete throws.
     */
    private fun hideToVault(item: MediaItem) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The check happens before any file is opened, so a locked vault leaves the
                // original untouched.
                if (!SecureVaultManager.isUnlocked) {
                    withContext(Dispatchers.Main) {
                        showSnackbar("Unlock vault first in Settings")
                    }
                    return@launch
                }

                // item.url holds the content URI string that the loaders built from the MediaStore
                // row.
                val originalUri = Uri.parse(item.url)
                // Opening the stream confirms the URI can be read; a null result goes to the
                // "Could not protect" branch at the end.
                val inputStream = requireContext().contentResolver.openInputStream(originalUri)

                if (inputStream != null) {
                    // Save encrypted clone
                    // The vault reads the type from the name's extension, which a MediaStore title lacks
                    // (a dot in a title such as "Vol. 2" is no extension)
                    val name = item.title + when (item.type) { "photo" -> ".jpg"; "music" -> ".mp3"; else -> ".mp4" }
                    // The name is the title plus an extension chosen by type: "photo" gives .jpg,
                    // "music" gives .mp3 and any other type .mp4, so a photo titled "Vol. 2" is
                    // saved as "Vol. 2.jpg".
                    val success = SecureVaultManager.hideFile(requireContext(), originalUri, name)
                    inputStream.close()
                    if (success) {
                        // We try to delete it immediately if we are the owner,
                        // or ask the user if we are not.
                        try {
                            // Attempt direct deletion (works for app's own files or via MediaStore if permitted)
                            val rowsDeleted = requireContext().contentResolver.delete(originalUri, null, null)
                            // Zero rows means MediaStore removed nothing, so deleting by file path
                            // is tried, and only on API 30 and up with all-files access granted;
                            // failures on that path are ignored.
                            if (rowsDeleted == 0) {
                                try {
                                    val path = getPathFromUri(requireContext(), originalUri)
                                    if (path != null) {
                                        val file = java.io.File(path)
                                        if (file.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                                            file.delete()
                                        }
                                    }
                                } catch (e: Exception) {}
                            }
                            
                            // Back on the main thread to confirm and reload, so the removed row
                            // drops out of the grid.
                            withContext(Dispatchers.Main) {
                                showSnackbar("${item.title} protected")
                                loadMedia() // Refresh to reflect deletion
                            }
                        } catch (e: Exception) {
                            // If we don't have permission to delete directly, ask the user
                            withContext(Dispatchers.Main) {
                                // The vault copy is already saved, so the success message is shown
                                // even though the original still exists at this point.
                                showSnackbar("${item.title} protected")
                                
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    try {
                                        // createDeleteRequest exists from API 30; the system shows
                                        // its own confirmation, and deleteResultLauncher reloads
                                        // once the user approves.
                                        val pendingIntent = MediaStore.createDeleteRequest(
                                            requireContext().contentResolver,
                                            listOf(originalUri)
                                        )
                                        deleteResultLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
                                    } catch (e2: Exception) {
                                        // Request failed; refresh the list
                                        loadMedia()
                                    }
                                } else {
                                    // On Android 10 and below, fall back to deleting the file by its path
                                    try {
                                        // Below API 30 the path lookup and file delete are tried
                                        // directly; any failure is ignored and the list is
                                        // reloaded either way.
                                        val path = getPathFromUri(requireContext(), originalUri)
                                        if (path != null) {
                                            java.io.File(path).delete()
                                        }
                                    } catch (e3: Exception) {}
                                    loadMedia()
                                }
                            }
                        }
                    }
                } else {
                    // No stream means the URI could not be read, so nothing is hidden or deleted.
                    withContext(Dispatchers.Main) { showSnackbar("Could not protect ${item.title}") }
                }
            } catch (e: Exception) {
                // Also catches requireContext failing after the fragment detaches mid-task;
                // showSnackbar returns early in that case.
                android.util.Log.e(TAG, "Error in hideToVault", e)
                withContext(Dispatchers.Main) { showSnackbar("Error: ${e.message}") }
            }
        }
    }

    /**
     * On API 30 and up without all-files access, this only sends the user to the settings screen
     * and returns; the item is not hidden, and a new long press is needed after access is granted.
     */
    fun showHideConfirmation(item: MediaItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Permission Required")
                .setMessage("To hide files instantly and without popups, Chromux needs 'All Files Access'. Please grant this in the next screen.")
                .setPositiveButton("Grant") { _, _ ->
                    try {
                        // Tries the per-app settings page for this package first.
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.parse("package:${requireContext().packageName}")
                        startActivity(intent)
                    } catch (e: Exception) {
                        // If that page cannot be opened, falls back to the general all-files
                        // access list.
                        startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }

        // The positive button gets ClickHandler with code 4, this fragment and the item, the same
        // arguments that onItemDialogClick in the companion takes.
        AlertDialog.Builder(requireContext())
            .setTitle("Hide to Vault?")
            .setMessage("Move '${item.title}' to Secure Vault? It will be hidden from gallery.")
            .setPositiveButton("Hide", ClickHandler(4, this, item))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Open the selected media item
     */
    fun openMediaItem(mediaItem: MediaItem) {
        // Sample items trigger a permission check instead of opening; music and video open
        // AdvancedVideoPlayerActivity, photos open PhotoViewerActivity, each with a playlist of
        // the same type from mediaList; other types do nothing.
        try {
            // Handle sample files differently (they don't actually exist)
            if (mediaItem.isSample) {
                // For sample files, show a message instead of trying to open
                showSnackbar(getString(R.string.media_sample_hint))
                
                // Try to load real media instead
                checkPermissions()
                return
            }
            
            var uri: Uri? = null
            // A blank url leaves uri null and ends in the "Invalid media URI" message.
            if (mediaItem.url.isNotBlank()) {
                // Parse as URI
                uri = Uri.parse(mediaItem.url)
            }
            
            if (uri == null) {
                showSnackbar("Invalid media URI")
                return
            }
            
            // Determine the appropriate action based on file type
            when (mediaItem.type) {
                "music", "video" -> {
                    // For audio/video, get a filtered playlist of just this media type
                    val sameTypeList = mediaList.filter { it.type == mediaItem.type }
                    // Only items of the tapped type go into the playlist, so a song tapped in the
                    // combined view plays among songs only; the URL and title lists stay aligned
                    // by index.
                    val playlistUris = ArrayList(sameTypeList.map { it.url })
                    val playlistTitles = ArrayList(sameTypeList.map { it.title })
                    // indexOfFirst gives -1 when the id is not found, which coerceAtLeast turns
                    // into 0, the first entry.
                    val startIndex = sameTypeList.indexOfFirst { it.id == mediaItem.id }.coerceAtLeast(0)
                    
                    // The player gets both the selected item and the whole same-type playlist as
                    // extras.
                    val intent = Intent(requireContext(), AdvancedVideoPlayerActivity::class.java).apply {
                        // Selected item extras
                        putExtra("video_path", mediaItem.url)
                        putExtra("video_title", mediaItem.title)
                        putExtra("media_type", mediaItem.type)
                        // Playlist extras
                        putStringArrayListExtra("playlist_urls", playlistUris)
                        putStringArrayListExtra("playlist_titles", playlistTitles)
                        putExtra("start_index", startIndex)
                        // Flags
                        data = uri
                        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the started
                        // activity read access to this content URI.
                        clipData = ClipData.newUri(requireContext().contentResolver, mediaItem.title, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    
                    startActivity(intent)
                    showSnackbar("Opening player: ${mediaItem.title}")
                }
                "photo" -> {
                    // Build list of photos with their URLs and titles for swipe navigation
                    val photoUris = mediaList
                        .filter { it.type == "photo" }
                        .map { it.url }
                    
                    // Filtering the same list three times keeps order, so the URL, title and index
                    // lists line up by position.
                    val photoTitles = mediaList
                        .filter { it.type == "photo" }
                        .map { it.title }
                    
                    // Find the index of the selected photo
                    val startIndex = mediaList
                        .filter { it.type == "photo" }
                        .indexOfFirst { it.id == mediaItem.id }.coerceAtLeast(0)
                    
                    // Uses the photo viewer's own extra keys, which differ from those the player
                    // receives.
                    val intent = Intent(requireContext(), PhotoViewerActivity::class.java).apply {
                        putExtra("extra_photo_uri", mediaItem.url)
                        putExtra("extra_photo_title", mediaItem.title)
                        // Pass photo list for swipe navigation
                        putStringArrayListExtra("photo_urls", ArrayList(photoUris))
                        putStringArrayListExtra("photo_titles", ArrayList(photoTitles))
                        putExtra("start_index", startIndex)
                        data = uri
                        clipData = ClipData.newUri(requireContext().contentResolver, mediaItem.title, uri)
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    
                    startActivity(intent)
                    showSnackbar("Opening photo viewer: ${mediaItem.title}")
                }
                else -> {
                    // Other types are ignored
                }
            }
        } catch (e: Exception) {
            // Catches failures to start an activity as well as other errors, and reports them
            // instead of crashing.
            showSnackbar("Failed to open media file: ${e.message}")
        }
    }
    
    /**
     * Open the vault through MainActivity
     */
    private fun openVault() {
        (activity as? MainActivity)?.openVault()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        _binding = FragmentMediaBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onDestroyView() {
        // Ordering is as follows: the job is cancelled and the binding cleared after the
        // superclass call.
        super.onDestroyView()
        
        // Cancel the media loading job
        mediaLoadJob?.cancel()
        // Cleared so later loadMedia calls start fresh instead of cancelling a finished job.
        mediaLoadJob = null
        
        // After this, the binding getter throws; guarded code checks _binding instead.
        _binding = null
    }
    
    /**
     * Call order matters: the adapter must exist before checkPermissions can reach loadMedia and
     * updateUI, and setupTabs must restore the tab before its listener is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupRecyclerView must run before checkPermissions because updateUI reads the lateinit
        // adapter.
        setupRecyclerView()
        setupClickListeners()
        setupTabs()
        
        // Check permissions and load media
        checkPermissions()
        
        // Update the bottom navigation selection to show media is active
        (activity as? MainActivity)?.updateBottomNavigation(R.id.nav_media)
    }
    
    /**
     * Shows the appropriate empty state based on the current tab
     */
    private fun showNoMediaEmptyState() {
        // Picks a title and message per tab; "unknown" uses the generic pair.
        val emptyTitle = when (currentTab) {
            "music" -> R.string.media_empty_music_title
            "videos" -> R.string.media_empty_videos_title
            "photos" -> R.string.media_empty_photos_title
            else -> R.string.media_empty_generic_title
        }
        val emptyMessage = when (currentTab) {
            "music" -> R.string.media_empty_music_message
            "videos" -> R.string.media_empty_videos_message
            "photos" -> R.string.media_empty_photos_message
            else -> R.string.media_empty_generic_message
        }
        showEmptyState(emptyTitle, emptyMessage)
    }

    /**
     * Shows the permission required empty state
     */
    private fun showPermissionEmptyState() {
        // Shown while permissions are missing or after they were denied.
        showEmptyState(R.string.media_permission_needed_title, R.string.media_permission_needed_message)
    }

    private fun showEmptyState(@StringRes titleRes: Int, @StringRes messageRes: Int) {
        // Called from permission callbacks that can arrive after the view is destroyed.
        if (_binding == null) return
        binding.emptyTitle.setText(titleRes)
        binding.emptyMessage.setText(messageRes)
        
        binding.emptyState.visibility = View.VISIBLE
        // The grid is hidden; updateUI shows it again once items arrive.
        binding.recyclerView.visibility = View.GONE
    }

    /**
     * Can be called from any thread: off the main thread it reposts itself through the view
     * lifecycle scope and returns.
     */
    fun showSnackbar(message: String) {
        // No fragment view means nowhere to anchor a snackbar, so the message is dropped.
        if (!isAdded || view == null) return
        
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            // Schedule the snackbar to be shown on the main thread with proper lifecycle check
            try {
                // viewLifecycleOwner throws IllegalStateException when there is no view, which the
                // catch below absorbs.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    // Additional safety check
                    if (isAdded) {
                        // The repeat call runs on the main thread, so it skips this branch and
                        // shows the snackbar.
                        showSnackbar(message)
                    }
                }
            } catch (e: IllegalStateException) {
                // Handle case where lifecycle owner is in invalid state
            }
            return
        }
        
        // This is now guaranteed to run on the main thread
        try {
            val fragmentView = view
            if (fragmentView != null) {
                com.google.android.material.snackbar.Snackbar.make(fragmentView, message, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Fallback to Toast if Snackbar fails
            try {
                // The fallback Toast needs only a context, not a view.
                android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
            } catch (te: Exception) {
                // Even Toast failed; ignore
            }
        }
    }
    
    /**
     * Reads mediaList after loadMedia refilled it; nothing happens if the view is gone.
     */
    fun updateUI() {
        val currentBinding = _binding ?: return
        if (mediaList.isNotEmpty()) {
            currentBinding.emptyState.visibility = View.GONE
            currentBinding.recyclerView.visibility = View.VISIBLE
            // A full refresh because the list was cleared and refilled, not changed item by item.
            mediaAdapter.notifyDataSetChanged()
        } else {
            // Chooses the empty-state text from currentTab.
            showNoMediaEmptyState()
        }
    }
    
    // Adapter class for RecyclerView
    inner class MediaAdapter(
        private val media: List<MediaItem>,
        private val onItemClick: (MediaItem) -> Unit,
        private val onItemLongClick: (MediaItem) -> Unit
    ) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

        /**
         * Looks up its views once per created holder; bind can then run many times on recycled
         * holders.
         */
        inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleText: android.widget.TextView = itemView.findViewById(R.id.media_title)
            private val subtitleText: android.widget.TextView = itemView.findViewById(R.id.media_subtitle)
            private val durationText: android.widget.TextView = itemView.findViewById(R.id.media_duration)
            private val typeIcon: android.widget.ImageView = itemView.findViewById(R.id.media_type_icon)
            private val thumbnail: android.widget.ImageView = itemView.findViewById(R.id.media_thumbnail)
        
            fun bind(mediaItem: MediaItem) {
                // Each bind sets every view, so a recycled holder shows nothing left over from an
                // earlier item.
                titleText.text = mediaItem.title
                
                // Set subtitle to include file size and other info
                val subtitleWithSize = if (mediaItem.fileSize != null && !mediaItem.subtitle.contains(" - ")) {
                    "${mediaItem.subtitle} - ${mediaItem.fileSize}"
                } else if (mediaItem.fileSize != null) {
                    "${mediaItem.subtitle}"
                } else {
                    mediaItem.subtitle
                }
                // Size is appended only when the subtitle has no " - " yet: sample music "Artist
                // B" becomes "Artist B - 7 MB", while "Artist - Album" and photo or video
                // subtitles, which already hold a size, stay as they are.
                subtitleText.text = subtitleWithSize
                
                // Show duration for video/audio files
                if (mediaItem.duration != null) {
                    // Music and video entries carry a duration; photo entries have null and hide
                    // the view.
                    durationText.text = mediaItem.duration
                    durationText.visibility = View.VISIBLE
                } else {
                    durationText.visibility = View.GONE
                }
                
                // Set appropriate icon based on type
                when (mediaItem.type) {
                    "music" -> typeIcon.setImageResource(R.drawable.ic_music_note)
                    "video" -> typeIcon.setImageResource(R.drawable.ic_video)
                    "photo" -> typeIcon.setImageResource(R.drawable.ic_image)
                }
                
                // Set default icon based on type for thumbnails
                val defaultIconRes = when(mediaItem.type) {
                    "music" -> R.drawable.ic_music_note
                    "video" -> R.drawable.ic_video
                    "photo" -> R.drawable.ic_image
                    else -> R.drawable.ic_media
                }
                
                // Load thumbnails with Glide where available
                if (mediaItem.thumbnailUrl.isNotEmpty() && isAdded && _binding != null) {
                    // Loads only items with a thumbnail URL and only while the fragment's view
                    // exists; the type icon is shown while loading and on error, followed by a 300
                    // ms cross-fade.
                    com.bumptech.glide.Glide.with(thumbnail)
                        .load(mediaItem.thumbnailUrl)
                        .placeholder(defaultIconRes)
                        .error(defaultIconRes)
                        .centerCrop()
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(300))
                        .into(thumbnail)
                } else {
                    // If no thumbnail URL, just use default icon
                    thumbnail.setImageResource(defaultIconRes)
                }

                // Set click listeners
                itemView.setOnClickListener {
                    // Handlers are set again on every bind, so each one refers to the item now
                    // shown by this holder.
                    onItemClick(mediaItem)
                }
                
                // Add long click listener for hiding to the vault
                itemView.setOnLongClickListener {
                    onItemLongClick(mediaItem)
                    // Returning true stops the long press from also counting as a click.
                    true // Consume the long click event
                }
            }
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): MediaViewHolder {
            // attachToRoot is false because RecyclerView adds the item view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
            return MediaViewHolder(view)
        }

        override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
            // media is the fragment's mediaList, so positions follow its current contents.
            holder.bind(media[position])
        }

        /**
         * Read straight from the shared list, so the count changes as soon as loadMedia refills
         * it.
         */
        override fun getItemCount() = media.size
    }
}
