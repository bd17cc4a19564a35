/*
 * Inflates the settings layout and verifies that it holds an app bar, a fragment container and a
 * toolbar under a CoordinatorLayout root. Both inflate overloads lead to bind, which checks the
 * views in a fixed order and throws on the first one that is absent. The returned binding exposes
 * no views.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;

import com.app.chromux.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import unnamed.ViewLookups;

public final class ActivitySettingsBinding {
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach off and adding the view afterwards keeps root as the layout's own
        // root, which bind needs; the parent only supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so a break leaves it holding the first missing view's ID;
        // for example, it holds R.id.settings_container when that view is absent but the app bar
        // exists.
        missingId: {
            id = R.id.app_bar_layout;
            AppBarLayout appBarLayout = ViewLookups.findChildView(R.id.app_bar_layout, rootView);
            if (appBarLayout == null) {
                break missingId;
            }
            id = R.id.settings_container;
            FragmentContainerView settingsContainer = ViewLookups.findChildView(R.id.settings_container, rootView);
            if (settingsContainer == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewLookups.findChildView(R.id.toolbar, rootView);
            if (toolbar == null) {
                break missingId;
            }
            // The root view must be a CoordinatorLayout
            CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;
            return new ActivitySettingsBinding();
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
