/*
 * Shows the indexes of one index category, or of all categories, in a list fed by a cursor loader
 * and topped with a header inside a merge adapter. The category serial and top filter come from
 * the fragment arguments, and initDataset then builds the name, analytics URI, header and adapter
 * before starting loader 0. Tapping a row passes the index serial and its position, not counting
 * header rows, to the parent fragment. That parent must implement OnIndexSelectedListener. While
 * the view exists the fragment is registered on the event bus, so favorite changes can redraw the
 * rows.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * List of indexes of an IndexCategory
 */
public class IndexList_F extends DualPaneList_F {

	/**
	 * List of index will be filtered by this IndexCategory's serial
	 */
	protected long mIndexCategorySerial = -1L;
	
	/**
	 * Top filter passed to the index loader
	 */
	protected int mTopFilter = -1;
	
	/**
	 * Name of the category we currently display
	 */
	protected String categoryName;

	/**
	 * Callback for the parent fragment
	 */
	private OnIndexSelectedListener mOnIndexSelectedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // A parent that does not implement the listener fails here, and the exception message
            // names that parent.
            mOnIndexSelectedListener = (OnIndexSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnIndexSelectedListener");
        }

    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		final Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey(Category.KEY_SERIAL)) {
				// Reading through Number lets the serial be passed as either an Integer or a Long.
				mIndexCategorySerial = ((Number) b.get(Category.KEY_SERIAL)).longValue();
			}

			if (b.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
				mTopFilter = b.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
			}
		}

		// The arguments are parsed before the superclass call, so anything that call triggers
		// already sees the requested category and filter.
		super.onActivityCreated(savedInstanceState);

        // attach bus for events
        BusProvider.getInstance().register(this);
	}

    @Override
    public void onDestroyView() {
        try {
            // Otto throws IllegalArgumentException when the object was never registered, for
            // example if onActivityCreated did not run, so that case is swallowed.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroyView();
    }

	@Subscribe
	public void onFavoriteChanged(final UserData.OnFavoriteChanged event) {
		// Only favorite changes whose object type is "event_type" redraw the list, and they do it
		// without reloading the cursor.
		if (event.objectType.equals("event_type")){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initDataset() {
		super.initDataset();

		// The name must be set first, because both initGA and initHeader read categoryName.
		initCategoryName();
		initGA();
		initHeader();

		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mOnIndexSelectedListener != null) {
					final long indexSerial = (Long) v.getTag();
					// Rows tagged with a serial of 0 or less are ignored and do not change the
					// checked position.
					if (indexSerial > 0L) {
						mCurCheckPosition = getListView().getPositionForView(v);
						// The list position counts header views, but the callback expects an
						// adapter position. With one header, a tap on list position 3 reports 2.
						mCurCheckPosition -= getListView().getHeaderViewsCount();
						mOnIndexSelectedListener.onIndexSelected(indexSerial, mCurCheckPosition);
					}
				}
			}
		};

		mAdapter = new IndexWithSubtitlesAdapter(this, onClickListener, mGAPageUri);
		mMergeAdapter.addAdapter(mAdapter);

		launchLoader();
	}

	protected void initHeader() {

		// two-line headers also show the parent category's name
		if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {
			String textLine2 = null;
			int parentSerial = IndexCategory.getParentSerial(mIndexCategorySerial);
			// A parent serial of 0 means the category has no parent, so the second header line
			// stays null.
			if (parentSerial != 0) {
				textLine2 = IndexCategory.getName(parentSerial);
			}
			mMergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(getActivity(), categoryName, textLine2));
		} else {
			mMergeAdapter.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(), categoryName).getView());
		}
	}

	/**
	 * Init category name we currently display
	 */
	private void initCategoryName() {
		categoryName = IndexCategory.getName(mIndexCategorySerial);
		if (categoryName == null || categoryName.length() == 0) {
			// A null or empty name, such as for the default serial -1, shows the localized "all"
			// label instead.
			categoryName = getString(R.string.all);
		}
	}

	@Override
	protected void initGA() {
		mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
		// The category segment is added only for a named category, giving a URI such as
		// pid/Title/category/Name.
		if (!categoryName.equals(getString(R.string.all))) {
			mGAPageUri += "/category/" + categoryName;
		}
		mGATrackPage = true;
	}

	/**
	 * Launches the loader
	 */
	private void launchLoader() {
		// restartLoader, unlike initLoader, discards any earlier loader 0, so each call queries
		// again with the current serial and filter.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		SqlCursorLoader loader = null;
		switch (id) {
		// indexes
		case 0:
			loader = Index.indexesCursorLoader(getActivity(), mIndexCategorySerial, mTopFilter, "sort_order",
					"name_index", "name_last COLLATE NOCASE", "name COLLATE NOCASE");
			return loader;
		}
		// Any id other than 0 gets null.
		return loader;
	}

}
