/*
 * Inflates item_news_skeleton, which bind treats as a CardView with no required children, so only
 * the root itself is checked.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.app.chromux.R;

public final class ItemNewsSkeletonBinding {
  @NonNull
  public static ItemNewsSkeletonBinding bind(@NonNull View rootView) {
    // An explicit check is needed because no lookup dereferences rootView and a null cast would
    // succeed.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CardView view = (CardView) rootView;
    return new ItemNewsSkeletonBinding();
  }

  @NonNull
  public static ItemNewsSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_news_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
