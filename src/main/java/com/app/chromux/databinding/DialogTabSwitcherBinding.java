/*
 * Inflates the tab-switcher dialog and verifies eight views under a ConstraintLayout root: three
 * buttons, a search field and its container, a title, a tab count and the tab list. Both inflate
 * overloads end in bind, which checks the IDs in alphabetical order and throws on the first one
 * missing. The returned binding holds no views, so callers learn only that the layout is complete.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;

import unnamed.ViewLookups;

public final class DialogTabSwitcherBinding {
    @NonNull
    public static DialogTabSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogTabSwitcherBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only shapes layout parameters; adding the view by hand afterwards keeps root
        // as the dialog's own root, and requires parent to be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.dialog_tab_switcher, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogTabSwitcherBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup first records its ID in id, so a break names the first absent view; for
        // example, a layout lacking recycler_tabs and txt_tab_count reports R.id.recycler_tabs.
        missingId: {
            id = R.id.btn_close_all;
            MaterialButton btnCloseAll = ViewLookups.findChildView(R.id.btn_close_all, rootView);
            if (btnCloseAll == null) {
                break missingId;
            }
            id = R.id.btn_close_dialog;
            // The close-dialog control is an ImageButton, while close-all and new-tab are
            // MaterialButtons.
            ImageButton btnCloseDialog = ViewLookups.findChildView(R.id.btn_close_dialog, rootView);
            if (btnCloseDialog == null) {
                break missingId;
            }
            id = R.id.btn_new_tab;
            MaterialButton btnNewTab = ViewLookups.findChildView(R.id.btn_new_tab, rootView);
            if (btnNewTab == null) {
                break missingId;
            }
            id = R.id.et_search_tabs;
            EditText etSearchTabs = ViewLookups.findChildView(R.id.et_search_tabs, rootView);
            if (etSearchTabs == null) {
                break missingId;
            }
            id = R.id.lbl_title;
            TextView lblTitle = ViewLookups.findChildView(R.id.lbl_title, rootView);
            if (lblTitle == null) {
                break missingId;
            }
            id = R.id.recycler_tabs;
            RecyclerView recyclerTabs = ViewLookups.findChildView(R.id.recycler_tabs, rootView);
            if (recyclerTabs == null) {
                break missingId;
            }
            id = R.id.search_container_tabs;
            FrameLayout searchContainerTabs = ViewLookups.findChildView(R.id.search_container_tabs, rootView);
            if (searchContainerTabs == null) {
                break missingId;
            }
            id = R.id.txt_tab_count;
            TextView txtTabCount = ViewLookups.findChildView(R.id.txt_tab_count, rootView);
            if (txtTabCount == null) {
                break missingId;
            }
            // The root view must be a ConstraintLayout
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;
            return new DialogTabSwitcherBinding();
        }
        // Converts the recorded ID to its resource name so the exception message names the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
