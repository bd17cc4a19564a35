/*
 * Inflates item_news_card_enhanced and checks it: bind needs a MaterialCardView root and eight
 * children, two LinearLayouts, five TextViews and an ImageView, looked up by id one after another.
 * The inflate overloads only build the tree and delegate to bind, which returns a new binding or
 * throws NullPointerException naming the first missing view.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

public final class ItemNewsCardEnhancedBinding {
  @NonNull
  public static ItemNewsCardEnhancedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The two button containers are looked up first; if either is missing, the root is never
      // cast.
      id = R.id.btn_bookmark;
      LinearLayout btnBookmark = (LinearLayout) ViewLookups.findChildView(id, rootView);
      if (btnBookmark == null) {
        break missingId;
      }

      id = R.id.btn_share;
      LinearLayout btnShare = (LinearLayout) ViewLookups.findChildView(id, rootView);
      if (btnShare == null) {
        break missingId;
      }

      // The cast sits between lookups: with both buttons present, a root that is not a
      // MaterialCardView throws ClassCastException before the text and image views are checked.
      MaterialCardView view = (MaterialCardView) rootView;

      id = R.id.news_category;
      TextView newsCategory = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsCategory == null) {
        break missingId;
      }

      id = R.id.news_description;
      TextView newsDescription = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsDescription == null) {
        break missingId;
      }

      id = R.id.news_image;
      ImageView newsImage = (ImageView) ViewLookups.findChildView(id, rootView);
      if (newsImage == null) {
        break missingId;
      }

      id = R.id.news_source;
      TextView newsSource = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsSource == null) {
        break missingId;
      }

      id = R.id.news_time;
      TextView newsTime = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsTime == null) {
        break missingId;
      }

      id = R.id.news_title;
      TextView newsTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsTitle == null) {
        break missingId;
      }

      return new ItemNewsCardEnhancedBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemNewsCardEnhancedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsCardEnhancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; attaching is done below only when asked, and then parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_news_card_enhanced, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
