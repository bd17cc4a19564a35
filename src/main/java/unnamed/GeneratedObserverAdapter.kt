package unnamed

import kotlin.jvm.internal.Intrinsics

class GeneratedObserverAdapter private constructor(private val mode: Int, private val payload: Any?) : LifecycleEventObserver {
    /**
     * This constructor always throws, since the checked parameter is null.
     */
    constructor() : this(2, null) {
        // No adapter is ever supplied here, so this check always fails.
        Intrinsics.checkNotNullParameter(null, "generatedAdapter")
    }

    constructor(generatedAdapters: Array<GeneratedAdapter>) : this(0, generatedAdapters)

    constructor(provider: ObserverProvider) : this(1, provider)

    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        when (mode) {
            0 -> {

                HashMap<Any?, Any?>()
                // Mode 0 always holds an array of adapters; a non-empty array always throws here.
                val adapters = payload as Array<GeneratedAdapter>
                if (adapters.isNotEmpty()) {
                    val adapter = adapters[0]
                    throw NullPointerException()
                }
                if (adapters.isNotEmpty()) {
                    val adapter = adapters[0]
                    throw NullPointerException()
                }
            }
            1 -> {

                // Mode 1 only accepts ON_CREATE; any other event throws IllegalStateException
                // before the observer is removed.
                check(event == LifecycleEvent.ON_CREATE) { "Next event must be ON_CREATE, it was $event" }
                // Removing first means onCreated runs once for this observer.
                source.lifecycle.removeObserver(this)
                (payload as ObserverProvider).onCreated()
            }
            else -> {

                // Any non-null payload throws ClassCastException; a null one reaches the
                // NullPointerException.
                requireNull(payload)
                throw NullPointerException()
            }
        }
    }
}
