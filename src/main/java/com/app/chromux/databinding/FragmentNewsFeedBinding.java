/*
 * Inflates or binds the news feed layout and checks that each required child view is present, with
 * a LinearLayout as root. Both inflate overloads funnel into bind, which walks the ids in a fixed
 * order. It returns a new binding only after every lookup and the root cast succeed, and otherwise
 * throws.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class FragmentNewsFeedBinding {
  @NonNull
  public static FragmentNewsFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * An attachToParent of true needs a non-null parent; inflation itself never attaches, so the
   * layout root, not the parent, reaches bind.
   */
  @NonNull
  public static FragmentNewsFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_news_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewsFeedBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Here id is set only inside each failure branch. That is enough for definite assignment
    // because the block never completes normally: it either returns or breaks right after setting
    // id.
    missingId: {
      LinearLayout chipsContainer = (LinearLayout) ViewLookups.findView(R.id.chips_container, rootView);
      if (chipsContainer == null) {
        id = R.id.chips_container;
        break missingId;
      }

      TextView errorMessage = (TextView) ViewLookups.findView(R.id.error_message, rootView);
      if (errorMessage == null) {
        id = R.id.error_message;
        break missingId;
      }

      LinearLayout errorState = (LinearLayout) ViewLookups.findView(R.id.error_state, rootView);
      if (errorState == null) {
        id = R.id.error_state;
        break missingId;
      }

      TextView errorTitle = (TextView) ViewLookups.findView(R.id.error_title, rootView);
      if (errorTitle == null) {
        id = R.id.error_title;
        break missingId;
      }

      TextView offlineIndicator = (TextView) ViewLookups.findView(R.id.offline_indicator, rootView);
      if (offlineIndicator == null) {
        id = R.id.offline_indicator;
        break missingId;
      }

      RecyclerView recyclerView = (RecyclerView) ViewLookups.findView(R.id.recycler_view, rootView);
      if (recyclerView == null) {
        id = R.id.recycler_view;
        break missingId;
      }

      Button retryButton = (Button) ViewLookups.findView(R.id.retry_button, rootView);
      if (retryButton == null) {
        id = R.id.retry_button;
        break missingId;
      }

      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewLookups.findView(R.id.swipe_refresh, rootView);
      if (swipeRefresh == null) {
        id = R.id.swipe_refresh;
        break missingId;
      }

      // Fails fast if the root view has an unexpected type.
      LinearLayout root = (LinearLayout) rootView;
      return new FragmentNewsFeedBinding();
    }
    // Only a break reaches this point, so id names the first lookup that came back null, and the
    // message carries the resource's full name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
