/*
 * Inflates the splash layout and wraps its ConstraintLayout root, footer, logo and title in final
 * fields. inflate creates the view tree, and bind finds each child by ID in footer, logo, title
 * order and constructs the binding. getRoot hands back the root.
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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class ActivitySplashBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout splashFooter;

    @NonNull
    public final ImageView splashLogo;

    @NonNull
    public final TextView splashTitle;

    /**
     * bind passes views it found under one root, so a binding built by bind refers to a single
     * inflated tree.
     */
    public ActivitySplashBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout splashFooter, @NonNull ImageView splashLogo,
            @NonNull TextView splashTitle) {
        this.rootView = rootView;
        this.splashFooter = splashFooter;
        this.splashLogo = splashLogo;
        this.splashTitle = splashTitle;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach stays false here so the returned view is the layout root rather than parent;
        // addView then attaches it when asked, which requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View rootView) {
        int id;
        // The first lookup that returns null breaks out with id still set to that view's ID; if
        // the footer and logo exist but the title does not, the message names the resource for
        // R.id.splash_title.
        missingId: {
            id = R.id.splash_footer;
            LinearLayout splashFooter = ViewLookups.findChildView(R.id.splash_footer, rootView);
            if (splashFooter == null) {
                break missingId;
            }
            id = R.id.splash_logo;
            ImageView splashLogo = ViewLookups.findChildView(R.id.splash_logo, rootView);
            if (splashLogo == null) {
                break missingId;
            }
            id = R.id.splash_title;
            TextView splashTitle = ViewLookups.findChildView(R.id.splash_title, rootView);
            if (splashTitle == null) {
                break missingId;
            }
            // The cast throws ClassCastException, not the missing-view exception, if the layout
            // root is not a ConstraintLayout.
            return new ActivitySplashBinding((ConstraintLayout) rootView, splashFooter, splashLogo,
                    splashTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
