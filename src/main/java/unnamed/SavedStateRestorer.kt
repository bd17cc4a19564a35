/*
 * Acts as a SavedStateProvider in one of two modes set by kind: 0 holds an activity, 1 holds a set
 * of class names. The registry constructor registers itself at once, so every later save writes
 * that set.
 */
package unnamed

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistry.SavedStateProvider

class SavedStateRestorer private constructor(@JvmField val kind: Int, @JvmField val source: Any) : SavedStateProvider {

    constructor(registry: SavedStateRegistry) : this(1, LinkedHashSet<String>()) {
        // The registry throws if this key already has a provider.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    constructor(activity: AppCompatActivity) : this(0, activity)

    override fun saveState(): Bundle {
        return when (kind) {
            0 -> Bundle().apply {
                (source as AppCompatActivity).delegate
            }
            else -> Bundle().apply {
                // The LinkedHashSet keeps insertion order, so the list lists names in the order
                // they were added.
                putStringArrayList("classes_to_restore", ArrayList(source as Set<String>))
            }
        }
    }
}
