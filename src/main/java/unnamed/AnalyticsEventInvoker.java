package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.google.android.material.search.SearchView;

/**
 * One instance serves two callbacks, and the type of target depends on which one is used. The
 * listener path needs an AnalyticsListener.EventTime, and the insets path needs
 * ViewGroup.MarginLayoutParams.
 */
public final class AnalyticsEventInvoker implements ListenerSet.Event, ApplyInsetsListener {
    public final Object target;
    public final int firstValue;
    public final int secondValue;

    public AnalyticsEventInvoker(int firstValue, int secondValue, Object target) {
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Throws ClassCastException if this instance was built with a target of the other kind.
        AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.target;
        DefaultAnalyticsCollector.b0(eventTime, this.firstValue, this.secondValue, (AnalyticsListener) obj);
    }

    @Override // unnamed.ApplyInsetsListener
    public final InsetsState onApplyWindowInsets(View view, InsetsState insets) {
        // The two ints are passed on unchanged, in the same order they were given to the
        // constructor.
        return SearchView.b((ViewGroup.MarginLayoutParams) this.target, this.firstValue, this.secondValue, view, insets);
    }
}
