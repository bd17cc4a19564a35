/*
 * Inflates item_news_card_skeleton, a layout with no required child views, so bind only checks
 * that the root exists and is a CardView.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.app.chromux.R;

public final class ItemNewsCardSkeletonBinding {
  @NonNull
  public static ItemNewsCardSkeletonBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast, since casting null never fails.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CardView view = (CardView) rootView;
    return new ItemNewsCardSkeletonBinding();
  }

  @NonNull
  public static ItemNewsCardSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsCardSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for layout params but added only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_news_card_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
