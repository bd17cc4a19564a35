package unnamed

import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Preference map wrapper whose writes are gated by the editable flag.
 */
class MutablePreferences(
    private val preferences: MutableMap<PreferencesKey<*>, Any>,
    editable: Boolean
) : PreferencesBase() {

    constructor(editable: Boolean) : this(LinkedHashMap(), editable)

    private val editable = AtomicBoolean(editable)

    private fun checkMutable() {
        // Writes are allowed only while the flag is false; a true flag makes every set or remove
        // throw IllegalStateException.
        check(!editable.get()) { "Do mutate preferences once returned to DataStore." }
    }

    override fun get(key: PreferencesKey<*>): Any? {
        return preferences[key]
    }

    fun set(key: PreferencesKey<*>, value: Any?) {
        checkMutable()
        // Setting null removes the key instead of storing null.
        if (value == null) {
            remove(key)
        } else if (value is Set<*>) {
            @Suppress("UNCHECKED_CAST") // Checked above with instanceof
            val unmodifiableSet = Collections.unmodifiableSet(value.toSet())
            preferences[key] = unmodifiableSet
        } else {
            preferences[key] = value
        }
    }

    private fun remove(key: PreferencesKey<*>) {
        checkMutable()
        preferences.remove(key)
    }

    /**
     * Equality and hash depend only on the stored entries, not on the editable flag.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MutablePreferences) return false
        return preferences == other.preferences
    }

    override fun hashCode(): Int {
        return preferences.hashCode()
    }

    override fun toString(): String {
        return preferences.entries.joinToString(
            separator = ",\n",
            prefix = "{\n",
            postfix = "\n}",
            transform = MapEntryFormatter()
        )
    }
}
