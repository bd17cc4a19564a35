/*
 * Inflates or binds the enhanced news feed layout, confirming that ten required child views exist
 * and that the root is a CoordinatorLayout. The no-parent inflate delegates to the three-argument
 * one, which inflates without attaching, optionally adds the root to parent and passes it to bind.
 * bind checks ids in a fixed order, stops at the first null lookup and throws a
 * NullPointerException naming it.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import unnamed.ViewLookups;

public final class FragmentNewsFeedEnhancedBinding {
  @NonNull
  public static FragmentNewsFeedEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewsFeedEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false lets the parent shape the root's layout
    // params while the returned view stays the layout root; an attachToParent of true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_news_feed_enhanced, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewsFeedEnhancedBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // The lookup order fixes which id is reported: with both loading_indicator and
    // search_edit_text missing, the break at loading_indicator wins and search_edit_text is never
    // checked.
    missingId: {
      ChipGroup chipGroup = (ChipGroup) ViewLookups.findView(R.id.chip_group, rootView);
      if (chipGroup == null) {
        id = R.id.chip_group;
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

      ProgressBar loadingIndicator = (ProgressBar) ViewLookups.findView(R.id.loading_indicator, rootView);
      if (loadingIndicator == null) {
        id = R.id.loading_indicator;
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

      MaterialButton retryButton = (MaterialButton) ViewLookups.findView(R.id.retry_button, rootView);
      if (retryButton == null) {
        id = R.id.retry_button;
        break missingId;
      }

      TextInputEditText searchEditText = (TextInputEditText) ViewLookups.findView(R.id.search_edit_text, rootView);
      if (searchEditText == null) {
        id = R.id.search_edit_text;
        break missingId;
      }

      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewLookups.findView(R.id.swipe_refresh, rootView);
      if (swipeRefresh == null) {
        id = R.id.swipe_refresh;
        break missingId;
      }

      // Fails fast if the root view has an unexpected type.
      CoordinatorLayout root = (CoordinatorLayout) rootView;
      // The root cast just above runs only after all ten lookups pass, so a missing child is
      // reported before a wrong root type, which surfaces as a ClassCastException.
      return new FragmentNewsFeedEnhancedBinding();
    }
    // getResourceName resolves id against the root view's resources; id is always assigned here
    // because every break follows an assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
