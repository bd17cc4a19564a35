/*
 * Binds one download row and checks that its buttons, texts, icon and button row exist, with a
 * MaterialCardView as root. Both inflate overloads end in bind, which walks eight ids in a fixed
 * order and sets id only on failure. It throws a NullPointerException naming the first missing
 * view.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

public final class ItemDownloadBinding {
  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached so bind gets the card rather than the parent; an
    // attachToParent of true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // The root cast sits between the button_row and download_date lookups, so failures come in
    // this order: the first four ids, then the root type, then the last four.
    missingId: {
      MaterialButton btnCancel = (MaterialButton) ViewLookups.findView(R.id.btn_cancel, rootView);
      if (btnCancel == null) {
        id = R.id.btn_cancel;
        break missingId;
      }

      ImageButton btnDelete = (ImageButton) ViewLookups.findView(R.id.btn_delete, rootView);
      if (btnDelete == null) {
        id = R.id.btn_delete;
        break missingId;
      }

      MaterialButton btnPauseResume = (MaterialButton) ViewLookups.findView(R.id.btn_pause_resume, rootView);
      if (btnPauseResume == null) {
        id = R.id.btn_pause_resume;
        break missingId;
      }

      LinearLayout buttonRow = (LinearLayout) ViewLookups.findView(R.id.button_row, rootView);
      if (buttonRow == null) {
        id = R.id.button_row;
        break missingId;
      }

      // Fails fast if the root view has an unexpected type.
      MaterialCardView rootView_ = (MaterialCardView) rootView;

      // Reached only when the root is a MaterialCardView. A wrong root type throws
      // ClassCastException before these remaining ids are checked, so a missing download_date then
      // goes unreported.
      TextView downloadDate = (TextView) ViewLookups.findView(R.id.download_date, rootView);
      if (downloadDate == null) {
        id = R.id.download_date;
        break missingId;
      }

      TextView downloadName = (TextView) ViewLookups.findView(R.id.download_name, rootView);
      if (downloadName == null) {
        id = R.id.download_name;
        break missingId;
      }

      TextView downloadSize = (TextView) ViewLookups.findView(R.id.download_size, rootView);
      if (downloadSize == null) {
        id = R.id.download_size;
        break missingId;
      }

      ImageView downloadTypeIcon = (ImageView) ViewLookups.findView(R.id.download_type_icon, rootView);
      if (downloadTypeIcon == null) {
        id = R.id.download_type_icon;
        break missingId;
      }

      return new ItemDownloadBinding();
    }
    // id always comes from the branch that broke out, so the message names exactly the lookup that
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
