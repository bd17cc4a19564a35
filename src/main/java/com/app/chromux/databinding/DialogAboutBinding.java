/*
 * Inflates the about dialog layout and checks for a policy button, a version chip and a logo image
 * under a LinearLayout root. bind stops at the first missing view and throws; otherwise it returns
 * a binding with no fields.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;

import unnamed.ViewLookups;

public final class DialogAboutBinding {
    @NonNull
    public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView so root stays the dialog's own root; a true attachToParent
        // requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAboutBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is policy button, version chip, logo; id tracks the current one, so a
        // layout lacking both the chip and the logo reports R.id.chip_version.
        missingId: {
            id = R.id.btn_policy;
            MaterialButton btnPolicy = ViewLookups.findChildView(R.id.btn_policy, rootView);
            if (btnPolicy == null) {
                break missingId;
            }
            id = R.id.chip_version;
            Chip chipVersion = ViewLookups.findChildView(R.id.chip_version, rootView);
            if (chipVersion == null) {
                break missingId;
            }
            id = R.id.img_logo;
            ShapeableImageView imgLogo = ViewLookups.findChildView(R.id.img_logo, rootView);
            if (imgLogo == null) {
                break missingId;
            }
            // The root view must be a LinearLayout
            LinearLayout rootLayout = (LinearLayout) rootView;
            return new DialogAboutBinding();
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
