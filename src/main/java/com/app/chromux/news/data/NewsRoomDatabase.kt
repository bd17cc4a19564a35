/*
 * Room database holding the news table, opened lazily through getDatabase.
 */
package com.app.chromux.news.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [NewsEntity::class], version = 1, exportSchema = false)
abstract class NewsRoomDatabase : RoomDatabase() {

    abstract fun newsDao(): NewsDao

    companion object {
        @Volatile
        private var INSTANCE: NewsRoomDatabase? = null

        // One database per process, opened on the application context
        fun getDatabase(context: Context): NewsRoomDatabase =
            INSTANCE ?: synchronized(this) {
                // The null check is repeated inside the lock because two threads that both saw
                // null outside would otherwise build two databases. @Volatile lets the outer check
                // see the stored instance.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, NewsRoomDatabase::class.java, "news_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
