/*
 * Inflates the search-history dialog and checks that it contains one TextInputLayout, the search
 * input, under a LinearLayout root. bind throws a NullPointerException naming that ID when the
 * input is absent. The binding returned on success carries no views.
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

public final class DialogSearchHistoryBinding {
    @NonNull
    public static DialogSearchHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSearchHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach stays false so bind gets the layout root; addView attaches it afterwards and
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_search_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSearchHistoryBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.input_search;
            TextInputLayout inputSearch = ViewLookups.findChildView(R.id.input_search, rootView);
            if (inputSearch == null) {
                break missingId;
            }
            // The root view must be a LinearLayout
            LinearLayout rootLayout = (LinearLayout) rootView;
            return new DialogSearchHistoryBinding();
        }
        // Reached only through the break, when id still holds R.id.input_search.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
