/*
 * Runs one settings action, chosen by actionIndex, when called as a no-argument function. invoke
 * forwards every index to performAction, whose own when dispatches to a SettingsFragment method.
 * Any index outside 0 to 6, negative ones included, clears history.
 */
package unnamed

import com.app.chromux.MainActivity
import com.app.chromux.SettingsFragment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class SettingsActionLambda(val settingsFragment: SettingsFragment, val actionIndex: Int) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when (actionIndex) {
            0 -> performAction()
            1 -> performAction()
            2 -> performAction()
            3 -> performAction()
            4 -> performAction()
            5 -> performAction()
            6 -> performAction()
            else -> performAction()
        }
    }

    fun performAction() {
        when (actionIndex) {
            0 -> settingsFragment.showClearAllDataDialog()
            1 -> settingsFragment.openWebsite()
            2 -> settingsFragment.showPrivacyPolicy()
            3 -> settingsFragment.showSearchEngineDialog()
            4 -> {
                // If the activity is null or not a MainActivity, the cast yields null and nothing
                // opens.
                val activity = settingsFragment.activity as? MainActivity
                activity?.openAdBlockerFragment()
            }
            5 -> {
                try {
                    // Launches the picker with a null input; a launch failure shows a snackbar
                    // instead of propagating.
                    settingsFragment.downloadLocationLauncher.launch(null)
                } catch (e: Exception) {
                    settingsFragment.showSnackbar("Cannot open folder picker")
                }
            }
            6 -> settingsFragment.showVideoSpeedDialog()
            else -> settingsFragment.showClearHistoryDialog()
        }
    }
}
