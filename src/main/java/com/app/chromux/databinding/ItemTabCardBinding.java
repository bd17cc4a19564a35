/*
 * Inflates item_tab_card and checks that a MaterialCardView root holds seven required views: two
 * image buttons, a favicon image, an indicator_active view and three text labels for time, title
 * and URL. bind looks them up by id in a fixed order and throws NullPointerException naming the
 * first one not found; both inflate overloads end in bind.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

public final class ItemTabCardBinding {
  @NonNull
  public static ItemTabCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_close_tab;
      // btn_close_tab must be an ImageButton in this layout, whereas item_tab_switcher casts the
      // same id name to ImageView.
      ImageButton btnCloseTab = (ImageButton) ViewLookups.findChildView(id, rootView);
      if (btnCloseTab == null) {
        break missingId;
      }

      id = R.id.btn_tab_more;
      ImageButton btnTabMore = (ImageButton) ViewLookups.findChildView(id, rootView);
      if (btnTabMore == null) {
        break missingId;
      }

      id = R.id.img_favicon;
      ImageView imgFavicon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (imgFavicon == null) {
        break missingId;
      }

      id = R.id.indicator_active;
      // indicator_active is kept as a plain View with no cast, so any widget type under that id
      // passes.
      View indicatorActive = ViewLookups.findChildView(id, rootView);
      if (indicatorActive == null) {
        break missingId;
      }

      id = R.id.txt_tab_time;
      TextView txtTabTime = (TextView) ViewLookups.findChildView(id, rootView);
      if (txtTabTime == null) {
        break missingId;
      }

      id = R.id.txt_tab_title;
      TextView txtTabTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (txtTabTitle == null) {
        break missingId;
      }

      id = R.id.txt_tab_url;
      TextView txtTabUrl = (TextView) ViewLookups.findChildView(id, rootView);
      if (txtTabUrl == null) {
        break missingId;
      }

      // Cast after all seven lookups, so a missing child is reported before a wrong root type.
      MaterialCardView view = (MaterialCardView) rootView;
      return new ItemTabCardBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemTabCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tab_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
