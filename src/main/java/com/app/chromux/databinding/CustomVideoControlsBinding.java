/*
 * Inflates the custom video player controls and checks for eleven MaterialButtons, a back
 * ImageButton, a title overlay and three Media3 views under a LinearLayout root. bind walks the
 * IDs in a fixed order, checks the root type partway through, and throws on the first view it
 * cannot find. The returned binding holds no views, so a normal return only confirms the layout's
 * structure.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;

import com.app.chromux.R;
import com.google.android.material.button.MaterialButton;

import unnamed.ViewLookups;

public final class CustomVideoControlsBinding {
    @NonNull
    public static CustomVideoControlsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomVideoControlsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so root is the controls' own root; the parent only contributes layout
        // parameters until addView attaches it.
        View root = inflater.inflate(R.layout.custom_video_controls, parent, false);
        // A true attachToParent with a null parent fails in addView with a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomVideoControlsBinding bind(@NonNull View rootView) {
        int id;
        // id is assigned before every lookup, so breaking out leaves it naming the view that was
        // not found.
        missingId: {
            id = R.id.btn_bg_play;
            MaterialButton btnBgPlay = ViewLookups.findChildView(R.id.btn_bg_play, rootView);
            if (btnBgPlay == null) {
                break missingId;
            }
            id = R.id.btn_fullscreen;
            MaterialButton btnFullscreen = ViewLookups.findChildView(R.id.btn_fullscreen, rootView);
            if (btnFullscreen == null) {
                break missingId;
            }
            id = R.id.btn_next;
            MaterialButton btnNext = ViewLookups.findChildView(R.id.btn_next, rootView);
            if (btnNext == null) {
                break missingId;
            }
            id = R.id.btn_play_pause;
            MaterialButton btnPlayPause = ViewLookups.findChildView(R.id.btn_play_pause, rootView);
            if (btnPlayPause == null) {
                break missingId;
            }
            id = R.id.btn_prev;
            MaterialButton btnPrev = ViewLookups.findChildView(R.id.btn_prev, rootView);
            if (btnPrev == null) {
                break missingId;
            }
            id = R.id.btn_quality;
            MaterialButton btnQuality = ViewLookups.findChildView(R.id.btn_quality, rootView);
            if (btnQuality == null) {
                break missingId;
            }
            id = R.id.btn_resize;
            MaterialButton btnResize = ViewLookups.findChildView(R.id.btn_resize, rootView);
            if (btnResize == null) {
                break missingId;
            }
            id = R.id.btn_rotation;
            MaterialButton btnRotation = ViewLookups.findChildView(R.id.btn_rotation, rootView);
            if (btnRotation == null) {
                break missingId;
            }
            id = R.id.btn_screenshot;
            MaterialButton btnScreenshot = ViewLookups.findChildView(R.id.btn_screenshot, rootView);
            if (btnScreenshot == null) {
                break missingId;
            }
            id = R.id.btn_speed;
            MaterialButton btnSpeed = ViewLookups.findChildView(R.id.btn_speed, rootView);
            if (btnSpeed == null) {
                break missingId;
            }
            id = R.id.btn_subtitle;
            MaterialButton btnSubtitle = ViewLookups.findChildView(R.id.btn_subtitle, rootView);
            if (btnSubtitle == null) {
                break missingId;
            }
            // The back control is looked up as an ImageButton, unlike the other controls, which
            // are MaterialButtons.
            id = R.id.btn_video_back;
            ImageButton btnVideoBack = ViewLookups.findChildView(R.id.btn_video_back, rootView);
            if (btnVideoBack == null) {
                break missingId;
            }
            // The root view must be a LinearLayout
            LinearLayout controlsRoot = (LinearLayout) rootView;
            // These IDs come from the Media3 UI library's R class, not the app's, so the layout
            // must give these views the library IDs for the lookups to succeed.
            id = androidx.media3.ui.R.id.exo_duration;
            TextView exoDuration = ViewLookups.findChildView(androidx.media3.ui.R.id.exo_duration, rootView);
            if (exoDuration == null) {
                break missingId;
            }
            id = androidx.media3.ui.R.id.exo_position;
            TextView exoPosition = ViewLookups.findChildView(androidx.media3.ui.R.id.exo_position, rootView);
            if (exoPosition == null) {
                break missingId;
            }
            id = androidx.media3.ui.R.id.exo_progress;
            DefaultTimeBar exoProgress = ViewLookups.findChildView(androidx.media3.ui.R.id.exo_progress, rootView);
            if (exoProgress == null) {
                break missingId;
            }
            // The title overlay is checked last, after the Media3 views, so a missing overlay is
            // reported only when the duration, position and progress views all exist.
            id = R.id.tv_video_title_overlay;
            TextView tvVideoTitleOverlay = ViewLookups.findChildView(R.id.tv_video_title_overlay, rootView);
            if (tvVideoTitleOverlay == null) {
                break missingId;
            }
            return new CustomVideoControlsBinding();
        }
        // Resolves the stored integer to its resource name for the message, for example the
        // exo_progress entry when the time bar is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
