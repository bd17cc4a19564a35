package unnamed

import com.app.chromux.DownloadsFragment

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that removes the record of every given download.
 */
class DownloadsDeleteAction(
    private val urls: List<String>,
    private val fragment: DownloadsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (url in urls) {
            // requireContext is called on every pass, so the loop throws partway through once the
            // fragment is detached; records already removed stay removed.
            DownloadRepository.removeRecord(fragment.requireContext(), url)
        }
    }
}
