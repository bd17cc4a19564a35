/*
 * Inflates item_settings_switch and checks a LinearLayout root holding setting_description,
 * setting_icon, setting_switch and setting_title, the switch being a Material switch. bind runs
 * the four lookups in that order, then casts the root, and throws NullPointerException naming the
 * first missing id.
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
import com.google.android.material.switchmaterial.SwitchMaterial;

import unnamed.ViewLookups;

public final class ItemSettingsSwitchBinding {
  @NonNull
  public static ItemSettingsSwitchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      id = R.id.setting_switch;
      // Here setting_switch must be a SwitchMaterial, unlike the platform Switch that
      // item_settings uses under the same id name.
      SwitchMaterial settingSwitch = (SwitchMaterial) ViewLookups.findChildView(id, rootView);
      if (settingSwitch == null) {
        break missingId;
      }

      id = R.id.setting_title;
      TextView settingTitle = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingTitle == null) {
        break missingId;
      }

      // Only reached when all four views were found, so a missing child is reported ahead of a
      // wrong root type.
      LinearLayout view = (LinearLayout) rootView;
      return new ItemSettingsSwitchBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSettingsSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
