package unnamed

/**
 * Lifecycle states, ordered from [DESTROYED] to [RESUMED].
 */
enum class LifecycleState {
    /**
     * Declaration order defines the ordering used by isAtLeast, so entries must not be reordered.
     */
    DESTROYED,

    INITIALIZED,

    CREATED,

    STARTED,

    RESUMED;

    /**
     * Compares this state to [state] to see if this state is
     * greater than or equal to the given `state`.
     *
     * @param state the state to compare with
     * @return true if this state is greater than or equal to
     * the given `state`
     */
    fun isAtLeast(state: LifecycleState): Boolean {
        // Uses enum ordinal order, e.g. STARTED.isAtLeast(CREATED) is true.
        return compareTo(state) >= 0
    }
}
