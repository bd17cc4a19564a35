/*
 * Gives typed access to the settings screen's list and empty-state views. Both inflation paths end
 * in bind, which requires empty_state, header_card and recycler_view in that order and fails on
 * the first missing one with a NullPointerException naming it. It also requires a RelativeLayout
 * root for the returned binding.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

/**
 * Fields are final and assigned once in the constructor, all referring into the single view tree
 * handed to bind.
 */
public final class FragmentSettingsBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView recyclerView;

  public FragmentSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout emptyState, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; when attachToParent is
    // true, a non-null parent is required for addView.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Each id is stored before its lookup, so on a null result the break leaves id pointing at the
    // view that was missing.
    missingId: {
      id = R.id.empty_state;
      LinearLayout emptyState = (LinearLayout) ViewLookups.findView(R.id.empty_state, rootView);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.header_card;
      MaterialCardView headerCard = (MaterialCardView) ViewLookups.findView(R.id.header_card, rootView);
      if (headerCard == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookups.findView(R.id.recycler_view, rootView);
      if (recyclerView == null) {
        break missingId;
      }

      // The RelativeLayout cast is the last check; a root of another type throws
      // ClassCastException even when all three lookups passed.
      return new FragmentSettingsBinding((RelativeLayout) rootView, emptyState, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
