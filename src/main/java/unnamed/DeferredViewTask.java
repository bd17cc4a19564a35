package unnamed;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public final class DeferredViewTask implements Runnable {

     public final int kind;

     public final ViewGroup target;

     /**
      * kind selects the action in run, and target must be of the class that kind casts to.
      */
     public DeferredViewTask(ViewGroup target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   // kind 0 refreshes a ClipView's drawable state; any other kind opens the toolbar's overflow menu.
   @Override
   public final void run() {
      switch (kind) {
         case 0: {
            // kind 0 requires a ClipView; any other kind requires a Toolbar, or the cast throws.
            ClipView target = (ClipView) this.target;
            target.pendingState = null;
            target.drawableStateChanged();
            return;
         }
         default:
            ((Toolbar) target).showOverflowMenu();
      }
   }
}
