package unnamed;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public final class DeferredViewTask implements Runnable {

     public final int kind;

     public final ViewGroup target;

     /**
      * target must be a Toolbar, or the cast in run throws.
      */
     public DeferredViewTask(ViewGroup target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   // Every kind opens the toolbar's overflow menu.
   @Override
   public final void run() {
      switch (kind) {
         default:
            ((Toolbar) target).showOverflowMenu();
      }
   }
}
