/*
 * Inflates or binds the simple fragment layout, checking that message_text and then title_text
 * exist and that the root is a LinearLayout before returning a binding. A missing view raises a
 * NullPointerException naming its id.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class FragmentSimpleBinding {
  @NonNull
  public static FragmentSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself, so bind receives the layout root; an attachToParent of
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimpleBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    // message_text is checked before title_text, so with both absent only message_text is named.
    missingId: {
      TextView messageText = (TextView) ViewLookups.findView(R.id.message_text, rootView);
      if (messageText == null) {
        id = R.id.message_text;
        break missingId;
      }

      TextView titleText = (TextView) ViewLookups.findView(R.id.title_text, rootView);
      if (titleText == null) {
        id = R.id.title_text;
        break missingId;
      }

      // Fails fast if the root view has an unexpected type.
      LinearLayout root = (LinearLayout) rootView;
      return new FragmentSimpleBinding();
    }
    // Only a break reaches this point, so id always names the missing view when getResourceName
    // builds the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
