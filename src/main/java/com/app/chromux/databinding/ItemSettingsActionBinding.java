/*
 * Inflates item_settings_action and requires three children, setting_description, setting_icon and
 * setting_title, under a LinearLayout root. Both inflate overloads go through bind, which checks
 * those ids in that order and returns a new binding only when all are present.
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

import unnamed.ViewLookups;

public final class ItemSettingsActionBinding {
  @NonNull
  public static ItemSettingsActionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of these checks decides which view the error names when several are missing:
      // description is reported before icon or title.
      id = R.id.setting_description;
      TextView settingDescription = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingDescription == null) {
        break missingId;
      }

      id = R.id.setting_icon;
      ImageView settingIcon = (ImageView) ViewLookups.findChildView(id, rootView);
      if (settingIcon == null) {
        break missingId;
      }

      id = R.id.setting_title;
      TextView settingTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingTitle == null) {
        break missingId;
      }

      LinearLayout view = (LinearLayout) rootView;
      return new ItemSettingsActionBinding();
    }
    // For a missing setting_icon the message reads as the fixed prefix followed by the full
    // resource name of that id.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSettingsActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
