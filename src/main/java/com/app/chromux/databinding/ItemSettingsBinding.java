/*
 * Inflates item_settings and checks that the root is a MaterialCardView containing five views: a
 * chevron and an icon image, a summary and a title text, and a platform Switch. bind casts the
 * root first, then looks up each id in order, and throws NullPointerException naming the first one
 * it cannot find.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.card.MaterialCardView;

import unnamed.ViewLookups;

public final class ItemSettingsBinding {
  @NonNull
  public static ItemSettingsBinding bind(@NonNull View rootView) {
    // Done before the lookups, so a root of another type throws ClassCastException even if
    // children are missing too.
    MaterialCardView view = (MaterialCardView) rootView;

    int id;
    missingId: {
      id = R.id.setting_chevron;
      ImageView settingChevron = (ImageView) ViewLookups.findChildView(id, rootView);
      if (settingChevron == null) {
        break missingId;
      }

      id = R.id.setting_icon;
      ImageView settingIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (settingIcon == null) {
        break missingId;
      }

      id = R.id.setting_summary;
      TextView settingSummary = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingSummary == null) {
        break missingId;
      }

      id = R.id.setting_switch;
      // This layout expects android.widget.Switch under setting_switch; a different widget class
      // there would fail the cast with ClassCastException.
      Switch settingSwitch = (Switch) ViewLookups.findChildView(id, rootView);
      if (settingSwitch == null) {
        break missingId;
      }

      id = R.id.setting_title;
      TextView settingTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingTitle == null) {
        break missingId;
      }

      return new ItemSettingsBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the view is returned unattached unless attachToParent asks
    // for addView below.
    View root = inflater.inflate(R.layout.item_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
