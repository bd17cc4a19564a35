@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SaveStateContinuation(val owner: FileSaver, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var file: File? = null
    var handler: FileSaver? = null
    var outputStream: FileOutputStream? = null
    var closeableStream: FileOutputStream? = null
    var result: Any? = null
    var label: Int = 0

    /**
     * The result is stored and save is re-entered with this continuation so it resumes from the
     * saved label.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // the sign bit marks this call as a resumption
        this.label = this.label or Integer.MIN_VALUE
        return owner.save(null, this)
    }
}
