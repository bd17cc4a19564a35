package unnamed

class LifecycleFlagObserver(private val owner: OnStartCallback) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        // Only start and stop change started; other events leave it untouched.
        if (event == LifecycleEvent.ON_START) {
            owner.started = true
        } else if (event == LifecycleEvent.ON_STOP) {
            owner.started = false
        }
    }
}
