package unnamed

/**
     * Failed result with [Throwable] exception.
     */
    class ReadFailure constructor(
        /**
         * Returns the encapsulated exception.
         */
        val readException: Throwable
    ) : ReadResult()
