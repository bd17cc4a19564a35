package unnamed

class StartSuspendLambda(private val owner: TabController) {
    suspend fun run() {
        // Passing null starts the load without a key.
        owner.dataSource.load(null)
    }
}
