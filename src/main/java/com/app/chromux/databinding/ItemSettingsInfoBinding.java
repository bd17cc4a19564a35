/*
 * Inflates item_settings_info and verifies a LinearLayout root with setting_icon, setting_title
 * and setting_value inside it. bind checks the three ids in that order, then the root type, and
 * throws NullPointerException naming the first id whose lookup returns null.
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

public final class ItemSettingsInfoBinding {
  @NonNull
  public static ItemSettingsInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      // Last child check; if it passes, only the root cast below can still fail.
      id = R.id.setting_value;
      TextView settingValue = (TextView) ViewLookups.findChildView(id, rootView);
      if (settingValue == null) {
        break missingId;
      }

      LinearLayout view = (LinearLayout) rootView;
      return new ItemSettingsInfoBinding();
    }
    // Example: with setting_value absent, both earlier lookups pass, id holds setting_value, and
    // its resource name ends the message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSettingsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The one-argument overload calls this with a null parent and false, so no addView happens.
   */
  @NonNull
  public static ItemSettingsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_settings_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
