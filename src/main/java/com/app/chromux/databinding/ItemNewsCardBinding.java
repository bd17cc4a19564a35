/*
 * Inflates the item_news_card layout and checks that it holds eight required child views and has a
 * CardView root. bind tries the ids in a set order, and the first one whose lookup returns null
 * ends the checks with a NullPointerException naming it; the inflate overloads build the view tree
 * and then hand it to bind.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class ItemNewsCardBinding {
  @NonNull
  public static ItemNewsCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each id is stored before its lookup so that the throw below can name whichever view was
      // missing.
      id = R.id.image;
      ImageView image = (ImageView) ViewLookups.findChildView(id, rootView);
      if (image == null) {
        break missingId;
      }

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

      id = R.id.news_source;
      TextView newsSource = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsSource == null) {
        break missingId;
      }

      id = R.id.news_title;
      TextView newsTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (newsTitle == null) {
        break missingId;
      }

      id = R.id.save_btn;
      ImageView saveBtn = (ImageView) ViewLookups.findChildView(id, rootView);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.share_button;
      ImageView shareButton = (ImageView) ViewLookups.findChildView(id, rootView);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = (TextView) ViewLookups.findChildView(id, rootView);
      if (time == null) {
        break missingId;
      }

      // The root is cast only after all eight lookups pass, so a missing child is reported before
      // a wrong root type would raise ClassCastException.
      CardView view = (CardView) rootView;
      return new ItemNewsCardBinding();
    }
    // getResourceName returns the package:type/entry form, so a missing share_button yields a
    // message ending in :id/share_button.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemNewsCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_news_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
