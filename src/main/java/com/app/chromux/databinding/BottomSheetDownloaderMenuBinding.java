/*
 * Inflates the downloader bottom-sheet menu and checks that it contains four MaterialButtons under
 * a LinearLayout root. bind looks the buttons up in the order facebook, instagram, tiktok, youtube
 * and stops at the first one missing. A successful return only confirms the layout's shape, since
 * the binding holds no views.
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

import unnamed.ViewLookups;

public final class BottomSheetDownloaderMenuBinding {
    @NonNull
    public static BottomSheetDownloaderMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetDownloaderMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so root is the layout's own root; addView below does the attaching and
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.bottom_sheet_downloader_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetDownloaderMenuBinding bind(@NonNull View rootView) {
        int id;
        // Breaking this labelled block skips the return and reaches the throw; because id is
        // updated before each lookup, it names the missing button, for example R.id.btn_dl_tiktok
        // when only that one is absent.
        missingId: {
            id = R.id.btn_dl_facebook;
            MaterialButton btnDlFacebook = ViewLookups.findChildView(R.id.btn_dl_facebook, rootView);
            if (btnDlFacebook == null) {
                break missingId;
            }
            id = R.id.btn_dl_instagram;
            MaterialButton btnDlInstagram = ViewLookups.findChildView(R.id.btn_dl_instagram, rootView);
            if (btnDlInstagram == null) {
                break missingId;
            }
            id = R.id.btn_dl_tiktok;
            MaterialButton btnDlTiktok = ViewLookups.findChildView(R.id.btn_dl_tiktok, rootView);
            if (btnDlTiktok == null) {
                break missingId;
            }
            id = R.id.btn_dl_youtube;
            MaterialButton btnDlYoutube = ViewLookups.findChildView(R.id.btn_dl_youtube, rootView);
            if (btnDlYoutube == null) {
                break missingId;
            }
            // The root view must be a LinearLayout
            LinearLayout rootLayout = (LinearLayout) rootView;
            return new BottomSheetDownloaderMenuBinding();
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
