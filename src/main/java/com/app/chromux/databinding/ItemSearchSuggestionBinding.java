/*
 * Inflates item_search_suggestion and verifies it has an icon_trending image and a text_suggestion
 * label under a LinearLayout root. bind checks the two ids in turn, then the root type, and throws
 * naming the first missing view.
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

public final class ItemSearchSuggestionBinding {
  @NonNull
  public static ItemSearchSuggestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still identifies the view
      // that was not found.
      id = R.id.icon_trending;
      ImageView iconTrending = (ImageView) ViewLookups.findChildView(id, rootView);
      if (iconTrending == null) {
        break missingId;
      }

      id = R.id.text_suggestion;
      TextView textSuggestion = (TextView) ViewLookups.findChildView(id, rootView);
      if (textSuggestion == null) {
        break missingId;
      }

      // Cast after both lookups: a missing child is reported ahead of a wrong root type.
      LinearLayout view = (LinearLayout) rootView;
      return new ItemSearchSuggestionBinding();
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }

  @NonNull
  public static ItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
