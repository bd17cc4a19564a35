/*
 * Binds the web screen layout, whose root is itself a SwipeRefreshLayout wrapping a progress
 * indicator and a WebView. bind checks loading_overlay and progressBar, casts the root, then
 * checks webView. It throws a NullPointerException naming the first missing id.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.chromux.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import unnamed.ViewLookups;

public final class FragmentWebBinding {
  @NonNull
  public final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressBar;

  /**
   * rootView and swipeRefresh hold the same SwipeRefreshLayout instance, since bind assigns both
   * from the root view.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final WebView webView;

  public FragmentWebBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull LinearProgressIndicator progressBar, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.webView = webView;
  }

  @NonNull
  public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the root handed to bind is the SwipeRefreshLayout itself; an
    // attachToParent of true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebBinding bind(@NonNull View rootView) {
    // id holds the view reported when a required lookup fails.
    int id;
    missingId: {
      id = R.id.loading_overlay;
      LinearLayout loadingOverlay = (LinearLayout) ViewLookups.findView(R.id.loading_overlay, rootView);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = (LinearProgressIndicator) ViewLookups.findView(R.id.progressBar, rootView);
      if (progressBar == null) {
        break missingId;
      }

      // No lookup is needed because the refresh layout is the root. The cast runs before the
      // webView lookup, so a root of the wrong type throws ClassCastException even if webView is
      // missing.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.webView;
      WebView webView = (WebView) ViewLookups.findView(R.id.webView, rootView);
      if (webView == null) {
        break missingId;
      }

      return new FragmentWebBinding((SwipeRefreshLayout) rootView, progressBar, swipeRefresh,
          webView);
    }
    // id holds the last value assigned before the break, which is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }
}
