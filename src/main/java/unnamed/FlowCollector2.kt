package unnamed

import com.app.chromux.download.DownloadEntity
import kotlinx.coroutines.flow.FlowCollector

class FlowCollector2(private val delegate: FlowCollector<Any?>, private val mode: Int) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Mode 0 unwraps read results, rethrowing failures and emitting only the value; every
        // other mode converts an entity list with DownloadRepository.fromEntity.
        when (mode) {
            0 -> {
                when (val si = value as ReadResult<*>?) {
                    is ReadFailure -> throw si.exception
                    is FinalExceptionWrapper -> throw si.finalException
                    is ValueResult -> delegate.emit(value = si.value)
                    is BugResult -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            else -> {
                delegate.emit(
                    value = (value as List<DownloadEntity?>).map {
                        DownloadRepository.fromEntity(it)
                    }
                )
            }
        }

    }
}
