/*
 * Supplies default callbacks for a view managed by a CoordinatorLayout: most do nothing, return
 * false or hand their input back, so subclasses override only what they handle. Each typed
 * nested-scroll method forwards to its older untyped overload only for type 0, so subclasses
 * written against the old forms still see touch scrolls. The nine-argument onNestedScroll marks
 * the unconsumed distance as consumed and then enters that same chain. Interaction blocking is
 * derived from scrim opacity, and the static tag helpers delegate to CoordinatorLayout.Behavior.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;

public abstract class CoordinatorBehavior {
   /**
    * Interaction below the child is blocked exactly when getScrimOpacity is positive, so with the
    * default opacity of 0 nothing is blocked.
    */
   public boolean blocksInteractionBelow(CoordinatorLayout parent, View child) {
      return getScrimOpacity(parent, child) > 0.0F;
   }

   public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout parent, View child, WindowInsetsCompat insets) {
      // Insets pass through unchanged, so by default none are consumed.
      return insets;
   }

   public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
   }

   public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
      return false;
   }

   public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
   }

   public void onDetachedFromLayoutParams() {
   }

   public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
      return false;
   }

   public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
      return false;
   }

   public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
      return false;
   }

   public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY, boolean consumed) {
      return false;
   }

   public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
      return false;
   }

   @Deprecated
   public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
   }

   @Deprecated
   public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
   }

   @Deprecated
   public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
   }

   public boolean onRequestChildRectangleOnScreen(CoordinatorLayout coordinatorLayout, View child, Rect rectangle, boolean immediate) {
      return false;
   }

   public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
   }

   public Parcelable onSaveInstanceState(CoordinatorLayout parent, View child) {
      // Returns the shared empty saved state, so by default nothing meaningful comes back in
      // onRestoreInstanceState.
      return View.BaseSavedState.EMPTY_STATE;
   }

   @Deprecated
   public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
      return false;
   }

   @Deprecated
   public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
   }

   public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
      return false;
   }

   public float getScrimOpacity(CoordinatorLayout parent, View child) {
      return 0.0F;
   }

   public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
      // Type 0 is the touch type in androidx nested scrolling; only touch scrolls reach the
      // deprecated overload, and non-touch scrolls are ignored unless a subclass overrides this
      // form.
      if (type == 0) {
         this.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
      }

   }

   @Deprecated
   public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
      if (type == 0) {
         this.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
      }

   }

   public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
      if (type == 0) {
         this.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes);
      }

   }

   public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
      // Non-touch types return false, so a subclass that overrides only the five-argument form
      // never accepts a non-touch nested scroll.
      return type == 0 ? this.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes) : false;
   }

   public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
      if (type == 0) {
         this.onStopNestedScroll(coordinatorLayout, child, target);
      }

   }

   /**
    * Returning false means the child supplies no dodge rectangle by default.
    */
   public boolean getInsetDodgeRect(CoordinatorLayout parent, View child, Rect rect) {
      return false;
   }

   public int getScrimColor(CoordinatorLayout parent, View child) {
      // Opaque black as an ARGB int (0xFF000000).
      return -16777216;
   }

   public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
      return false;
   }

   public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
      // All leftover distance is marked consumed before delegating; for example, dyUnconsumed 30
      // with consumed[1] at 5 leaves 35. The array needs at least two entries.
      consumed[0] += dxUnconsumed;
      consumed[1] += dyUnconsumed;
      // Delegation passes through the eight-argument typed overload, which drops non-touch types
      // before reaching the deprecated form.
      this.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
   }

   /**
    * The view's layout params must be CoordinatorLayout.LayoutParams, or the cast throws ClassCastException.
    * Null params throw NullPointerException.
    */
   public static void setTag(View view, Object tag) {
      // Stores the tag through CoordinatorLayout.Behavior, so getTag on the same view returns it.
      CoordinatorLayout.Behavior.setTag(view, tag);
   }

   public static Object getTag(View view) {
      return CoordinatorLayout.Behavior.getTag(view);
   }
}
