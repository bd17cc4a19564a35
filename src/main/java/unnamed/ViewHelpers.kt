/*
 * Standalone helpers for warning logs, code-to-label and code-to-number mappings, null-checked
 * accessors, indexed lambda calls and string concatenation. None of them share state, so each can
 * be called in any order.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import kotlin.jvm.internal.Intrinsics
import okio.Path

/**
 * Uses the third argument as the tag and joins the first two as the message; for example, ("n=",
 * 3, "T") logs "n=3" under "T".
 */
fun logWarningWithInt(tag: String, message: Int, defaultValue: String) {
    Log.w(defaultValue, tag + message)
}

fun logWarningWithString(tag: String, message: String, defaultValue: String) {
    Log.w(defaultValue, tag + message)
}

/**
 * Any code other than 1, 2 or 3 gives the literal text "null", not a null reference.
 */
fun describeMode(mode: Int): String = when (mode) {
    1 -> {
        "SOURCE"
    }
    2 -> {
        "TRANSFORMED"
    }
    3 -> {
        "NONE"
    }
    else -> {

        "null"
    }
}

/**
 * Codes 1 to 3 give false, and 4 and 5 give true; any other code throws NullPointerException.
 */
fun isNonSupportedCode(code: Int): Boolean = when (code) {
    1, 2, 3 -> false
    4 -> true
    5 -> true
    else -> throw NullPointerException()
}

/**
 * Shifts codes 1 to 5 down by one, so 3 gives 2L; other codes throw NullPointerException.
 */
fun mapCodeToLong(code: Int): Long = when (code) {
    1 -> 0L
    2 -> 1L
    3 -> 2L
    4 -> 3L
    5 -> 4L
    else -> throw NullPointerException()
}

/**
 * Each null check throws with the given parameter name before the length is read; the function
 * argument is only checked, never called.
 */
fun checkedLength(sequence: CharSequence?, sequenceName: String, function: Function1<*, *>?, functionName: String): Int {
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(function, functionName)
    return sequence!!.length
}

/**
 * An out-of-range index throws before the lambda runs.
 */
fun applyToCharAt(sequence: CharSequence, entry: Int, value: (Char) -> Any?): Any? = value(sequence[entry])

fun applyToUByte(array: UByteArray, entry: Int, value: (UByte) -> Any?): Any? = value(array[entry])

fun applyToUInt(array: UIntArray, entry: Int, value: (UInt) -> Any?): Any? = value(array[entry])

fun applyToULong(array: ULongArray, entry: Int, value: (ULong) -> Any?): Any? = value(array[entry])

fun applyToUShort(array: UShortArray, entry: Int, value: (UShort) -> Any?): Any? = value(array[entry])

fun concatWithInt(x: String, y: Int): String = x + y

fun concatIntWith(x: String, y: Int, z: String): String = x + y + z

fun concatWithLong(x: String, y: Long): String = x + y

fun concatWithFragment(x: String, y: Fragment, z: String): String = x + y + z

fun concatStrings(x: String, y: String): String = x + y

fun concatWithPath(x: String, y: Path): String = x + y

/**
 * Appends to the caller's builder, so the builder keeps the added text after the call.
 */
fun appendLongAndString(builder: StringBuilder, long: Long, int: String): String = builder.append(long).append(int).toString()

fun appendStringAndChar(builder: StringBuilder, int: String, long: Char): String = builder.append(int).append(long).toString()

fun concatMixed(x: String, y: Int, z: String, result: Int, a: String): StringBuilder = StringBuilder(x).append(y).append(z).append(result).append(a)

fun iteratorOf(sequence: Sequence<Any?>?, sequenceName: String, function: Function1<*, *>?, functionName: String): Iterator<Any?> {
    Intrinsics.checkNotNullParameter(sequence, sequenceName)
    Intrinsics.checkNotNullParameter(function, functionName)
    return sequence!!.iterator()
}

fun noOp() {
}

// Only a null payload is accepted; anything else is treated as a failed cast.
fun requireNull(payload: Any?) {
    if (payload != null) {
        throw ClassCastException()
    }
}
