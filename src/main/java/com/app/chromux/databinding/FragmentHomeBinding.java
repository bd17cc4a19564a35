/*
 * Binds fragment_home to a ConstraintLayout root and 22 typed children. These cover the search box
 * and voice button, the tab counter, a shortcut grid with eight shortcut entries, a suggestions
 * card and list, news ticker texts, a greeting and a date. Both inflate overloads end in bind,
 * which checks 25 ids in sequence. Three of those ids have no field but must still exist, so a
 * missing one stops binding the same way. A built instance therefore holds every field non-null.
 */
package com.app.chromux.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chromux.R;

import unnamed.ViewLookups;

public final class FragmentHomeBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnHomeTabCounter;

  /**
   * Typed as ImageView rather than a button class, so only ImageView members are reachable without
   * a cast.
   */
  @NonNull
  public final ImageView btnVoiceSearch;

  @NonNull
  public final CardView cardNewsTicker;

  @NonNull
  public final CardView cardSuggestions;

  @NonNull
  public final GridLayout gridShortcuts;

  /**
   * Typed as a plain View, so any more specific API needs a cast.
   */
  @NonNull
  public final View headerBackground;

  @NonNull
  public final RecyclerView recyclerSuggestions;

  @NonNull
  public final FrameLayout searchContainer;

  @NonNull
  public final EditText searchInput;

  /**
   * Each shortcut field is the whole LinearLayout entry from the grid, not an inner icon or label.
   */
  @NonNull
  public final LinearLayout shortcutAllSites;

  @NonNull
  public final LinearLayout shortcutCricket;

  @NonNull
  public final LinearLayout shortcutDownloader;

  @NonNull
  public final LinearLayout shortcutFacebook;

  @NonNull
  public final LinearLayout shortcutGames;

  @NonNull
  public final LinearLayout shortcutInstagram;

  @NonNull
  public final LinearLayout shortcutMusic;

  @NonNull
  public final LinearLayout shortcutYoutube;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textGreeting;

  @NonNull
  public final TextView textNewsSource;

  @NonNull
  public final TextView textNewsTitle;

  /**
   * Filled from the view with id txt_home_tab_count, so the field name and the id prefix differ
   * when searching the layout.
   */
  @NonNull
  public final TextView textHomeTabCount;

  /**
   * Arguments come in long runs of the same type: eight LinearLayouts, then five TextViews. A
   * swapped argument still compiles but binds the wrong view, so order must match bind's call
   * exactly.
   */
  public FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnHomeTabCounter, @NonNull ImageView btnVoiceSearch,
      @NonNull CardView cardNewsTicker, @NonNull CardView cardSuggestions,
      @NonNull GridLayout gridShortcuts, @NonNull View headerBackground,
      @NonNull RecyclerView recyclerSuggestions, @NonNull FrameLayout searchContainer,
      @NonNull EditText searchInput, @NonNull LinearLayout shortcutAllSites,
      @NonNull LinearLayout shortcutCricket, @NonNull LinearLayout shortcutDownloader,
      @NonNull LinearLayout shortcutFacebook, @NonNull LinearLayout shortcutGames,
      @NonNull LinearLayout shortcutInstagram, @NonNull LinearLayout shortcutMusic,
      @NonNull LinearLayout shortcutYoutube, @NonNull TextView textDate,
      @NonNull TextView textGreeting, @NonNull TextView textNewsSource,
      @NonNull TextView textNewsTitle, @NonNull TextView textHomeTabCount) {
    this.rootView = rootView;
    this.btnHomeTabCounter = btnHomeTabCounter;
    this.btnVoiceSearch = btnVoiceSearch;
    this.cardNewsTicker = cardNewsTicker;
    this.cardSuggestions = cardSuggestions;
    this.gridShortcuts = gridShortcuts;
    this.headerBackground = headerBackground;
    this.recyclerSuggestions = recyclerSuggestions;
    this.searchContainer = searchContainer;
    this.searchInput = searchInput;
    this.shortcutAllSites = shortcutAllSites;
    this.shortcutCricket = shortcutCricket;
    this.shortcutDownloader = shortcutDownloader;
    this.shortcutFacebook = shortcutFacebook;
    this.shortcutGames = shortcutGames;
    this.shortcutInstagram = shortcutInstagram;
    this.shortcutMusic = shortcutMusic;
    this.shortcutYoutube = shortcutYoutube;
    this.textDate = textDate;
    this.textGreeting = textGreeting;
    this.textNewsSource = textNewsSource;
    this.textNewsTitle = textNewsTitle;
    this.textHomeTabCount = textHomeTabCount;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent-derived layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; attachment happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      // Assigning id before the lookup lets any break carry the id that actually failed to the
      // message at the end.
      id = R.id.btn_home_tab_counter;
      ImageButton btnHomeTabCounter = ViewLookups.findChildView(R.id.btn_home_tab_counter, rootView);
      if (btnHomeTabCounter == null) {
        break missingId;
      }

      id = R.id.btn_voice_search;
      ImageView btnVoiceSearch = ViewLookups.findChildView(R.id.btn_voice_search, rootView);
      if (btnVoiceSearch == null) {
        break missingId;
      }

      id = R.id.card_news_ticker;
      CardView cardNewsTicker = ViewLookups.findChildView(R.id.card_news_ticker, rootView);
      if (cardNewsTicker == null) {
        break missingId;
      }

      id = R.id.card_suggestions;
      CardView cardSuggestions = ViewLookups.findChildView(R.id.card_suggestions, rootView);
      if (cardSuggestions == null) {
        break missingId;
      }

      id = R.id.grid_shortcuts;
      GridLayout gridShortcuts = ViewLookups.findChildView(R.id.grid_shortcuts, rootView);
      if (gridShortcuts == null) {
        break missingId;
      }

      id = R.id.header_background;
      View headerBackground = ViewLookups.findChildView(R.id.header_background, rootView);
      if (headerBackground == null) {
        break missingId;
      }

      // home_tab_counter_container is required for bind to succeed, yet no field keeps its
      // reference.
      id = R.id.home_tab_counter_container;
      FrameLayout homeTabCounterContainer = ViewLookups.findChildView(R.id.home_tab_counter_container, rootView);
      if (homeTabCounterContainer == null) {
        break missingId;
      }

      // img_news_thumb is likewise required but not kept, unlike the other news ticker texts.
      id = R.id.img_news_thumb;
      ImageView imgNewsThumb = ViewLookups.findChildView(R.id.img_news_thumb, rootView);
      if (imgNewsThumb == null) {
        break missingId;
      }

      id = R.id.recycler_suggestions;
      RecyclerView recyclerSuggestions = ViewLookups.findChildView(R.id.recycler_suggestions, rootView);
      if (recyclerSuggestions == null) {
        break missingId;
      }

      id = R.id.search_container;
      FrameLayout searchContainer = ViewLookups.findChildView(R.id.search_container, rootView);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewLookups.findChildView(R.id.search_input, rootView);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.shortcut_all_sites;
      LinearLayout shortcutAllSites = ViewLookups.findChildView(R.id.shortcut_all_sites, rootView);
      if (shortcutAllSites == null) {
        break missingId;
      }

      id = R.id.shortcut_cricket;
      LinearLayout shortcutCricket = ViewLookups.findChildView(R.id.shortcut_cricket, rootView);
      if (shortcutCricket == null) {
        break missingId;
      }

      id = R.id.shortcut_downloader;
      LinearLayout shortcutDownloader = ViewLookups.findChildView(R.id.shortcut_downloader, rootView);
      if (shortcutDownloader == null) {
        break missingId;
      }

      id = R.id.shortcut_facebook;
      LinearLayout shortcutFacebook = ViewLookups.findChildView(R.id.shortcut_facebook, rootView);
      if (shortcutFacebook == null) {
        break missingId;
      }

      id = R.id.shortcut_games;
      LinearLayout shortcutGames = ViewLookups.findChildView(R.id.shortcut_games, rootView);
      if (shortcutGames == null) {
        break missingId;
      }

      id = R.id.shortcut_instagram;
      LinearLayout shortcutInstagram = ViewLookups.findChildView(R.id.shortcut_instagram, rootView);
      if (shortcutInstagram == null) {
        break missingId;
      }

      id = R.id.shortcut_music;
      LinearLayout shortcutMusic = ViewLookups.findChildView(R.id.shortcut_music, rootView);
      if (shortcutMusic == null) {
        break missingId;
      }

      id = R.id.shortcut_youtube;
      LinearLayout shortcutYoutube = ViewLookups.findChildView(R.id.shortcut_youtube, rootView);
      if (shortcutYoutube == null) {
        break missingId;
      }

      // status_bar_scrim is the third required view with no field; removing it from the layout
      // makes bind throw.
      id = R.id.status_bar_scrim;
      View statusBarScrim = ViewLookups.findChildView(R.id.status_bar_scrim, rootView);
      if (statusBarScrim == null) {
        break missingId;
      }

      id = R.id.text_date;
      TextView textDate = ViewLookups.findChildView(R.id.text_date, rootView);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.text_greeting;
      TextView textGreeting = ViewLookups.findChildView(R.id.text_greeting, rootView);
      if (textGreeting == null) {
        break missingId;
      }

      id = R.id.text_news_source;
      TextView textNewsSource = ViewLookups.findChildView(R.id.text_news_source, rootView);
      if (textNewsSource == null) {
        break missingId;
      }

      id = R.id.text_news_title;
      TextView textNewsTitle = ViewLookups.findChildView(R.id.text_news_title, rootView);
      if (textNewsTitle == null) {
        break missingId;
      }

      // This lookup fills the textHomeTabCount field despite the differing local name.
      id = R.id.txt_home_tab_count;
      TextView txtHomeTabCount = ViewLookups.findChildView(R.id.txt_home_tab_count, rootView);
      if (txtHomeTabCount == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or the cast throws ClassCastException, after all 25
      // lookups have passed. The 23 arguments follow the constructor's parameter order.
      return new FragmentHomeBinding((ConstraintLayout) rootView, btnHomeTabCounter, btnVoiceSearch,
          cardNewsTicker, cardSuggestions, gridShortcuts, headerBackground, recyclerSuggestions,
          searchContainer, searchInput, shortcutAllSites, shortcutCricket, shortcutDownloader,
          shortcutFacebook, shortcutGames, shortcutInstagram, shortcutMusic, shortcutYoutube,
          textDate, textGreeting, textNewsSource, textNewsTitle, txtHomeTabCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout missing only status_bar_scrim passes the first 19 checks, breaks with
    // id set to R.id.status_bar_scrim, and the message ends with
    // com.app.chromux:id/status_bar_scrim.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout root that the host attaches or displays.
    return rootView;
  }
}
