/*
 * Wraps the news feature screen's view tree and gives typed, non-null access to its key child
 * views. Both inflate overloads end in bind, as does any caller holding an inflated root. bind
 * looks up each required child by id in a fixed order and builds the binding only when every
 * lookup succeeds. The first missing child stops the lookups and raises a NullPointerException
 * naming that id. The root must be a ConstraintLayout, and a nested binding covers the shimmer
 * placeholder subtree.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import unnamed.ViewLookups;

/**
 * Every field is final and set once by the constructor, so a binding stays tied to the one view
 * tree it was built from.
 */
public final class FragmentNewsFeatureBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnLanguage;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorState;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * This is a binding of its own for the included placeholder layout, built in bind from the view
   * with id shimmer_view rather than held as a plain view reference.
   */
  @NonNull
  public final LayoutNewsShimmerPlaceholderBinding shimmerPlaceholder;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  public FragmentNewsFeatureBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnLanguage,
      @NonNull MaterialButton btnRetry, @NonNull ChipGroup chipGroup,
      @NonNull LinearLayout emptyState, @NonNull TextView errorMessage,
      @NonNull LinearLayout errorState, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView,
      @NonNull LayoutNewsShimmerPlaceholderBinding shimmerPlaceholder,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLanguage = btnLanguage;
    this.btnRetry = btnRetry;
    this.chipGroup = chipGroup;
    this.emptyState = emptyState;
    this.errorMessage = errorMessage;
    this.errorState = errorState;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.shimmerPlaceholder = shimmerPlaceholder;
    this.swipeRefresh = swipeRefresh;
  }

  /**
   * Inflates without a parent, so the new root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentNewsFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true requires a non-null parent, because the root is added with
   * parent.addView after inflation.
   */
  @NonNull
  public static FragmentNewsFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested, so LayoutInflater returns
    // the layout's own root, which bind needs, while parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_news_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewsFeatureBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Each lookup records its id first, and a null result breaks out to the error path below. Only
    // the first missing view is reported: with btn_back and btn_retry both absent, the message
    // names btn_back.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = (ImageButton) ViewLookups.findView(R.id.btn_back, rootView);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_language;
      ImageButton btnLanguage = (ImageButton) ViewLookups.findView(R.id.btn_language, rootView);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = (MaterialButton) ViewLookups.findView(R.id.btn_retry, rootView);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.chip_group;
      ChipGroup chipGroup = (ChipGroup) ViewLookups.findView(R.id.chip_group, rootView);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = (LinearLayout) ViewLookups.findView(R.id.empty_state, rootView);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = (TextView) ViewLookups.findView(R.id.error_message, rootView);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.error_state;
      LinearLayout errorState = (LinearLayout) ViewLookups.findView(R.id.error_state, rootView);
      if (errorState == null) {
        break missingId;
      }

      id = R.id.header_layout;
      LinearLayout headerLayout = (LinearLayout) ViewLookups.findView(R.id.header_layout, rootView);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewLookups.findView(R.id.progress_bar, rootView);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookups.findView(R.id.recycler_view, rootView);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.shimmer_view;
      View shimmerView = ViewLookups.findView(R.id.shimmer_view, rootView);
      if (shimmerView == null) {
        break missingId;
      }
      // This is only reached once shimmer_view exists; any exception the nested bind throws for
      // its own children propagates out of this method.
      LayoutNewsShimmerPlaceholderBinding binding_shimmerPlaceholder = LayoutNewsShimmerPlaceholderBinding.bind(shimmerView);

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewLookups.findView(R.id.swipe_refresh, rootView);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs after all lookups, so a root of another type fails with
      // ClassCastException only when every required child was found.
      return new FragmentNewsFeatureBinding((ConstraintLayout) rootView, btnBack, btnLanguage,
          btnRetry, chipGroup, emptyState, errorMessage, errorState, progressBar, recyclerView,
          binding_shimmerPlaceholder, swipeRefresh);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, such as one
    // ending in id/btn_back, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
