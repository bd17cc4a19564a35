/*
 * Inflates the add-bookmark dialog and checks that it has a title and a URL TextInputLayout under
 * a LinearLayout root, throwing on the first one missing. The returned binding holds no views.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.chromux.R;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.ViewLookups;

public final class DialogAddBookmarkBinding {
    @NonNull
    public static DialogAddBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAddBookmarkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach off, root is the dialog layout itself; it is attached by hand below, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_add_bookmark, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAddBookmarkBinding bind(@NonNull View rootView) {
        int id;
        // The title field is checked before the URL field; if both are absent, id is still
        // R.id.input_title when the block is left, so only the title is named.
        missingId: {
            id = R.id.input_title;
            TextInputLayout inputTitle = ViewLookups.findChildView(R.id.input_title, rootView);
            if (inputTitle == null) {
                break missingId;
            }
            id = R.id.input_url;
            TextInputLayout inputUrl = ViewLookups.findChildView(R.id.input_url, rootView);
            if (inputUrl == null) {
                break missingId;
            }
            // The root view must be a LinearLayout
            LinearLayout rootLayout = (LinearLayout) rootView;
            return new DialogAddBookmarkBinding();
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
