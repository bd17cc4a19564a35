/*
 * Room queries over the downloads table: a one-shot read of every row, insert-or-update by primary
 * key, bulk delete by id, and a Flow that emits the full table again after each change.
 */
package com.app.chromux.download

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

// The database stays reachable from the DAO, as unnamed.DownloadQueryTask reads it
@Dao
abstract class DownloadDao(@JvmField val database: RoomDatabase) {

    @Query("SELECT * FROM downloads")
    abstract suspend fun getAll(): List<DownloadEntity>

    @Upsert
    abstract suspend fun upsert(entity: DownloadEntity)

    @Query("DELETE FROM downloads WHERE id IN (:ids)")
    abstract suspend fun delete(ids: List<String>)

    @Query("SELECT * FROM downloads")
    abstract fun observeAll(): Flow<List<DownloadEntity>>
}
