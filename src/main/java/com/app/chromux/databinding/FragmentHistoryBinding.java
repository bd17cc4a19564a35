/*
 * Wraps the fragment_history layout in typed fields for its back and delete buttons, title, list
 * and empty-state panel. Both inflate overloads end in bind. bind validates each child and the
 * LinearLayout root before building, so no field is ever null.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class FragmentHistoryBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final RecyclerView recyclerView;

  public FragmentHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnDelete, @NonNull LinearLayout emptyState,
      @NonNull TextView headerTitle, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.emptyState = emptyState;
    this.headerTitle = headerTitle;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no parent-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always done by the explicit addView, so a null parent with attachToParent true
    // fails there.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // Each id is assigned before its lookup so a break leaves the failing id for the message
      // below.
      id = R.id.btn_back;
      ImageButton btnBack = ViewLookups.findChildView(R.id.btn_back, rootView);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewLookups.findChildView(R.id.btn_delete, rootView);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewLookups.findChildView(R.id.empty_state, rootView);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView headerTitle = ViewLookups.findChildView(R.id.header_title, rootView);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewLookups.findChildView(R.id.recyclerView, rootView);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a LinearLayout.
      return new FragmentHistoryBinding((LinearLayout) rootView, btnBack, btnDelete, emptyState,
          headerTitle, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if only recyclerView is absent, the first four checks pass, id holds
    // R.id.recyclerView, and the message names com.app.chromux:id/recyclerView.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
