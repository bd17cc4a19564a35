package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * One adapter wraps three observer kinds, chosen by constructor and told apart by observerType at
 * dispatch.
 */
class LifecycleAdapter : LifecycleEventObserver {
    val observerType: Int
    val target: Any?
    val callbackContainer: Any?

    constructor(
        defaultLifecycleObserver: DefaultLifecycleObserver,
        original: LifecycleEventObserver?
    ) {
        // callbackContainer holds an optional second observer that receives every event after the
        // default handling.
        observerType = OBSERVER_TYPE_DEFAULT_LIFECYCLE
        target = defaultLifecycleObserver
        callbackContainer = original
    }

    constructor(
        wrapper: Lifecycle,
        callback: OnStartCallback
    ) {
        // Here target is the lifecycle to detach from and callbackContainer the callback to run
        // once.
        observerType = OBSERVER_TYPE_LIFECYCLE_CALLBACKS
        target = wrapper
        callbackContainer = callback
    }

    constructor(
        wrapped: Any
    ) {
        // The reflective kind keeps the cached handler table for the wrapped class in
        // callbackContainer.
        observerType = OBSERVER_TYPE_REFLECTIVE
        target = wrapped
        callbackContainer =
            ClassInfoCache.instance.getInfo(wrapped.javaClass)
    }

    override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
        when (observerType) {
            OBSERVER_TYPE_DEFAULT_LIFECYCLE -> {
                val defaultLifecycle = target as DefaultLifecycleObserver
                // Only ON_RESUME does any work for this observer
                when (event) {
                    LifecycleEvent.ON_CREATE -> {
                    }

                    LifecycleEvent.ON_START -> {
                    }

                    LifecycleEvent.ON_RESUME -> {
                        // From API 28 an async main-thread handler is used; below that, a plain
                        // main-looper Handler.
                        val mainHandler = if (Build.VERSION.SDK_INT >= 28) {
                            AsyncHandlerFactory.create(Looper.getMainLooper())
                        } else {
                            Handler(Looper.getMainLooper())
                        }
                        // The task runs 500 ms later, and the observer removes itself so this
                        // fires only on the first resume.
                        mainHandler.postDelayed(DelayedTask(0), 500L)
                        defaultLifecycle.lifecycle.removeObserver(defaultLifecycle)
                    }

                    LifecycleEvent.ON_PAUSE -> {
                    }

                    LifecycleEvent.ON_STOP -> {
                    }

                    LifecycleEvent.ON_DESTROY -> {
                    }

                    // ON_ANY is only a wildcard for matching and must never arrive as a real
                    // event.
                    LifecycleEvent.ON_ANY -> {
                        throw IllegalArgumentException("ON_ANY must not been send by anybody")
                    }
                }
                callbackContainer?.also { (it as LifecycleEventObserver).onStateChanged(source, event) }
            }

            OBSERVER_TYPE_LIFECYCLE_CALLBACKS -> {
                // Fires once on the first ON_START, detaching before the callback so it cannot run
                // twice.
                if (event == LifecycleEvent.ON_START) {
                    (target as Lifecycle).removeObserver(this)
                    (callbackContainer as OnStartCallback).onStart()
                }
            }

            else -> {
                val callbackInfo =
                    callbackContainer as CallbackInvoker
                // Handlers for the exact event run first, then those registered for ON_ANY, for
                // every event.
                val methodMap = callbackInfo.handlers

                CallbackInvoker.invokeCallbacks(
                    methodMap[event],
                    source,
                    event,
                    target
                )
                CallbackInvoker.invokeCallbacks(
                    methodMap[LifecycleEvent.ON_ANY],
                    source,
                    event,
                    target
                )
            }
        }
    }

    companion object {
        private const val OBSERVER_TYPE_DEFAULT_LIFECYCLE = 0
        private const val OBSERVER_TYPE_LIFECYCLE_CALLBACKS = 1
        private const val OBSERVER_TYPE_REFLECTIVE = 2
    }
}
