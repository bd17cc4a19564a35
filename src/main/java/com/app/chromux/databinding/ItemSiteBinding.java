/*
 * Inflates item_site and checks a LinearLayout root containing a card_site FrameLayout, a
 * site_icon image and a site_name text. bind looks the three up by id in that order and returns a
 * new binding only if all exist.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class ItemSiteBinding {
  @NonNull
  public static ItemSiteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.card_site;
      // The child is cast to FrameLayout, so a view of another type under card_site throws
      // ClassCastException rather than being reported missing.
      FrameLayout cardSite = (FrameLayout) ViewLookups.findChildView(id, rootView);
      if (cardSite == null) {
        break missingId;
      }

      id = R.id.site_icon;
      ImageView siteIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (siteIcon == null) {
        break missingId;
      }

      id = R.id.site_name;
      TextView siteName = (TextView) ViewLookups.findChildView(id, rootView);
      if (siteName == null) {
        break missingId;
      }

      LinearLayout view = (LinearLayout) rootView;
      return new ItemSiteBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent gives the root its layout params even when it is not attached.
    View root = inflater.inflate(R.layout.item_site, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
