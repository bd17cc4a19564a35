package unnamed

/**
 * Result state carrying the throwable that ended the operation.
 */
class FinalExceptionWrapper(val finalException: Throwable) : ResultState()
