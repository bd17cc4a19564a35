/*
 * Inflates the all-sites screen and exposes its CoordinatorLayout root, add-site floating action
 * button, sites list and toolbar as final fields. bind looks the three children up by ID, throws
 * on the first one missing, and otherwise builds the binding from them; getRoot returns the root.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.ViewLookups;

public final class FragmentAllSitesBinding {
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final FloatingActionButton addSiteButton;

    @NonNull
    public final RecyclerView sitesRecyclerView;

    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * bind calls this with views all found under the root it casts, so a binding built by bind
     * refers to one inflated tree.
     */
    public FragmentAllSitesBinding(@NonNull CoordinatorLayout rootView,
            @NonNull FloatingActionButton addSiteButton,
            @NonNull RecyclerView sitesRecyclerView, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.addSiteButton = addSiteButton;
        this.sitesRecyclerView = sitesRecyclerView;
        this.toolbar = toolbar;
    }

    @NonNull
    public static FragmentAllSitesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAllSitesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so root is the fragment layout itself; addView attaches it afterwards
        // and requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_all_sites, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAllSitesBinding bind(@NonNull View rootView) {
        int id;
        // Lookup order is fab_add_site, recyclerView_sites, toolbar_all_sites; id tracks the
        // current ID, so a break names the first missing one, such as recyclerView_sites when only
        // the list is absent.
        missingId: {
            id = R.id.fab_add_site;
            FloatingActionButton fabAddSite = ViewLookups.findChildView(R.id.fab_add_site, rootView);
            if (fabAddSite == null) {
                break missingId;
            }
            id = R.id.recyclerView_sites;
            RecyclerView recyclerViewSites = ViewLookups.findChildView(R.id.recyclerView_sites, rootView);
            if (recyclerViewSites == null) {
                break missingId;
            }
            id = R.id.toolbar_all_sites;
            MaterialToolbar toolbarAllSites = ViewLookups.findChildView(R.id.toolbar_all_sites, rootView);
            if (toolbarAllSites == null) {
                break missingId;
            }
            // fab_add_site becomes addSiteButton, recyclerView_sites becomes sitesRecyclerView and
            // toolbar_all_sites becomes toolbar; a root that is not a CoordinatorLayout makes the
            // cast throw ClassCastException.
            return new FragmentAllSitesBinding((CoordinatorLayout) rootView, fabAddSite,
                    recyclerViewSites, toolbarAllSites);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }
}
