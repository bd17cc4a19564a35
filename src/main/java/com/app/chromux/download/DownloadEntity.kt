package com.app.chromux.download

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A download's row; status holds a DownloadStatus name. */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val url: String,
    @ColumnInfo(name = "file_name") val fileName: String,
    @ColumnInfo(name = "mime_type") val mimeType: String,
    @ColumnInfo(name = "destination_path") val destinationPath: String?,
    @ColumnInfo(name = "temp_path") val tempPath: String?,
    val status: String,
    @ColumnInfo(name = "downloaded_bytes") val downloadedBytes: Long,
    @ColumnInfo(name = "total_bytes") val totalBytes: Long,
    @ColumnInfo(name = "supports_resume") val supportsResume: Boolean,
    @ColumnInfo(name = "last_updated") val lastUpdated: Long,
    val cookies: String?,
    @ColumnInfo(name = "user_agent") val userAgent: String?
)
