/*
 * Runs one view action picked by an integer code: show the soft keyboard, animate scale back to 1
 * over 100 ms, or request a layout pass.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.google.android.material.bottomappbar.BottomAppBar

class ViewActionRunnable(private val view: View, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // Code 0 calls InputMethodManager directly, while unknown codes go through
                // ViewHelper instead.
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(view, 0)
            }
            1 -> view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            2 -> view.requestLayout()
            else -> ViewHelper.showKeyboard(view)
        }
    }
}
