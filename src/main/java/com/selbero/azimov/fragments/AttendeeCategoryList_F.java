/*
 * Shows attendee categories in a list owned by a parent fragment, or a no-permission message when
 * the attendee list is not enabled. The parent fragment must implement both selection listeners;
 * they are captured in onViewCreated before any row can be clicked. One loader id serves two
 * queries: categories when the search text is empty, matching attendees otherwise. onLoadFinished
 * checks the search text again to choose a matching adapter, and clearing it in onStop makes the
 * next load return to categories.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.AttendeeCategoryAdapter;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;

/**
 * List attendee categories
 * 
 */
public class AttendeeCategoryList_F extends AzimovList_F {

  /**
   * Used for both the category query and the attendee search, so a new search replaces the
   * previous load instead of running beside it.
   */
  protected static final int LOADER_CATEGORIES = 0;

  /**
   * OnCategorySelectedListener object
   */
  private OnCategorySelectedListener mOnSelectedListener;
  /**
   * Receives taps on attendee rows, which appear only in search results.
   */
  private OnAttendeeSelectedListener mOnAttendeeSelectedListener;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // This makes sure that the parent fragment has implemented
    // the callback interface. If not, it throws an exception.
    try {
      // Both casts use the same parent fragment, so it must implement both interfaces or one of
      // these two casts throws.
      mOnAttendeeSelectedListener = (OnAttendeeSelectedListener) getParentFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(getParentFragment().toString()
          + " must implement OnAttendeeSelectedListener");
    }

    // This makes sure that the parent fragment has implemented
    // the callback interface. If not, it throws an exception.
    try {
      mOnSelectedListener = (OnCategorySelectedListener) getParentFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(getParentFragment().toString()
          + " must implement OnCategorySelectedListener");
    }
  }

  @Override
  protected void initDataset() {

    // Set some metadata for google analytics
    initGA();

    final Activity activity = this.getActivity();
    if (activity != null) {

      // If the app has not enabled the attendee list we show a message
      if (!AttendeeApi.getInstance().hasAttendeeListPermission(this.getApplicationContext())) {

        final EmptyViewAdapter emptyViewAdapter =
            new EmptyViewAdapter(getString(R.string.no_permission_attendee_list));
        emptyViewAdapter.show();

        // Set adapter
        setListAdapter(emptyViewAdapter);
        // The message is shown at once because no loader runs in this branch.
        setListShown(true);
      }
      else {

        // Make list section header
        getListView().addHeaderView(
            ViewUtil.MakeSectionHeaderItem.with(getActivity(),
                Settings.getString("SEMANTICS_attendee_list_categories_title", R.string.categories))
                .getView());

        // Set adapter
        mAttendeeCategoriesAdapter = new AttendeeCategoryAdapter(this.getActivity(),
            getOnClickListener());

        setListAdapter(mAttendeeCategoriesAdapter);
        // The list stays hidden until onLoadFinished calls setListShown; the header added above
        // stays in place for the fragment's lifetime.
        setListShown(false);

        // Starts nothing when AttendeeApi reports no database for the activity.
        launchLoader();
      }

      // Enable fast scrolling
      getListView().setFastScrollEnabled(true);
    }
  }

  /**
   * @return The listener for the {@link AttendeeCategoryAdapter}
   */
  protected View.OnClickListener getOnClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each category row's view tag must hold its serial as a Long, or this cast fails.
        Long serial = (Long) v.getTag();
        mOnSelectedListener.onCategorySelected(serial, false);
      }
    };
  }

  /**
   * Launch the loader
   */
  protected void launchLoader() {
    if (AttendeeApi.getInstance().isDBPresent(this.getActivity())) {
      // restartLoader drops any earlier load, so onCreateLoader reads the current mSearchText each
      // time.
      getLoaderManager().restartLoader(LOADER_CATEGORIES, getArguments(), this);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_CATEGORIES:
        // Categories when not searching, otherwise matching attendees
        return TextUtils.isEmpty(mSearchText) ? AttendeeCategory.getCategoriesCursorLoader(this.getActivity(),
            args.getString("com.selbero.azimov.model.Attendee.TOP_FILTER")) : Attendee
            .searchAttendeesLoader(this.getApplicationContext(), mSearchText);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case LOADER_CATEGORIES:

        // This repeats the test made in onCreateLoader, so the adapter matches the kind of cursor
        // the loader returned.
        if (TextUtils.isEmpty(mSearchText)) {

          // Swap the new cursor in
          mAttendeeCategoriesAdapter.swapCursor(data);
          getListView().setAdapter(mAttendeeCategoriesAdapter);
        }
        else {

          // A new adapter is built for every search result.
          final AttendeeAdapter mAttendeesAdapter = new AttendeeAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              if (mOnAttendeeSelectedListener != null) {
                final long attendeeSerial = (Long) v.getTag();

                // Only attendees with a serial can be selected
                if (attendeeSerial > 0) {
                  int curCheckPosition = getListView().getPositionForView(v);
                  // Header rows are subtracted to give an index into the adapter's data; with one
                  // section header, a row at list position 3 is reported as 2.
                  curCheckPosition -= getListView().getHeaderViewsCount();

                  // Notify the listener
                  mOnAttendeeSelectedListener.onAttendeeSelected(attendeeSerial, curCheckPosition);
                }
              }
            }
          });

          // Update the adapter
          mAttendeesAdapter.swapCursor(data);
          getListView().setAdapter(mAttendeesAdapter);
        }

        // The list animates in only if the fragment is resumed; otherwise it appears without
        // animation.
        if (isResumed()) {
          setListShown(true);
        }
        else {
          setListShownNoAnimation(true);
        }
        break;
    }

    // call super
    super.onLoadFinished(loader, data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  protected void initGA() {

    // Set some metadata for google analytics
    mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
    mGATrackPage = true;
  }

  /**
   * Adapter
   */
  private AttendeeCategoryAdapter mAttendeeCategoriesAdapter;

  @Override
  public void onStop() {
    // Clearing the search here means the next load after the fragment restarts shows categories
    // again.
    mSearchText = null;
    super.onStop();
  }

  @Override
  protected boolean hasContextualSearch() {
    return true;
  }

  @Override
  protected void onSearch() {
    // The adapter exists only on the path where permission was granted, so a search on the
    // no-permission screen starts no loader.
    if (mAttendeeCategoriesAdapter != null) launchLoader();
  }
}
