/*
 * Inflates the home bottom-sheet menu and checks that it holds twelve buttons and three switches
 * under a NestedScrollView root. Both inflate overloads delegate to bind, which looks each view up
 * by ID in a fixed order and throws on the first absent view. The order is buttons alphabetical by
 * ID, then switches. The binding it returns carries no references, so callers get only the
 * guarantee that the whole menu is present.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import unnamed.ViewLookups;

public final class BottomSheetHomeMenuBinding {
    /**
     * With no parent, layout_* attributes on the menu's root are not turned into layout
     * parameters.
     */
    @NonNull
    public static BottomSheetHomeMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetHomeMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is only used for layout parameters here; attaching afterwards keeps root as
        // the menu's own root rather than the parent that inflate would return when attaching.
        View root = inflater.inflate(R.layout.bottom_sheet_home_menu, parent, false);
        // A true attachToParent needs a non-null parent, otherwise addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetHomeMenuBinding bind(@NonNull View rootView) {
        int id;
        // The label marks the success path; each null result breaks out with id already set to the
        // ID just searched, so only the first missing view is reported.
        missingId: {
            id = R.id.btn_menu_about;
            MaterialButton btnMenuAbout = ViewLookups.findChildView(R.id.btn_menu_about, rootView);
            if (btnMenuAbout == null) {
                break missingId;
            }
            id = R.id.btn_menu_adblock;
            MaterialButton btnMenuAdblock = ViewLookups.findChildView(R.id.btn_menu_adblock, rootView);
            if (btnMenuAdblock == null) {
                break missingId;
            }
            id = R.id.btn_menu_back;
            MaterialButton btnMenuBack = ViewLookups.findChildView(R.id.btn_menu_back, rootView);
            if (btnMenuBack == null) {
                break missingId;
            }
            id = R.id.btn_menu_bookmarks;
            MaterialButton btnMenuBookmarks = ViewLookups.findChildView(R.id.btn_menu_bookmarks, rootView);
            if (btnMenuBookmarks == null) {
                break missingId;
            }
            id = R.id.btn_menu_downloads;
            MaterialButton btnMenuDownloads = ViewLookups.findChildView(R.id.btn_menu_downloads, rootView);
            if (btnMenuDownloads == null) {
                break missingId;
            }
            id = R.id.btn_menu_forward;
            MaterialButton btnMenuForward = ViewLookups.findChildView(R.id.btn_menu_forward, rootView);
            if (btnMenuForward == null) {
                break missingId;
            }
            id = R.id.btn_menu_history;
            MaterialButton btnMenuHistory = ViewLookups.findChildView(R.id.btn_menu_history, rootView);
            if (btnMenuHistory == null) {
                break missingId;
            }
            id = R.id.btn_menu_incognito;
            MaterialButton btnMenuIncognito = ViewLookups.findChildView(R.id.btn_menu_incognito, rootView);
            if (btnMenuIncognito == null) {
                break missingId;
            }
            id = R.id.btn_menu_new_tab;
            MaterialButton btnMenuNewTab = ViewLookups.findChildView(R.id.btn_menu_new_tab, rootView);
            if (btnMenuNewTab == null) {
                break missingId;
            }
            id = R.id.btn_menu_print;
            MaterialButton btnMenuPrint = ViewLookups.findChildView(R.id.btn_menu_print, rootView);
            if (btnMenuPrint == null) {
                break missingId;
            }
            id = R.id.btn_menu_settings;
            MaterialButton btnMenuSettings = ViewLookups.findChildView(R.id.btn_menu_settings, rootView);
            if (btnMenuSettings == null) {
                break missingId;
            }
            id = R.id.btn_menu_vault;
            MaterialButton btnMenuVault = ViewLookups.findChildView(R.id.btn_menu_vault, rootView);
            if (btnMenuVault == null) {
                break missingId;
            }
            // Switch checks run only after all twelve buttons are found, so a layout missing both
            // btn_menu_print and switch_dark_mode reports btn_menu_print.
            id = R.id.switch_background_play;
            MaterialSwitch switchBackgroundPlay = ViewLookups.findChildView(R.id.switch_background_play, rootView);
            if (switchBackgroundPlay == null) {
                break missingId;
            }
            id = R.id.switch_dark_mode;
            MaterialSwitch switchDarkMode = ViewLookups.findChildView(R.id.switch_dark_mode, rootView);
            if (switchDarkMode == null) {
                break missingId;
            }
            id = R.id.switch_desktop_mode;
            MaterialSwitch switchDesktopMode = ViewLookups.findChildView(R.id.switch_desktop_mode, rootView);
            if (switchDesktopMode == null) {
                break missingId;
            }
            // The root view must be a NestedScrollView
            NestedScrollView rootLayout = (NestedScrollView) rootView;
            return new BottomSheetHomeMenuBinding();
        }
        // getResourceName gives the package:type/entry name for the stored ID, so the message
        // shows a readable name rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
