/*
 * Shows a cursor-backed list with a rotating banner gallery above it that slides away when the
 * user scrolls down and slides back when the user scrolls up. initDataset builds a fresh
 * MergeAdapter. If the page has banners, it puts the gallery into the banner frame, adds a spacer
 * row as the adapter's first section and installs a scroll listener that toggles the frame. An
 * empty-view section added through setEmptyText is shown or hidden after each load, depending on
 * the cursor's row count. setListShown swaps a progress view with the list.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;

/**
 * Displays a list with header showing banner ads
 */
public class ListWithAdBanners_F extends AzimovList_F {

	/**
	 * Recreated on every initDataset call and set on the list view there. setEmptyText appends to
	 * it, so it must already exist when that method is called.
	 */
	protected MergeAdapter mMergeAdapter;

	/** This adapter displays an empty view in case nothing is to be shown in current context */
	private EmptyViewAdapter mEmptyViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_list_with_ad_banners, container, false);
    }

    @Override
    public void setListShown(boolean shown) {
        // Both views are looked up in the inflated layout. If either is missing, the call does
        // nothing.
        View progress = getView().findViewById(R.id.empty_progress);
        View list = getView().findViewById(android.R.id.list);
        if (progress != null && list != null) {
            // Not shown means the progress view replaces the list; shown reverses the swap.
            if (!shown) {
                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        // setListShown swaps visibility without animating, so the no-animation variant can reuse
        // it directly.
        setListShown(shown);
    }

    /**
     * Set a text to be shown in case the list is completely empty.
     * Not to be confused with an idle view which is to be shown in addition to list items.
     * @param text
     */
    public void setEmptyText(String text) {
        // Each call appends a new section to the merge adapter, and the field keeps only the
        // latest one, which is the one toggleEmptyView controls.
        mEmptyViewAdapter = new EmptyViewAdapter(text);
        mMergeAdapter.addAdapter(mEmptyViewAdapter);
    }

    /**
     * Toggle empty view
     * @param data
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The parent handles the cursor first; the empty view is then toggled from the same
        // cursor.
        super.onLoadFinished(cursorLoader, data);
        toggleEmptyView(data);
    }

    private void toggleEmptyView(Cursor data) {
        // This does nothing until setEmptyText has created the empty-view adapter.
        if (mEmptyViewAdapter != null) {
            // A null cursor or one with 0 rows shows the empty view; a cursor with 1 or more rows
            // hides it.
            if (data != null && data.getCount() > 0) {
                mEmptyViewAdapter.hide();
            } else {
                mEmptyViewAdapter.show();
            }
        }
    }

    /**
     * Index of the first visible item from the previous onScroll call, compared with the current
     * index to tell the scroll direction.
     */
    private double mLastScrollTopPos;

    @Override
    protected void initDataset() {
            mMergeAdapter = new MergeAdapter();

            // A list with no entries skips all banner setup, and the list gets the merge adapter
            // without a spacer.
            final ArrayList<IBanner> banners = Ad.getBannersForPage(getApplicationContext(), this);
            // if there any banners
            if (banners.size() > 0) {
                    // The duration setting is in seconds and is converted to milliseconds, e.g.
                    // the default 5.0 gives 5000 and 2.5 gives 2500.
                    final AdGallery myGallery = new AdGallery(this, banners, (int) (Settings.getDouble("CONFIG_whatson_banner_duration_sec", 5.0) * 1000));
                    final ViewAdapter adapter = new ViewAdapter(getApplicationContext());

                    // The spacer is sized later, once the gallery has a measured height, and its
                    // adapter is added here as the first section.
                    addGalleryDummySpace(myGallery, adapter);

                    mMergeAdapter.addAdapter(adapter);

                    // The gallery is placed in the banner frame rather than in the list, which is
                    // why the spacer row is needed to keep the first list rows clear of it.
                    final FrameLayout myFrame = (FrameLayout) getView().findViewById(R.id.banner_ad);
                    myGallery.setVisibility(View.VISIBLE);
                    myFrame.addView(myGallery);
                    myFrame.setVisibility(View.VISIBLE);

                    // slide in/out animation
                    final Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_out_top);
                    // The animation is loaded once and reused on each hide. It does not change
                    // visibility by itself, so the frame is made INVISIBLE when it ends.
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                    myFrame.setVisibility(View.INVISIBLE);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }
                    });

                    // isUp tracks whether the banner is currently shown. It starts true because
                    // the frame was just made visible.
                    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                            boolean isUp = true;
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }

                            public void onScroll(AbsListView view, int firstVisibleItem,
                                            int visibleItemCount, int totalItemCount) {

                                    // The direction comes from the change in first visible index,
                                    // e.g. 5 then 3 gives -2 (up) and 3 then 5 gives +2 (down). An
                                    // equal index matches neither branch, and because of the isUp
                                    // checks only a change of direction starts an animation.
                                    if (firstVisibleItem - mLastScrollTopPos < 0) {
                                            // going up
                                            if (!isUp) {
                                                    // Coming back slides the frame in, resumes the
                                                    // rotation timer and records another impression each
                                                    // time.
                                                    myFrame.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_in_top));
                                                    myFrame.setVisibility(View.VISIBLE);
                                                    myGallery.startTimer();

                                                    // track impression
                                                    myGallery.trackImpression();

                                                    isUp = true;
                                            }
                                    } else if (firstVisibleItem - mLastScrollTopPos > 0) {
                                            // going down
                                            if (isUp) {
                                                    isUp = false;
                                                    // While hidden, the gallery's timer is paused so it
                                                    // does not rotate offscreen.
                                                    myFrame.startAnimation(hideAnimation);
                                                    myGallery.pauseTimer();
                                            }
                                    }

                                    // The position is stored only after the comparison, so the
                                    // next call compares against this one.
                                    mLastScrollTopPos = firstVisibleItem;
                            }
                    });

            }
            // The adapter is set whether or not there are banners.
            getListView().setAdapter(mMergeAdapter);
    }

    /**
     * The ad gallery takes no space in the view tree, so we add a dummy view placeholder of similar size.
     * @param myGallery
     * @param adapter
     */
    private void addGalleryDummySpace(final AdGallery myGallery, final ViewAdapter adapter) {
            // we need to know the size of the gallery which is unknown at this point
            myGallery.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    // The gallery's height is known only after layout, so it is read just before
                    // drawing. The listener removes itself, so it runs once per registration.
                    // Returning false skips only this draw pass.
                    @Override
                    public boolean onPreDraw() {
                            // when the gallery is drawn we are able to tell it's size
                            int h = myGallery.getHeight();

                            // A height of 0 means no image is shown yet. The first-image callback
                            // then calls this method again, which registers a fresh pre-draw
                            // listener.
                            if (h > 0) {
                                    // add a dummy view of same size so we do not hide the ad...
                                    View v = new View(ListWithAdBanners_F.this.getActivity());
                                    // The spacer fills the row width and matches the gallery
                                    // height, e.g. a 120 px gallery gives a 120 px row.
                                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                                    AbsListView.LayoutParams.MATCH_PARENT,
                                                    h);
                                    v.setLayoutParams(params);
                                    // Clearing first leaves exactly one spacer even if this runs
                                    // more than once.
                                    adapter.removeAllView();
                                    adapter.addLayoutView(v);
                            } else {
                                    // image has not been initially downloaded, so run again when finished
                                    myGallery.setOnFirstImageDownloadedListener(new Runnable() {
                                            @Override
                                            public void run() {
                                                    addGalleryDummySpace(myGallery, adapter);
                                            }
                                    });
                            }

                            // remove listener
                            myGallery.getViewTreeObserver().removeOnPreDrawListener(this);
                            return false;
                    }
            });
    }
}
