/*
 * Inflates item_news_card_video and checks that its root is a MaterialCardView holding four
 * required views, video_channel, video_play_icon, video_thumbnail and video_title. bind looks them
 * up by id in that order and throws NullPointerException naming the first one absent.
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

public final class ItemNewsCardVideoBinding {
  @NonNull
  public static ItemNewsCardVideoBinding bind(@NonNull View rootView) {
    // The root type is checked first, so a wrong root throws ClassCastException regardless of its
    // children.
    MaterialCardView view = (MaterialCardView) rootView;

    int id;
    missingId: {
      id = R.id.video_channel;
      TextView videoChannel = (TextView) ViewLookups.findChildView(id, rootView);
      if (videoChannel == null) {
        break missingId;
      }

      id = R.id.video_play_icon;
      ImageView videoPlayIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (videoPlayIcon == null) {
        break missingId;
      }

      id = R.id.video_thumbnail;
      ImageView videoThumbnail = (ImageView) ViewLookups.findChildView(id, rootView);
      if (videoThumbnail == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (videoTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null; any break skips to the throw below.
      return new ItemNewsCardVideoBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemNewsCardVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsCardVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Example: inflate(inflater, list, true) inflates with list's layout params, adds the root to
    // list, then binds it.
    View root = inflater.inflate(R.layout.item_news_card_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
