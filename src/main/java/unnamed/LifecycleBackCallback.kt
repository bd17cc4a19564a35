package unnamed

class LifecycleBackCallback(
    val dispatcher: qw,
    val state: ms,
    val callback: Kw) : ts {
    override fun b(
        owner: xs,
        event: ls
    ) {
        // Ordinals 2, 3 and 4 map to the create, start and resume events; other states never add
        // the callback.
        val eventForState = when (state.ordinal) {
            3 -> ls.ON_START
            4 -> ls.ON_RESUME
            2 -> ls.ON_CREATE
            else -> null
        }
        val onCancel = dispatcher.a
        val listeners = dispatcher.b
        // Reaching the target state registers the callback; the cancel hook runs after the list
        // changes.
        if (event === eventForState) {
            listeners.add(callback)
            onCancel.run()
        } else if (event === ls.ON_DESTROY) {
            dispatcher.d(callback)
        } else if (event === js.a(state)) {
            listeners.remove(callback)
            onCancel.run()
        }
    }
}
