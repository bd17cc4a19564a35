/*
 * Binds one history list row, a MaterialCardView holding a selection checkbox, arrow and favicon
 * images and title, URL and timestamp texts. Inflation ends in bind, which checks six ids in a
 * fixed order and stops at the first missing one with a NullPointerException naming it. It casts
 * the root to MaterialCardView when building the binding.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

/**
 * The fields are final and point into the single row tree passed to bind, so a binding kept for
 * one row keeps referring to that row's views.
 */
public final class ItemHistoryBinding {
  @NonNull
  public final MaterialCardView rootView;

  @NonNull
  public final CheckBox checkboxSelection;

  @NonNull
  public final ImageView imgArrow;

  @NonNull
  public final ImageView imgFavicon;

  @NonNull
  public final TextView textTimestamp;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textUrl;

  public ItemHistoryBinding(@NonNull MaterialCardView rootView,
      @NonNull CheckBox checkboxSelection, @NonNull ImageView imgArrow,
      @NonNull ImageView imgFavicon, @NonNull TextView textTimestamp, @NonNull TextView textTitle,
      @NonNull TextView textUrl) {
    this.rootView = rootView;
    this.checkboxSelection = checkboxSelection;
    this.imgArrow = imgArrow;
    this.imgFavicon = imgFavicon;
    this.textTimestamp = textTimestamp;
    this.textTitle = textTitle;
    this.textUrl = textUrl;
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the card itself is returned for bind; if attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Each id is written before its lookup. With checkbox_selection present but img_arrow and
    // text_url missing, the break after img_arrow leaves id at img_arrow, and text_url is never
    // checked.
    missingId: {
      id = R.id.checkbox_selection;
      CheckBox checkboxSelection = (CheckBox) ViewLookups.findView(R.id.checkbox_selection, rootView);
      if (checkboxSelection == null) {
        break missingId;
      }

      id = R.id.img_arrow;
      ImageView imgArrow = (ImageView) ViewLookups.findView(R.id.img_arrow, rootView);
      if (imgArrow == null) {
        break missingId;
      }

      id = R.id.img_favicon;
      ImageView imgFavicon = (ImageView) ViewLookups.findView(R.id.img_favicon, rootView);
      if (imgFavicon == null) {
        break missingId;
      }

      id = R.id.text_timestamp;
      TextView textTimestamp = (TextView) ViewLookups.findView(R.id.text_timestamp, rootView);
      if (textTimestamp == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = (TextView) ViewLookups.findView(R.id.text_title, rootView);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.text_url;
      TextView textUrl = (TextView) ViewLookups.findView(R.id.text_url, rootView);
      if (textUrl == null) {
        break missingId;
      }

      // The cast runs only after all six lookups pass, so a root that is not a card fails with
      // ClassCastException rather than the missing-view error.
      return new ItemHistoryBinding((MaterialCardView) rootView, checkboxSelection, imgArrow,
          imgFavicon, textTimestamp, textTitle, textUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }
}
