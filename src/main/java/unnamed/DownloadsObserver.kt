/*
 * Suspends while collecting the download DAO's observeAll flow, handing each emission to
 * SortedDownloadCollector through a DownloadEntityCollector.
 */
package unnamed

import com.app.chromux.download.DownloadDatabase
import kotlinx.coroutines.flow.FlowCollector

class DownloadsObserver(private val database: DownloadDatabase) {

    suspend fun observe() {
        database.dao().observeAll().collect(DownloadEntityCollector(SortedDownloadCollector as FlowCollector<Any?>, 1))
    }
}
