/*
 * Installs one shared focus listener across EditTexts that hides the keyboard once none holds
 * focus, and schedules a delayed task on the first.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.ViewUtils;

public abstract class ViewHelper {

     public static void hideKeyboardUnlessFocused(EditText[] inputs, View view, boolean immediate) {
      // Focus moving from one watched input to another leaves the keyboard shown.
      for (EditText input : inputs) {
         if (input.hasFocus()) {
            return;
         }
      }

      ViewUtils.hideKeyboard(view, false);
   }

     public static void showKeyboard(View view) {
      ViewUtils.requestFocusAndShowKeyboard(view, false);
   }

     public static void watchFocusForKeyboard(EditText... inputs) {
      // Guards the inputs[0] access below.
      if (inputs.length == 0) return;

        View.OnFocusChangeListener listener = (v, hasFocus) -> hideKeyboardUnlessFocused(inputs, v, hasFocus);
      for (EditText input : inputs) {
         input.setOnFocusChangeListener(listener);
      }
      View firstInput = inputs[0];
      firstInput.postDelayed(new ViewActionRunnable(firstInput, 3), 100L);
   }
}
