/*
 * Wraps the fragment_bookmarks layout in typed fields for its back and delete buttons, title,
 * list, empty-state panel and add button. Both inflate overloads end in bind. bind checks each
 * required child and the root type before the constructor runs, so a built instance holds all
 * seven views.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.ViewLookups;

public final class FragmentBookmarksBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final RecyclerView recyclerView;

  public FragmentBookmarksBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnDelete, @NonNull LinearLayout emptyState,
      @NonNull FloatingActionButton fabAdd, @NonNull TextView headerTitle,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.emptyState = emptyState;
    this.fabAdd = fabAdd;
    this.headerTitle = headerTitle;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params; attaching always happens
    // through the addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookmarksBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // The id is stored before each lookup so that a break leaves the id of the view that was not
      // found; setting it after the null check would report the previous one.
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

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewLookups.findChildView(R.id.fab_add, rootView);
      if (fabAdd == null) {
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

      // The cast throws ClassCastException if the layout's root is not a LinearLayout, after all
      // child lookups have already passed.
      return new FragmentBookmarksBinding((LinearLayout) rootView, btnBack, btnDelete, emptyState,
          fabAdd, headerTitle, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if btn_back is found but btn_delete is not, id still holds R.id.btn_delete and
    // the message ends with its full name in package:type/entry form, such as
    // com.app.chromux:id/btn_delete.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
