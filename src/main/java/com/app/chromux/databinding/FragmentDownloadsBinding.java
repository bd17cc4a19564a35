/*
 * Binds the fragment_downloads layout, whose root is itself a SwipeRefreshLayout, to typed fields
 * for the clear-all button, empty-state panel, progress bar and list. inflate always goes through
 * bind. bind looks up each child in a fixed order and throws on the first one missing, so a built
 * binding holds no null view.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;

import unnamed.ViewLookups;

public final class FragmentDownloadsBinding {
  @NonNull
  public final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnClearAll;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  public FragmentDownloadsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnClearAll, @NonNull LinearLayout emptyState,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.btnClearAll = btnClearAll;
    this.emptyState = emptyState;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent-derived layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach; the parent only shapes layout params, and attachment
    // happens through addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // Storing the id before the lookup lets a break carry the id that actually failed to the
      // error message.
      id = R.id.btn_clear_all;
      MaterialButton btnClearAll = ViewLookups.findChildView(R.id.btn_clear_all, rootView);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewLookups.findChildView(R.id.empty_state, rootView);
      if (emptyState == null) {
        break missingId;
      }

      // header_container must exist for bind to succeed, even though no field keeps its reference.
      id = R.id.header_container;
      LinearLayout headerContainer = ViewLookups.findChildView(R.id.header_container, rootView);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewLookups.findChildView(R.id.progress_bar, rootView);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewLookups.findChildView(R.id.recycler_view, rootView);
      if (recyclerView == null) {
        break missingId;
      }

      // The root itself is the swipe-refresh layout.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      // rootView fills both the root and the swipeRefresh slot, so both fields point to one view;
      // a root of any other type fails with ClassCastException at the cast just above.
      return new FragmentDownloadsBinding((SwipeRefreshLayout) rootView, btnClearAll, emptyState,
          progressBar, recyclerView, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout without progress_bar passes the first three checks, breaks with id set
    // to R.id.progress_bar, and the message ends with com.app.chromux:id/progress_bar.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }
}
