/*
 * Wraps a flow collector so each emitted list of download entities reaches the delegate mapped
 * through DownloadRepository.fromEntity, whatever mode is.
 */
package unnamed

import com.app.chromux.download.DownloadEntity
import kotlinx.coroutines.flow.FlowCollector

class DownloadEntityCollector(private val delegate: FlowCollector<Any?>, private val mode: Int) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Every mode converts an entity list with DownloadRepository.fromEntity.
        when (mode) {
            else -> {
                delegate.emit(
                    value = (value as List<DownloadEntity>).map {
                        DownloadRepository.fromEntity(it)
                    }
                )
            }
        }

    }
}
