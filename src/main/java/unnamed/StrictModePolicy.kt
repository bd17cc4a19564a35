package unnamed

import java.util.LinkedHashMap

/**
 * The incoming map is copied into a LinkedHashMap so later changes to the caller's map don't
 * affect the policy and insertion order is kept.
 */
class StrictModePolicy(
    val flags: Set<Flag>,
    allowedViolations: Map<String, MutableSet<ApplicationViolation>?>
) {

    val allowedViolations: MutableMap<String, MutableSet<ApplicationViolation>?> = LinkedHashMap()

    init {
        for ((key, value) in allowedViolations) {
            this.allowedViolations[key] = value
        }
    }

    companion object {
        @JvmField
        val EMPTY = StrictModePolicy(emptySet(), emptyMap())
    }
}
