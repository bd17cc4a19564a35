package unnamed

class InitCoroutine(private val owner: TabController) {

    suspend fun init(): Any? {
        // The value returned by the handler's initialize call is passed back to the caller
        // unchanged.
        return owner.handler.initialize()
    }
}
