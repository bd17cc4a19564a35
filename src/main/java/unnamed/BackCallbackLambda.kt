package unnamed

class BackCallbackLambda(val owner: BackNavigationDispatcher, val mode: Int) : Function0<Unit> {
    override fun invoke() {
        when (mode) {
            0 -> owner.dispatchOnBackPressed()
            1 -> {
                // When nothing is pending, the lookup result is discarded.
                if (owner.pendingCallback == null) {
                    val callback = owner.callbacks.lastOrNull { it.enabled }
                }
                // Mode 1 always clears the pending callback, whether or not one was set.
                owner.pendingCallback = null
            }
            else -> owner.dispatchOnBackPressed()
        }
    }
}
