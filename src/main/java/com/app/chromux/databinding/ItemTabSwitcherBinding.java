/*
 * Inflates item_tab_switcher and checks that a MaterialCardView root holds seven views: four
 * images, a tab_header LinearLayout, a txt_tab_title label and a plain view_placeholder_bg view.
 * bind tries each id in a fixed order and either returns a new binding or throws
 * NullPointerException naming the first missing view.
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

public final class ItemTabSwitcherBinding {
  @NonNull
  public static ItemTabSwitcherBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked before the root cast, so if btn_close_tab is missing that is reported even when
      // the root has the wrong type.
      id = R.id.btn_close_tab;
      ImageView btnCloseTab = (ImageView) ViewLookups.findChildView(id, rootView);
      if (btnCloseTab == null) {
        break missingId;
      }

      // Sits after the first lookup only: once btn_close_tab is found, a root that is not a
      // MaterialCardView throws ClassCastException before the other six views are checked.
      MaterialCardView view = (MaterialCardView) rootView;

      id = R.id.img_favicon;
      ImageView imgFavicon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (imgFavicon == null) {
        break missingId;
      }

      id = R.id.img_placeholder_icon;
      ImageView imgPlaceholderIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (imgPlaceholderIcon == null) {
        break missingId;
      }

      id = R.id.img_tab_preview;
      ImageView imgTabPreview = (ImageView) ViewLookups.findChildView(id, rootView);
      if (imgTabPreview == null) {
        break missingId;
      }

      id = R.id.tab_header;
      LinearLayout tabHeader = (LinearLayout) ViewLookups.findChildView(id, rootView);
      if (tabHeader == null) {
        break missingId;
      }

      id = R.id.txt_tab_title;
      TextView txtTabTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (txtTabTitle == null) {
        break missingId;
      }

      id = R.id.view_placeholder_bg;
      // No cast, so any View subclass under view_placeholder_bg satisfies the check.
      View viewPlaceholderBg = ViewLookups.findChildView(id, rootView);
      if (viewPlaceholderBg == null) {
        break missingId;
      }

      return new ItemTabSwitcherBinding();
    }
    // Example: with img_tab_preview absent, id holds that id when the block is left, and the
    // message ends with its resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemTabSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tab_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
