/*
 * Receives each emitted download list and, under the repository mutex, replaces the id-keyed cache
 * and publishes the list sorted newest first.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

object SortedDownloadCollector : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) {
        collectSorted(value)
    }

    suspend fun collectSorted(list: List<DownloadRecord>) {

        DownloadRepository.mutex.withLock {
            // Where ids repeat, the last record in the list wins.
            DownloadRepository.cache = list.associateBy { it.id }.toMutableMap()
            DownloadRepository._downloads.value = list.sortedByDescending { it.lastUpdated }
        }
    }
}
