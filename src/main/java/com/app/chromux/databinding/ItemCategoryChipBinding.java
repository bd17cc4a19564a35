/*
 * Inflates or binds a single category chip layout whose root must itself be a Chip. bind rejects a
 * null root with a NullPointerException and a non-Chip root with a ClassCastException.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.chip.Chip;

public final class ItemCategoryChipBinding {
  @NonNull
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryChipBinding bind(@NonNull View rootView) {
    // There are no child lookups here, so this explicit check is the only null guard and names the
    // parameter rather than a resource.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Fails fast if the root view has an unexpected type.
    Chip root = (Chip) rootView;
    return new ItemCategoryChipBinding();
  }
}
