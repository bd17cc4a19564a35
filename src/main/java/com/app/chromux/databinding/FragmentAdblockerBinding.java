/*
 * Inflates the ad-blocker screen and exposes its ConstraintLayout root, shield image, three
 * switches and three status texts as final fields. bind finds each view by ID, throws on the first
 * one missing, and passes the found views to the constructor; getRoot returns the root. A header
 * layout must also be present, but it is not stored.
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
import com.google.android.material.switchmaterial.SwitchMaterial;

import unnamed.ViewLookups;

public final class FragmentAdblockerBinding {
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Holds the view with ID switch_adblock_global; field names differ from the layout IDs, so the
     * bind call below is where each ID is paired with its field.
     */
    @NonNull
    public final SwitchMaterial adblockGlobalSwitch;

    @NonNull
    public final TextView adsBlockedText;

    @NonNull
    public final TextView dataSavedText;

    @NonNull
    public final ImageView shieldImage;

    @NonNull
    public final SwitchMaterial socialSwitch;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final SwitchMaterial youtubeSwitch;

    /**
     * The parameter order (image, three switches, three texts) differs from the field declaration
     * order. bind passes arguments in this parameter order, so reordering either side would swap
     * views of the same type without a compile error.
     */
    public FragmentAdblockerBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView shieldImage, @NonNull SwitchMaterial adblockGlobalSwitch,
            @NonNull SwitchMaterial socialSwitch, @NonNull SwitchMaterial youtubeSwitch,
            @NonNull TextView adsBlockedText, @NonNull TextView dataSavedText,
            @NonNull TextView statusText) {
        this.rootView = rootView;
        this.adblockGlobalSwitch = adblockGlobalSwitch;
        this.adsBlockedText = adsBlockedText;
        this.dataSavedText = dataSavedText;
        this.shieldImage = shieldImage;
        this.socialSwitch = socialSwitch;
        this.statusText = statusText;
        this.youtubeSwitch = youtubeSwitch;
    }

    @NonNull
    public static FragmentAdblockerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAdblockerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is deferred to addView so root is the fragment layout's own root; a true
        // attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_adblocker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAdblockerBinding bind(@NonNull View rootView) {
        int id;
        // id is set before every lookup, so the throw below names the first view that was not
        // found.
        missingId: {
            // header_layout is checked first and breaks out like any other missing view, though
            // bind does not pass it to the constructor.
            id = R.id.header_layout;
            LinearLayout headerLayout = ViewLookups.findChildView(R.id.header_layout, rootView);
            if (headerLayout == null) {
                break missingId;
            }
            id = R.id.img_shield;
            ImageView imgShield = ViewLookups.findChildView(R.id.img_shield, rootView);
            if (imgShield == null) {
                break missingId;
            }
            id = R.id.switch_adblock_global;
            SwitchMaterial switchAdblockGlobal = ViewLookups.findChildView(R.id.switch_adblock_global, rootView);
            if (switchAdblockGlobal == null) {
                break missingId;
            }
            id = R.id.switch_social;
            SwitchMaterial switchSocial = ViewLookups.findChildView(R.id.switch_social, rootView);
            if (switchSocial == null) {
                break missingId;
            }
            id = R.id.switch_youtube;
            SwitchMaterial switchYoutube = ViewLookups.findChildView(R.id.switch_youtube, rootView);
            if (switchYoutube == null) {
                break missingId;
            }
            id = R.id.txt_ads_blocked;
            TextView txtAdsBlocked = ViewLookups.findChildView(R.id.txt_ads_blocked, rootView);
            if (txtAdsBlocked == null) {
                break missingId;
            }
            id = R.id.txt_data_saved;
            TextView txtDataSaved = ViewLookups.findChildView(R.id.txt_data_saved, rootView);
            if (txtDataSaved == null) {
                break missingId;
            }
            id = R.id.txt_status;
            TextView txtStatus = ViewLookups.findChildView(R.id.txt_status, rootView);
            if (txtStatus == null) {
                break missingId;
            }
            // Arguments follow the constructor's parameter order, so txt_ads_blocked goes to
            // adsBlockedText and txt_status goes to statusText. The cast throws ClassCastException
            // if the root is not a ConstraintLayout.
            return new FragmentAdblockerBinding((ConstraintLayout) rootView, imgShield,
                    switchAdblockGlobal, switchSocial, switchYoutube, txtAdsBlocked, txtDataSaved,
                    txtStatus);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
