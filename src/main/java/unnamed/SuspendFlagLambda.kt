@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class SuspendFlagLambda(val block: Function2<PreferencesBase?, Continuation<Any?>, Any?>, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var label: Int = 0
    var item: Any? = null

    /**
     * Each invoke builds a fresh instance, so label and item never carry over between calls.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = SuspendFlagLambda(block, completion as Continuation<Any?>?)
        lambda.item = value
        return lambda
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as PreferencesBase?, p2 as Continuation<*>) as SuspendFlagLambda).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val value: Any?
        if (label == 0) {
            result.getOrThrow()
            val current = item as PreferencesBase?
            label = 1
            value = block.invoke(current, this)
            if (value === suspended) {
                return suspended
            }
        } else {
            // Only labels 0 and 1 exist; any other value means resume arrived without invoke.
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            value = result.getOrThrow()
        }
        // The block's result is flagged as editable before being handed back.
        val preferences = value as MutablePreferences
        preferences.editable.set(true)
        return preferences
    }
}
