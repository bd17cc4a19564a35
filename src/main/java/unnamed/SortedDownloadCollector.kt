package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import unnamed.DownloadRepository as DownloadStore

object SortedDownloadCollector : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) {
        collectSorted(value)
    }

    suspend fun collectSorted(list: List<DownloadRecord>) {

        // Holding the mutex keeps the id cache and the sorted list from being seen out of step.
        DownloadStore.mutex.withLock {
            // Duplicate ids keep the last record in the list.
            DownloadStore.cache = list.associateBy { it.id }.toMutableMap()
            DownloadStore._downloads.value = list.sortedByDescending { it.lastUpdated }
        }
    }
}
