/*
 * Keeps download records in a Room table, mirrored by an in-memory map and a StateFlow, and picks
 * where downloaded files are written. Record reads and writes take the mutex and go through
 * loadRecords, which fills the map from Room or, if the Room read throws, from a JSON list in
 * SharedPreferences; methods that change the map hand it to persistRecords, which writes it back
 * and republishes the list newest first. The first getDatabase call builds the database and
 * launches two coroutines, one moving the SharedPreferences JSON into Room and one loading the
 * records under the lock. File placement tries a folder chosen in settings, then a pending
 * MediaStore entry on Android 10 and later, then a public directory, and markComplete finishes
 * whichever kind was used.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.room.Room
import com.app.chromux.download.DownloadDao
import com.app.chromux.download.DownloadDatabase
import com.app.chromux.download.DownloadEntity
import com.app.chromux.service.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.io.File
import java.io.IOException

object DownloadRepository {
    private const val PREFS_NAME = "chromux_downloads"
    private const val KEY_RECORDS = "records"
    /**
     * Guards cache and every load-change-persist sequence; loadRecords and persistRecords are only
     * called here while it is held, so two updates cannot read the same map and lose each other's
     * write.
     */
    internal val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines started in
     * getDatabase.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var database: DownloadDatabase? = null
    /**
     * Published list, sorted by lastUpdated descending; loadRecords, persistRecords and
     * migrateFromPrefs set it.
     */
    internal val _downloads = MutableStateFlow<List<DownloadRecord>>(emptyList())
    /**
     * Null until the first load; once set, loadRecords returns it without touching storage, so it
     * is the working copy for every later call.
     */
    @Volatile internal var cache: MutableMap<String, DownloadRecord>? = null

    /**
     * Inserts or replaces by id, so saving an existing id overwrites the whole record.
     */
    suspend fun saveRecord(context: DownloadService, record: DownloadRecord) {
        mutex.withLock {
            val records = loadRecords(context)
            records[record.id] = record
            persistRecords(context, records)
        }
    }

    suspend fun updateRecord(
        context: Context,
        id: String,
        status: DownloadStatus,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        destinationPath: String? = null,
        filePath: String? = null,
        isResumable: Boolean? = null,
        cookies: String? = null,
        userAgent: String? = null
    ) {
        mutex.withLock {
            val records = loadRecords(context)
            // An unknown id writes nothing and returns silently.
            val existing = records[id] ?: return@withLock
            // A null argument keeps the stored value; filePath and isResumable map onto tempPath
            // and supportsResume.
            val updated = existing.copy(
                status = status,
                downloadedBytes = downloadedBytes ?: existing.downloadedBytes,
                totalBytes = totalBytes ?: existing.totalBytes,
                destinationPath = destinationPath ?: existing.destinationPath,
                tempPath = filePath ?: existing.tempPath,
                supportsResume = isResumable ?: existing.supportsResume,
                cookies = cookies ?: existing.cookies,
                userAgent = userAgent ?: existing.userAgent,
                lastUpdated = System.currentTimeMillis()
            )
            // Because lastUpdated is taken fresh, this skips the write only when the clock reading
            // equals the stored one and every other field is unchanged.
            if (updated != existing) {
                records[id] = updated
                persistRecords(context, records)
            }
        }
    }

    // The service's short form for status changes; the paused state is already in the status
    suspend fun updateRecordShort(context: Context, id: String, status: DownloadStatus, downloadedBytes: Long? = null,
                                  totalBytes: Long? = null, isPaused: Boolean) =
        updateRecord(context, id, status, downloadedBytes, totalBytes)

    /**
     * Returns null for an id that is not stored.
     */
    suspend fun getRecord(context: DownloadService, id: String): DownloadRecord? = mutex.withLock {
        loadRecords(context)[id]
    }

    suspend fun getAllRecords(context: Context): List<DownloadRecord> = mutex.withLock {
        loadRecords(context).values.toList()
    }

    suspend fun removeRecord(context: Context, id: String) {
        mutex.withLock {
            val records = loadRecords(context)
            if (records.remove(id) != null) {
                persistRecords(context, records)
            }
        }
    }

    /**
     * Only COMPLETED records with a destination are checked; pending, failed or paused records
     * stay even if their file is gone.
     */
    suspend fun cleanupMissingFiles(context: Context) {
        mutex.withLock {
            val records = loadRecords(context)
            val iterator = records.values.iterator()
            var changed = false
            while (iterator.hasNext()) {
                val record = iterator.next()
                if (record.status == DownloadStatus.COMPLETED && record.destinationPath != null) {
                    // A media store or picked-folder download keeps a content URI, which only its
                    // provider can open; a plain path is checked as a file
                    val path = record.destinationPath
                    val exists = if (path.startsWith("content://")) {
                        // A null descriptor fails the !! and, like any provider exception, counts
                        // as a missing file.
                        runCatching { context.contentResolver.openFileDescriptor(Uri.parse(path), "r")!!.close() }.isSuccess
                    } else File(path).exists()
                    if (!exists) {
                        // Removing through the values iterator removes the entry from the map
                        // itself.
                        iterator.remove()
                        changed = true
                    }
                }
            }
            if (changed) persistRecords(context, records)
        }
    }

    /**
     * Loads first so the returned flow already holds the stored records when a collector starts.
     */
    suspend fun observeDownloads(context: Context): StateFlow<List<DownloadRecord>> = mutex.withLock {
        loadRecords(context)
        _downloads
    }

    private suspend fun loadRecords(context: Context): MutableMap<String, DownloadRecord> {
        cache?.let { return it }

        // Try loading from Room database
        val dao = getDatabase(context).dao()
        // An empty table gives an empty list, not null, so SharedPreferences are read only when
        // the Room query throws.
        val roomList = try {
            dao.getAll()
        } catch (_: Exception) {
            null
        }

        if (roomList != null) {
            val records = roomList.map { fromEntity(it) }
            val map = records.associateBy { it.id }.toMutableMap()
            cache = map
            _downloads.value = records.sortedByDescending { it.lastUpdated }
            return map
        }

        // Fallback: read from SharedPreferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonString = prefs.getString(KEY_RECORDS, null)
        // Missing or empty JSON yields an empty cache, which later calls reuse instead of reading
        // again.
        if (jsonString.isNullOrEmpty()) {
            cache = mutableMapOf()
            _downloads.value = emptyList()
            return cache!!
        }
        val records = runCatching {
            parseRecords(JSONArray(jsonString))
        }.getOrElse {
            // Unparseable JSON is deleted, so the records in it are dropped and not retried.
            prefs.edit().remove(KEY_RECORDS).apply()
            emptyList()
        }
        val map = records.associateBy { it.id }.toMutableMap()
        cache = map
        _downloads.value = records.sortedByDescending { it.lastUpdated }
        return map
    }

    private suspend fun persistRecords(context: Context, records: MutableMap<String, DownloadRecord>) {
        // Set before the Room writes so the in-memory state holds the change even if they throw.
        cache = records
        val dao = getDatabase(context).dao()
        val entities = records.values.map { toEntity(it) }
        try {
            // Every record is upserted on each call, not just the one that changed.
            entities.forEach { dao.upsert(it) }
            // Remove records no longer in map
            val existingIds = dao.getAll().map { it.id }
            // Rows in the table but not in the map are deleted; for example, table ids {a, b, c}
            // and map keys {a, c} delete [b].
            val toRemove = existingIds.toSet() - records.keys
            if (toRemove.isNotEmpty()) {
                dao.delete(toRemove.toList())
            }
        } catch (_: Exception) {
            // The in-memory cache was already updated above
        }
        _downloads.value = records.values.sortedByDescending { it.lastUpdated }
    }

    /**
     * Runs under the lock; a missing or unparseable JSON list returns early and leaves the
     * preference in place.
     */
    suspend fun migrateFromPrefs(context: Context, dao: DownloadDao) {
        mutex.withLock {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonString = prefs.getString(KEY_RECORDS, null)
            if (jsonString.isNullOrEmpty()) return

            val records = runCatching {
                parseRecords(JSONArray(jsonString))
            }.getOrElse { return }

            records.forEach { record -> dao.upsert(toEntity(record)) }
            // Reached only after every upsert succeeded; if one throws, the exception leaves the
            // JSON for a later attempt.
            prefs.edit().remove(KEY_RECORDS).apply()

            // Records loaded or saved before the migration got the lock stay beside the migrated ones
            val merged = (cache ?: mutableMapOf()).apply { putAll(records.associateBy { it.id }) }
            cache = merged
            _downloads.value = merged.values.sortedByDescending { it.lastUpdated }
        }
    }

    /**
     * Control characters become spaces and then, like every character outside letters, digits,
     * dot, underscore and hyphen, underscores; "my file?.pdf" becomes "my_file_.pdf". Only an
     * empty input gives a blank result, which is replaced by a timestamped name.
     */
    fun sanitizeFileName(fileName: String): String {
        val sanitized = fileName
            .replace(Regex("[\\n\\r\\t]"), " ")
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")

        return sanitized.ifBlank { "download_${System.currentTimeMillis()}" }
    }

    /**
     * Returns the location the download is written to (a content URI or a file path) paired with a
     * label for it.
     */
    fun createDestination(context: DownloadService, fileName: String, mimeType: String): Pair<String, String> {
        // 1. Check if user selected a custom SAF folder in settings
        try {
            val prefs = context.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)
            val uriString = prefs.getString("download_tree_uri", null)
            if (!uriString.isNullOrEmpty()) {
                val treeUri = Uri.parse(uriString)
                val docTree = DocumentFile.fromTreeUri(context, treeUri)
                if (docTree != null && docTree.exists()) {
                    var targetName = sanitizeFileName(fileName)
                    var count = 0
                    // The extension is split off at the last dot so numbering goes before it.
                    val hasExt = targetName.contains('.')
                    val ext = if (hasExt) targetName.substringAfterLast('.') else ""
                    val base = if (hasExt) targetName.substringBeforeLast('.') else targetName
                    // If "a.pdf" exists the loop tries "a (1).pdf", then "a (2).pdf", until the
                    // folder has no such name; a name without a dot becomes "a (1)".
                    while (docTree.findFile(targetName) != null) {
                        count++
                        targetName = if (ext.isNotEmpty()) "$base ($count).$ext" else "$base ($count)"
                    }
                    // Retries with a generic type when the provider rejects the given MIME type.
                    val newDoc = docTree.createFile(mimeType, targetName)
                        ?: docTree.createFile("application/octet-stream", targetName)
                    if (newDoc != null) {
                        return Pair(newDoc.uri.toString(), "Custom: $targetName")
                    }
                }
            }
        } catch (_: Exception) { }

        // 2. MediaStore (Android 10+)
        val relativePath = when {
            mimeType.startsWith("audio/") -> "${Environment.DIRECTORY_MUSIC}/Chromux"
            mimeType.startsWith("video/") -> "${Environment.DIRECTORY_MOVIES}/Chromux"
            mimeType.startsWith("image/") -> "${Environment.DIRECTORY_PICTURES}/Chromux"
            else -> "${Environment.DIRECTORY_DOWNLOADS}/Chromux"
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val values = ContentValues().apply {
                    // The unsanitized name is passed here, unlike the folder and legacy paths.
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    // IS_PENDING 1 keeps the entry hidden until markComplete clears it.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // The collection must match the relative path's top-level directory chosen above,
                // so both use the same prefixes.
                val collection = when {
                    mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                }
                val resultUri = context.contentResolver.insert(collection, values)
                    ?: throw IOException("Failed to create MediaStore entry")

                // The second value is the URI's path, or the relative path plus name if the URI
                // has none.
                Pair(resultUri.toString(), resultUri.path ?: "$relativePath/$fileName")
            } catch (_: Exception) {
                // Falls back to a file in the public directory when the insert fails.
                val legacy = getLegacyFile(context, fileName, relativePath)
                Pair(legacy.absolutePath, legacy.absolutePath)
            }
        } else {
            val legacy = getLegacyFile(context, fileName, relativePath)
            Pair(legacy.absolutePath, legacy.absolutePath)
        }
    }

    /**
     * A content URI on Android 10 or later, including a picked-folder document, gets IS_PENDING
     * cleared and its size set, with errors ignored; anything else is treated as a file path and
     * scanned.
     */
    fun markComplete(context: Context, destinationPath: String, bytesWritten: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            destinationPath.startsWith("content://")) {
            try {
                val uri = Uri.parse(destinationPath)
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                    put(MediaStore.MediaColumns.SIZE, bytesWritten)
                }
                context.contentResolver.update(uri, values, null, null)
            } catch (e: Exception) {
            }
        } else {
            scanFile(context, File(destinationPath))
        }
    }

    /**
     * Splits "Music/Chromux" into the public Music directory and a Chromux subfolder, creating it
     * if needed.
     */
    fun getLegacyFile(context: DownloadService, fileName: String, relativePath: String): File {
        val sanitized = sanitizeFileName(fileName)
        val parts = relativePath.split("/")
        val baseDir = Environment.getExternalStoragePublicDirectory(parts.firstOrNull() ?: Environment.DIRECTORY_DOWNLOADS)
        val subDir = if (parts.size > 1) File(baseDir, parts.drop(1).joinToString("/")) else baseDir

        if (!subDir.exists()) subDir.mkdirs()

        val file = File(subDir, sanitized)
        // The scan is requested for the path as soon as it is chosen.
        scanFile(context, file)
        return file
    }

    /**
     * Reuses the built instance; destructive migration drops stored rows when the schema version
     * changes with no migration.
     */
    fun getDatabase(context: Context): DownloadDatabase {
        database?.let { return it }
        val appContext = context.applicationContext
        val built = Room.databaseBuilder(
            appContext,
            DownloadDatabase::class.java,
            "chromux_downloads.db"
        )
            .fallbackToDestructiveMigration()
            .build()
        database = built
        // The two launches contend for the mutex in no fixed order; if the load wins, the
        // migration merges its records into the loaded cache.
        scope.launch { migrateFromPrefs(context, built.dao()) }
        scope.launch {
            try {
                // Under the lock, where loadRecords publishes the records unless they are in memory
                // already, so that a record saved meanwhile is not replaced by an older read
                mutex.withLock { loadRecords(context) }
            } catch (_: Exception) {
            }
        }
        return built
    }

    fun scanFile(context: Context, file: File) {
        try {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                null
            ) { _, _ ->
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Positional, so the order must match the DownloadEntity constructor; status is stored by its
     * enum name.
     */
    private fun toEntity(record: DownloadRecord): DownloadEntity = DownloadEntity(
        record.id,
        record.url,
        record.fileName,
        record.mimeType,
        record.destinationPath,
        record.tempPath,
        record.status.name,
        record.downloadedBytes,
        record.totalBytes,
        record.supportsResume,
        record.lastUpdated,
        record.cookies,
        record.userAgent
    )

    /**
     * An unrecognised status name becomes PENDING instead of failing the load.
     */
    internal fun fromEntity(entity: DownloadEntity): DownloadRecord {
        val status = runCatching {
            DownloadStatus.valueOf(entity.status)
        }.getOrDefault(DownloadStatus.PENDING)

        return DownloadRecord(
            id = entity.id,
            url = entity.url,
            fileName = entity.fileName,
            mimeType = entity.mimeType,
            destinationPath = entity.destinationPath,
            tempPath = entity.tempPath,
            status = status,
            downloadedBytes = entity.downloadedBytes,
            totalBytes = entity.totalBytes,
            supportsResume = entity.supportsResume,
            lastUpdated = entity.lastUpdated,
            cookies = entity.cookies,
            userAgent = entity.userAgent
        )
    }

    /**
     * id, url and fileName are required; one missing throws, and loadRecords then discards the
     * whole list while migrateFromPrefs keeps it.
     */
    private fun parseRecords(jsonArray: JSONArray): MutableList<DownloadRecord> {
        val records = mutableListOf<DownloadRecord>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val id = obj.getString("id")
            val url = obj.getString("url")
            val fileName = obj.getString("fileName")
            val mimeType = obj.optString("mimeType", "application/octet-stream")

            // isNull is true for both a missing key and JSON null, so either gives null here.
            val destinationPath = if (obj.isNull("destinationPath")) null
                                 else obj.optString("destinationPath")

            val status = runCatching {
                DownloadStatus.valueOf(obj.getString("status"))
            }.getOrDefault(DownloadStatus.PENDING)

            val downloadedBytes = obj.optLong("downloadedBytes", 0L)
            // -1 marks an unknown total size, and a missing lastUpdated becomes the parse time.
            val totalBytes = obj.optLong("totalBytes", -1L)
            val supportsResume = obj.optBoolean("supportsResume", true)
            val lastUpdated = obj.optLong("lastUpdated", System.currentTimeMillis())
            // An empty cookie or user-agent string is stored as null.
            val cookies = if (obj.isNull("cookies")) null else obj.optString("cookies").takeIf { it.isNotEmpty() }
            val userAgent = if (obj.isNull("userAgent")) null else obj.optString("userAgent").takeIf { it.isNotEmpty() }

            val tempPath = if (obj.isNull("tempPath")) null else obj.optString("tempPath")

            records.add(
                DownloadRecord(
                    id = id,
                    url = url,
                    fileName = fileName,
                    mimeType = mimeType,
                    destinationPath = destinationPath,
                    tempPath = tempPath,
                    status = status,
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes,
                    supportsResume = supportsResume,
                    lastUpdated = lastUpdated,
                    cookies = cookies,
                    userAgent = userAgent
                )
            )
        }
        return records
    }
}
