package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state for FileSaver.save
class ResultContinuation(val owner: FileSaver, completion: Continuation<Any?>?) : ContinuationImpl(completion) {

  var state: FileSaver? = null
  var result: Any? = null
  var label: Int = 0
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Setting the sign bit marks this as a resumption, so save reads its saved label instead of
    // starting a fresh call.
    label = label or Int.MIN_VALUE
    // Re-enters save with this object so it continues from the saved state.
    return owner.save(this)
  }

}
