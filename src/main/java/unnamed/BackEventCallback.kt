package unnamed

class BackEventCallback(val owner: BackNavigationDispatcher, val mode: Int) : Function1<BackEventCompat, Unit> {
    override fun invoke(backEvent: BackEventCompat) {
        onBackEvent(backEvent)
    }

    fun onBackEvent(backEvent: BackEventCompat) {
        when (mode) {
            0 -> {

                // Mode 0 records the last enabled callback, or null if none is enabled.
                owner.pendingCallback = (owner.callbacks.lastOrNull { it.enabled })
            }
            else -> if (owner.pendingCallback == null) {
                val callback = owner.callbacks.lastOrNull { it.enabled }
            }
        }
    }
}
