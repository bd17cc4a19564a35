/*
 * Gives typed access to the vault screen's back button, empty-state text and list. Both inflate
 * overloads end in bind, which looks up btn_back, empty_text, header and recycler_vault in that
 * order. It throws a NullPointerException naming the first missing one and casts the root to
 * ConstraintLayout when building the binding.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;

import unnamed.ViewLookups;

/**
 * All four fields are final and refer into the one view tree passed to bind, so each inflated
 * layout needs its own binding.
 */
public final class FragmentVaultBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView recyclerVault;

  public FragmentVaultBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView emptyText, @NonNull RecyclerView recyclerVault) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.emptyText = emptyText;
    this.recyclerVault = recyclerVault;
  }

  @NonNull
  public static FragmentVaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is inflated unattached so bind receives it rather than the parent; an
    // attachToParent of true then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_vault, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVaultBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Each id is written before its lookup, so with empty_text and header both missing the message
    // names empty_text.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = (ImageButton) ViewLookups.findView(R.id.btn_back, rootView);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = (TextView) ViewLookups.findView(R.id.empty_text, rootView);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = (LinearLayout) ViewLookups.findView(R.id.header, rootView);
      if (header == null) {
        break missingId;
      }

      id = R.id.recycler_vault;
      RecyclerView recyclerVault = (RecyclerView) ViewLookups.findView(R.id.recycler_vault, rootView);
      if (recyclerVault == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens after all lookups succeed, so a wrong root type surfaces
      // as ClassCastException only when no child is missing.
      return new FragmentVaultBinding((ConstraintLayout) rootView, btnBack, emptyText,
          recyclerVault);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
