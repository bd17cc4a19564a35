package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;

/**
 * Binding for a layout with no bound children; it verifies the root type and keeps the root.
 */
public final class FragmentHomeSimpleBinding {
  @NonNull
  public final LinearLayout rootView;

  public FragmentHomeSimpleBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params; attaching is done below when requested.
    View root = inflater.inflate(R.layout.fragment_home_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeSimpleBinding bind(@NonNull View rootView) {
    // Explicit check so a null root fails with a named message rather than on the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The root must be a LinearLayout.
    LinearLayout root = (LinearLayout) rootView;

    // The binding holds no child views, only the root.
    return new FragmentHomeSimpleBinding(root);
  }
}
