/*
 * Holds the inflated root of the news shimmer placeholder layout, typed as a ShimmerFrameLayout.
 * Both inflate overloads inflate without attaching, add the root to the parent themselves when
 * asked, and then pass it to bind, which does the cast.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Binding for layout_news_shimmer_placeholder, which has no child views to verify.
 */
public final class LayoutNewsShimmerPlaceholderBinding {
  @NonNull
  public final ShimmerFrameLayout rootView;

  public LayoutNewsShimmerPlaceholderBinding(@NonNull ShimmerFrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public static LayoutNewsShimmerPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no parent layout params are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNewsShimmerPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than the parent. When
    // attachToParent is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_news_shimmer_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNewsShimmerPlaceholderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException unless the root is a ShimmerFrameLayout.
    return new LayoutNewsShimmerPlaceholderBinding((ShimmerFrameLayout) rootView);
  }

  @NonNull
  public ShimmerFrameLayout getRoot() {
    return rootView;
  }
}
