/*
 * Shows a list of events, optionally narrowed to one event category, a top filter, a time frame or
 * the bottom level, each read from the fragment arguments or a deep-link URI. initDataset reads
 * these fields and adds, in order, a header, the event adapter and a hidden empty view to the
 * merge adapter, then starts loader 0. onCreateLoader builds the SQL query from those fields, and
 * onLoadFinished shows or hides the empty view by row count. Favorite changes for events refresh
 * the list through the bus subscription.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.ViewUtil;

public class EventList_F extends DualPaneEventList_F {

    /**
     * -1 means no category was passed: the query gets no category filter and the header shows the
     * "all" title.
     */
    protected int mEventCategorySerial = -1;

    /**
     * -1 means no top filter was passed; it is handed to the events query unchanged.
     */
    protected int mTopFilter = -1;

    private EmptyViewAdapter mEmptyViewAdapter;

    /**
     * Stays null unless the deep link's section is "now" or "next"; a null time frame is passed to
     * the query as is.
     */
    private Event.TimeFrame mTimeFrame;

    private boolean mIsBottom;

    @Subscribe
    @SuppressWarnings("unused")
    public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
        // Only event favorites change rows in this list, so other object types cause no redraw.
        if (onFavoriteChanged.objectType.equals("event")) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Override
    public void initDataset() {

        // The merge adapter, click listener and page URI used below are inherited, so the
        // superclass setup runs first.
        super.initDataset();

        // initialise event category serial
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(Category.KEY_SERIAL)) {
                mEventCategorySerial = extras.getInt(Category.KEY_SERIAL);
            }
            // initialise top filter
            if (extras.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
                mTopFilter = extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
            }

            // initialise parameters from deep link
            String deepLinkUri = extras.getString("ARGS_DEEP_LINK");
            // Deep-link values are compared in lower case, so section=Next gives FUTURE and
            // level=BOTTOM sets the bottom flag; any other value leaves the field unchanged.
            if (!TextUtils.isEmpty(deepLinkUri)) {
                Uri deepLink = Uri.parse(deepLinkUri);

                String section = deepLink.getQueryParameter("section");
                if (!TextUtils.isEmpty(section)) {
                    if (section.toLowerCase().equals("now")) {
                        mTimeFrame = Event.TimeFrame.NOW;
                    } else if (section.toLowerCase().equals("next")) {
                        mTimeFrame = Event.TimeFrame.FUTURE;
                    }
                }

                String level = deepLink.getQueryParameter("level");
                if (!TextUtils.isEmpty(level)) {
                    if (level.toLowerCase().equals("bottom")) {
                        mIsBottom = true;
                    }
                }

            }

        }

        // init list header
        initHeader();

        EventAdapter _adapter = EventAdapter.newInstance(this, null, mOnItemClickListener, mGAPageUri);
        _adapter.setUseDateTimeFormat(true);
        _adapter.setShowNameIndexSectionHeader(true);
        mAdapter = _adapter;

        // add adapter to the merge adapter
        mMergeAdapter.addAdapter(mAdapter);

        // Initialize the empty view
        mEmptyViewAdapter = new EmptyViewAdapter(getString(R.string.tba_title),
                getString(R.string.tba_subtitle), R.drawable.megaphone);
        // Starts hidden; toggleEmptyView shows it once a load returns no rows.
        mEmptyViewAdapter.hide();
        mMergeAdapter.addAdapter(mEmptyViewAdapter);


        initLoader();

    }

    protected void initLoader() {
        // restartLoader drops any existing loader 0, so the query is rebuilt from the current
        // field values.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Initialise any list header, override to change the default behaviour.
     */
    protected void initHeader() {
        // For example, serial 12 uses that category's name, and -1 uses the "all" string; an empty
        // title adds neither header nor analytics.
        String title = mEventCategorySerial != -1 ?
                EventCategory.getName(mEventCategorySerial) : getString(R.string.all);
        if (!TextUtils.isEmpty(title)) {
            analytics(title);
            if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {
                long parentSerial = EventCategory.getParentSerial(mEventCategorySerial);
                // A parent serial of 0 means no parent, so the second header line is left null.
                String parentTitle = parentSerial != 0 ? EventCategory.getName(parentSerial) : null;
                mMergeAdapter.addView(ViewUtil
                        .makeListHeaderItem2Lines(getActivity(), title, parentTitle));
            } else {
                mMergeAdapter.addView(ViewUtil.MakeSectionHeaderItem
                        .with(getActivity(), title).getView());
            }
        }

    }

    /**
     * Builds the analytics page URI.
     *
     * @param title the title.
     */
    protected void analytics(String title) {
        // For example, with category 12 named "Talks", the URI is pid/activity
        // title/category/Talks; with no category it stops after the title.
        mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
        if (mEventCategorySerial != -1) {
            mGAPageUri += "/category/" + title;
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                String categoriesfilter = null;
                // Serial 12 becomes the filter string "12"; with -1 the filter stays null.
                if (mEventCategorySerial != -1) {
                    categoriesfilter = String.valueOf(mEventCategorySerial);
                }
                SqlQuery query = Event.eventsQuery(getApplicationContext(), mTimeFrame,
                        null, null, mTopFilter, null, categoriesfilter,
                        null, -1.0, Settings.getString("CONFIG_event_list_order_by", "event.name"), false, null, null, mIsBottom);
                loader = new SqlCursorLoader(getApplicationContext(), query);
                break;
            // Only loader 0 is defined; any other id returns null.
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        super.onLoadFinished(cursorLoader, data);
        toggleEmptyView(data);
    }

    private void toggleEmptyView(Cursor data) {
        // Set or hide the empty view.
        if (mEmptyViewAdapter != null) {
            // A null cursor counts as empty.
            if (data == null || data.getCount() <= 0) {
                mEmptyViewAdapter.show();
            } else {
                mEmptyViewAdapter.hide();
            }
        }
    }

}
