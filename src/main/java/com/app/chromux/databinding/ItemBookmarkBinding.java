/*
 * Binds one bookmark list row, a MaterialCardView holding a favicon image and title, URL and
 * timestamp texts. Inflation runs through bind, which looks up img_favicon, text_timestamp,
 * text_title and text_url in that order. It either builds the binding or throws a
 * NullPointerException naming the first missing id.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

/**
 * Each instance is tied to one inflated row; its final fields keep the four child views found in
 * that row.
 */
public final class ItemBookmarkBinding {
  @NonNull
  public final MaterialCardView rootView;

  @NonNull
  public final ImageView imgFavicon;

  @NonNull
  public final TextView textTimestamp;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView textUrl;

  public ItemBookmarkBinding(@NonNull MaterialCardView rootView, @NonNull ImageView imgFavicon,
      @NonNull TextView textTimestamp, @NonNull TextView textTitle, @NonNull TextView textUrl) {
    this.rootView = rootView;
    this.imgFavicon = imgFavicon;
    this.textTimestamp = textTimestamp;
    this.textTitle = textTitle;
    this.textUrl = textUrl;
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with attachToRoot false gives the row layout params suited to that parent
   * while still returning the card itself. An attachToParent of true adds it with addView and
   * needs a non-null parent.
   */
  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookmarkBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // Each id is stored before its lookup, so if text_title is the first null result, id still
    // equals text_title when the block is left.
    missingId: {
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

      // The MaterialCardView cast runs after all four lookups, so a root that is not a card fails
      // with ClassCastException only once every child was found.
      return new ItemBookmarkBinding((MaterialCardView) rootView, imgFavicon, textTimestamp,
          textTitle, textUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }
}
