/*
 * Inflates the item_media layout and verifies it: bind requires a FrameLayout root and five child
 * views, found by id in a fixed order, and both inflate overloads end in bind. Each lookup sets id
 * first, so a failure can report which view was missing.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class ItemMediaBinding {
  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // Casting first means a root of another type fails with ClassCastException before any child is
    // checked.
    FrameLayout view = (FrameLayout) rootView;

    int id;
    // Breaking out of this block skips the return and reaches the throw, with id still holding the
    // view that was not found.
    missingId: {
      id = R.id.media_duration;
      TextView mediaDuration = (TextView) ViewLookups.findChildView(id, rootView);
      if (mediaDuration == null) {
        break missingId;
      }

      id = R.id.media_subtitle;
      TextView mediaSubtitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (mediaSubtitle == null) {
        break missingId;
      }

      id = R.id.media_thumbnail;
      ImageView mediaThumbnail = (ImageView) ViewLookups.findChildView(id, rootView);
      if (mediaThumbnail == null) {
        break missingId;
      }

      id = R.id.media_title;
      TextView mediaTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (mediaTitle == null) {
        break missingId;
      }

      id = R.id.media_type_icon;
      ImageView mediaTypeIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (mediaTypeIcon == null) {
        break missingId;
      }

      return new ItemMediaBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater size the root from the parent's layout params, while
    // attachToRoot false leaves adding it to the next step.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
