/*
 * Lists attendees through a cursor loader, optionally limited to one category and a top filter
 * taken from its arguments, in a merge adapter that also holds a single empty-message row.
 * initDataset decides by permission whether to load at all. launchLoader queries only when the
 * attendee database exists, and onLoadFinished swaps in the cursor and shows or hides the empty
 * row. Row taps go to the parent fragment as OnAttendeeSelectedListener, and attendee favourite
 * changes on the bus redraw the rows.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqlCursorLoader;

public class AttendeeList_F extends DualPaneList_F {

	private EmptyViewAdapter mEmptyViewAdapter;
	private OnAttendeeSelectedListener mOnAttendeeSelectedListener;
	private static final int LOADER_ATTENDEES = 0;
	
	@Override
	protected boolean hasContextualSearch() {
		return true;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null parent casts to null, which the click handler checks for; a parent of any other
		// type throws here.
		try {
			mOnAttendeeSelectedListener = (OnAttendeeSelectedListener) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getParentFragment().toString() + " must implement OnAttendeeSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroyView.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onDestroyView() {
		// Otto throws IllegalArgumentException when unregistering an object that was never
		// registered, so that case is ignored.
		try{ BusProvider.getInstance().unregister(this); } catch(IllegalArgumentException iae) {}
		super.onDestroyView();
	}
	
	@Subscribe
	public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
		// Only attendee favourites matter here, and the rows are redrawn without requerying.
		if(mAdapter != null && onFavoriteChanged.objectType.equals("attendee")) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initDataset() {
		
		super.initDataset();
	
		initGA();
		
		final Activity activity = getActivity();
		if(activity != null) {
			
			// Missing permission takes priority for the message; otherwise it depends on whether a
			// category serial was given (-1 means none).
			final boolean hasAttendeeListPermission = AttendeeApi.getInstance().hasAttendeeListPermission(getApplicationContext());
			int emptyResId;
			if(hasAttendeeListPermission) {
				if(getCategorySerial() == -1)
					emptyResId = R.string.no_attendees;
				else
					emptyResId = R.string.no_attendees_for_category;
			}
			else {
				emptyResId = R.string.no_permission_attendee_list;
			}
			mEmptyViewAdapter = new EmptyViewAdapter(getString(emptyResId));
			// Hidden until a load, or the lack of a database, shows it.
			mEmptyViewAdapter.hide();
			mMergeAdapter.addAdapter(mEmptyViewAdapter);

			// Create adapter
			if(hasAttendeeListPermission) {
				mAdapter = new AttendeeAdapter(this, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {				
						if (mOnAttendeeSelectedListener != null) {
							// Each row's tag holds its attendee serial, and serials of zero or
							// less are ignored. The list position counts header views, so the
							// header count is subtracted to get the index within the adapters.
							final long attendeeSerial = (Long)v.getTag();
							if(attendeeSerial > 0) {
								mCurCheckPosition = getListView().getPositionForView(v);
								mCurCheckPosition = mCurCheckPosition - getListView().getHeaderViewsCount();
								mOnAttendeeSelectedListener.onAttendeeSelected(attendeeSerial, mCurCheckPosition);
							}
						}
		
					}
	
				});
	
				mMergeAdapter.addAdapter(mAdapter);
				// The list stays hidden behind its progress state until onLoadFinished runs, or
				// until launchLoader finds no database.
				setListShown(false);
	
				launchLoader();
			}
			else {
				mEmptyViewAdapter.show();
				setListShown(true);
			}
			// The list reads the view types when it gets its adapter, which the base class gave it
			// empty: give it again, so that no attendee row is reused as the empty message.
			getListView().setAdapter(mMergeAdapter);
			getListView().setFastScrollEnabled(true);
		}
	}
	
	protected void launchLoader() {
		// restartLoader rather than initLoader, so a new search text from onSearch runs a new
		// query. Without a database the empty message is shown at once.
		if(AttendeeApi.getInstance().isDBPresent(getActivity()))
			getLoaderManager().restartLoader(LOADER_ATTENDEES, null, this);
		else {
			toggleEmptyView(null);
			setListShown(true);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader loader = null;
		switch(id) {
		case LOADER_ATTENDEES:
			// A search uses only the search text, with no category or top filter; an empty search
			// gives the category- and filter-limited list.
			if(TextUtils.isEmpty(mSearchText))
				loader = getAttendeesCursorLoader();
			else
				loader = Attendee.searchAttendeesLoader(getApplicationContext(), mSearchText);
			break;
		}
		return loader;
	}
	
	protected SqlCursorLoader getAttendeesCursorLoader() {
		return Attendee.getAttendeesCursorLoader(getActivity(), getCategorySerial(), getArguments().getString("com.selbero.azimov.model.Attendee.TOP_FILTER"));
	}
	
	protected long getCategorySerial() {
		// Stays -1 when there are no arguments or no serial in them.
		long savedCategorySerial = -1;
		if(getArguments() != null && getArguments().containsKey(Category.KEY_SERIAL)) {
			savedCategorySerial = getArguments().getLong(Category.KEY_SERIAL);
		}
		return savedCategorySerial;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		switch(cursorLoader.getId()) {
		case LOADER_ATTENDEES: {
				// mAdapter exists here because the loader only starts after the adapter is created
				// (onSearch checks it first).
				mAdapter.swapCursor(cursor);
				mAdapter.notifyDataSetChanged();
				toggleEmptyView(cursor);
				setListShown(true);
				break;
			}
		}
	}
	
	private void toggleEmptyView(Cursor data) {
		// A null cursor or zero rows shows the empty message.
		if(data != null && data.getCount() > 0) {
			if(mEmptyViewAdapter != null)
				mEmptyViewAdapter.hide();
		}
		else {
			if(mEmptyViewAdapter != null)
				mEmptyViewAdapter.show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Do nothing
	}
	
	@Override
	protected void initGA() {
		// Page path is the model pid and the activity's title joined by "/"; the activity must be
		// an Azimov_Activity.
		mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity)getActivity()).getAzimovTitle();
		mGATrackPage = true;
	}
	
	@Override
	protected void onSearch() {
		// Searches made before an adapter exists, such as without list permission, do nothing.
		if(mAdapter != null)
			launchLoader();
	}
}
