package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.google.android.material.search.SearchView;

/**
 * The target must be an AnalyticsListener.EventTime; the two ints are the surface width and
 * height.
 */
public final class AnalyticsEventInvoker implements ListenerSet.Event {
    public final Object target;
    public final int surfaceWidth;
    public final int surfaceHeight;

    public AnalyticsEventInvoker(int surfaceWidth, int surfaceHeight, Object target) {
        this.target = target;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Throws ClassCastException if this instance was built with another kind of target.
        AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.target;
        ((AnalyticsListener) obj).onSurfaceSizeChanged(eventTime, this.surfaceWidth, this.surfaceHeight);
    }
}
