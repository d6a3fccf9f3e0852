/*
 * Common base for the library list fragments: it inflates the subclass's layout, looks up the
 * banner, list, empty text and progress indicator, and enables an options menu whose search view
 * it passes to setupSearch. Event ids from getEventTypes get eventListener registered in
 * onCreateView and removed in onDestroyView, so events reach onEvent only while a view exists. The
 * banner is paused, resumed and destroyed along with the fragment. loadNeeded starts true and
 * subclasses read and change it through isLoadNeeded and setLoadNeeded.
 */
package com.ralroza.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.firebase.ads.BannerAds;
import com.ralroza.musicplayer.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.music.loader.ObserverRegistry;

public abstract class BaseFragment extends Fragment {

    public TextView emptyView;
    public BannerAds bannerAds;
    public CircularProgressIndicator progressBar;
    public RecyclerView recyclerView;
    /**
     * Starts true so the first startLoading in a subclass always loads.
     */
    public boolean loadNeeded = true;
    public MenuItem searchMenuItem;

    @LayoutRes
    public abstract int getLayoutRes();

    public abstract void setupSearch(SearchView searchView);

    public boolean isLoadNeeded() {
        return loadNeeded;
    }

    public void setLoadNeeded(boolean loadNeeded) {
        this.loadNeeded = loadNeeded;
    }

    /**
     * Bound once so that the very same observer object is added and later removed.
     */
    public final ObserverRegistry.Observer eventListener = this::onEvent;

    public int[] getEventTypes() {
        // Null means no events, so no observer is registered or removed.
        return null;
    }

    public void onEvent(int event, Object... args) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called, and setupSearch
        // never runs.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The menu must contain R.id.action_search; an unlimited max width lets the expanded
        // search view take the whole bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        setupSearch(searchView);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        try {
            view = inflater.inflate(getLayoutRes(), container, false);
            bannerAds = view.findViewById(R.id.banner_ads);
            recyclerView = view.findViewById(R.id.recycler_view);
            emptyView = view.findViewById(R.id.tv_empty);
            progressBar = view.findViewById(R.id.progress_bar);
        } finally {
            // Registration sits in finally, so it happens even when inflation throws, though the
            // exception still propagates.
            if (getEventTypes() != null) {
                for (int eventId : getEventTypes()) {
                    ObserverRegistry.addObserver(eventListener, eventId);
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView using the same listener object, then destroys
        // the banner.
        if (getEventTypes() != null) {
            for (int eventId : getEventTypes()) {
                ObserverRegistry.removeObserver(eventListener, eventId);
            }
        }
        if (bannerAds != null) bannerAds.destroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume.
        if (bannerAds != null) bannerAds.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAds != null) bannerAds.resume();
    }
}
