/*
 * Each WorkManager run does one prefetch through RssRepository.
 */
package com.app.chromux.news.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.app.chromux.news.data.RssRepository

/** The periodic "news_update_work": fills the news cache in the background. */
class NewsUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        RssRepository(applicationContext).prefetchNews()
        Result.success()
    } catch (e: Exception) {
        // Any exception asks WorkManager to run the work again later under its backoff policy
        // instead of marking it failed.
        Result.retry()
    }
}
