/*
 * Binds fragment_media, a ConstraintLayout root, to a refresh button, a tab strip, a swipe-refresh
 * wrapper, a list, a progress bar and an empty state with its title and message. Both inflate
 * overloads end in bind, which requires twelve ids. Four of them, btn_back, btn_vault,
 * empty_state_container and header_layout, must exist but have no field. Unlike the downloads
 * binding, the swipe-refresh view here is a child found by id, not the root.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.chromux.R;
import com.google.android.material.tabs.TabLayout;

import unnamed.ViewLookups;

public final class FragmentMediaBinding {
  /**
   * The inflated root; getRoot returns this same object.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * A child of the root found by the swipe_refresh id, so it is a separate object from rootView.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TabLayout tabLayout;

  public FragmentMediaBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnRefresh,
      @NonNull TextView emptyMessage, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyTitle, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.emptyMessage = emptyMessage;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tabLayout = tabLayout;
  }

  @NonNull
  public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent-derived layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done only by the addView below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // btn_back is checked first, so a layout lacking it reports that id even if others are
      // missing too; the reference is then dropped.
      id = R.id.btn_back;
      ImageButton btnBack = ViewLookups.findChildView(R.id.btn_back, rootView);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      ImageButton btnRefresh = ViewLookups.findChildView(R.id.btn_refresh, rootView);
      if (btnRefresh == null) {
        break missingId;
      }

      // btn_vault must be present for bind to succeed, though no field holds it.
      id = R.id.btn_vault;
      ImageButton btnVault = ViewLookups.findChildView(R.id.btn_vault, rootView);
      if (btnVault == null) {
        break missingId;
      }

      id = R.id.empty_message;
      TextView emptyMessage = ViewLookups.findChildView(R.id.empty_message, rootView);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewLookups.findChildView(R.id.empty_state, rootView);
      if (emptyState == null) {
        break missingId;
      }

      // empty_state_container is required but not kept; only the inner empty_state panel gets a
      // field.
      id = R.id.empty_state_container;
      FrameLayout emptyStateContainer = ViewLookups.findChildView(R.id.empty_state_container, rootView);
      if (emptyStateContainer == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewLookups.findChildView(R.id.empty_title, rootView);
      if (emptyTitle == null) {
        break missingId;
      }

      // header_layout is required for binding and then discarded.
      id = R.id.header_layout;
      LinearLayout headerLayout = ViewLookups.findChildView(R.id.header_layout, rootView);
      if (headerLayout == null) {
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

      // Looked up by id like every other child here, unlike the root cast used in the downloads
      // binding.
      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewLookups.findChildView(R.id.swipe_refresh, rootView);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewLookups.findChildView(R.id.tab_layout, rootView);
      if (tabLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout; it runs only
      // after all twelve lookups succeed.
      return new FragmentMediaBinding((ConstraintLayout) rootView, btnRefresh, emptyMessage,
          emptyState, emptyTitle, progressBar, recyclerView, swipeRefresh, tabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout without tab_layout passes eleven checks, breaks with id set to
    // R.id.tab_layout, and the message ends with com.app.chromux:id/tab_layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
