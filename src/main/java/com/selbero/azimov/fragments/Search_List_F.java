package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Search;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Search list showing events, venues and index entries.
 */
public class Search_List_F extends AbsSearchList_F {

    // loader Ids [100,199] are for Events (separate loader for each event group)
    private static final int LOADER_EVENTS_ADAPTER = 100;
    // loader Id 200 is for Venues (single loader)
    protected static final int LOADER_VENUES_ADAPTER = 200;
    // loader Ids from 300 on are for index entries (separate loader for each index group)
    protected static final int LOADER_INDEXES_ADAPTER = 300;

    protected VenueAdapter mVenuesAdapter = null;

    // multiple adapters for multiple event groups
    private List<EventAdapter> mEventsAdapters = null;

    // there is one adapter for every index group
    protected List<IndexWithSubtitlesAdapter> mIndexesAdapters;

    /**
     * The top filter serial passed to the loaders, -1 by default.
     */
    private Integer mTopFilterSerial = -1;

    /**
     * Restricts loads to one top filter. Plain construction keeps -1. The serial is kept in
     * this field and in the arguments bundle.
     */
    public static Search_List_F getInstance(int topFilterSerial) {
        Search_List_F newInstance = new Search_List_F();
        newInstance.mTopFilterSerial = topFilterSerial;
        Bundle args = new Bundle();
        args.putInt("topFilterSerial", topFilterSerial);
        newInstance.setArguments(args);
        return newInstance;
    }

    // listeners
    private OnEventSelectedListener mOnEventSelectedListener;
    protected OnVenueSelectedListener mOnVenueSelectedListener;

    // groups within index and events
    private String[] mEventsGroupNames;
    protected String[] mIndexesGroupNames;

    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
        // Changes raised by this fragment are skipped. Others refresh only the adapters of the
        // changed object type.
        if (hashCode() != event.fragmentHashCode) {
            // only reload display if favoriting on a different fragment
            if (event.objectType.equals("event")) {
                // display event changes
                if (mEventsAdapters != null && !mEventsAdapters.isEmpty()) {
                    for (EventAdapter adapter : mEventsAdapters) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (event.objectType.equals("event_type")) {
                // display event type changes
                if (mIndexesAdapters != null && !mIndexesAdapters.isEmpty()) {
                    for (IndexWithSubtitlesAdapter adapter : mIndexesAdapters) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (event.objectType.equals("venue")) {
                // display venue changes
                if (mVenuesAdapter != null) {
                    mVenuesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe
    public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
        // Only the event adapters are refreshed on a registration change.
        if (mEventsAdapters != null && !mEventsAdapters.isEmpty()) {
            for (EventAdapter adapter : mEventsAdapters) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    @Subscribe
    public void onSearchTextAvailable(SearchTextAvailable event) {
        onSearchTextAvailableAbs(event);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mTopFilterSerial = getArguments().getInt("topFilterSerial", mTopFilterSerial);
        }

        // set up onClick listeners
        onSearchListAttach();
    }

    /**
     * The parent must implement both listeners, or a ClassCastException naming its class is
     * thrown. A null parent casts to null, leaving both listeners null; the event click handler
     * allows for that.
     */
    protected void onSearchListAttach() {
        try {
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
            mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().getClass().getName()
                    + " must implement OnEventSelectedListener, OnVenueSelectedListener");
        }
    }

    @Override
    protected void initMergeAdapter(MergeAdapter mergeAdapter) {
        // Add order fixes the display order: events, then index entries, then venues.
        // restartLoaders checks the same flags; a group array is set only when its init ran here.
        if (Settings.getBoolean("CONFIG_enable_event_search", true)) {
            initEventSearch(mergeAdapter);
        }
        if (Settings.getBoolean("CONFIG_enable_index_search", true)) {
            initIndexSearch(mergeAdapter);
        }
        if (Settings.getBoolean("CONFIG_enable_venue_search", true)) {
            initVenueSearch(mergeAdapter);
        }
    }

    protected void initVenueSearch(MergeAdapter mergeAdapter) {
        mVenuesAdapter = new VenueAdapter(this, mGAPageUri);
        mergeAdapter.addAdapter(mVenuesAdapter);
    }

    protected void initIndexSearch(MergeAdapter mergeAdapter) {
        // No groups, or an empty result, collapses to one group named by the header setting. There
        // is always at least one adapter and one loader.
        if (Settings.getBoolean("CONFIG_search_show_event_type_category", false)) {
            // event type groups enabled, display them
            mIndexesGroupNames = Index.groupNames(getActivity());
        } else {
            // no sub groups of event types
            mIndexesGroupNames = null;
        }
        // if there are no event type groups, create a single header
        if (mIndexesGroupNames == null || mIndexesGroupNames.length == 0) {
            mIndexesGroupNames = new String[]{Settings.getString("SEMANTICS_search_index_header_M", "")};
        }

        // allocate space for all index adapters
        mIndexesAdapters = new ArrayList<>(mIndexesGroupNames.length);
        // if there are no groups, there is only 1 index adapter
        for (int i = 0; i < mIndexesGroupNames.length; i++) {
            // create IndexWithSubtitles adapter
            IndexWithSubtitlesAdapter indexAdapter = new IndexWithSubtitlesAdapter(this, true,
                    mGAPageUri);
            // Adapter i in this list pairs with loader id LOADER_INDEXES_ADAPTER + i.
            mIndexesAdapters.add(indexAdapter);
            mergeAdapter.addAdapter(indexAdapter);
        }
    }

    private void initEventSearch(MergeAdapter mergeAdapter) {
        if (Settings.getBoolean("CONFIG_search_show_event_category", false)) {
            // event category groups enabled, display them
            mEventsGroupNames = Event.groupNames(getActivity());
        } else {
            // no sub groups of events
            mEventsGroupNames = null;
        }
        // no groups configured -> single header
        if (mEventsGroupNames == null || mEventsGroupNames.length == 0) {
            mEventsGroupNames =
                    new String[]{Settings.getString("SEMANTICS_search_event_header_M", "")};
        }

        // allocate space for all event adapters
        mEventsAdapters = new ArrayList<>(mEventsGroupNames.length);

        // if there are no groups, there is only 1 adapter
        for (int i = 0; i < mEventsGroupNames.length; i++) {
            // The event serial is read from the row view's tag. The click does nothing when no
            // listener is set.
            EventAdapter eventAdapter = EventAdapter.newInstance(this, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnEventSelectedListener != null) {
                        mOnEventSelectedListener.onEventSelected(
                                EventAdapter.getEventSerialFromViewTag(v), null, null);
                    }
                }
            }, mGAPageUri);
            eventAdapter.setUseDateTimeFormat(true);
            eventAdapter.setShowMainHeader(true);
            // Adapter i pairs with loader id LOADER_EVENTS_ADAPTER + i.
            mEventsAdapters.add(eventAdapter);
            mergeAdapter.addAdapter(eventAdapter);
        }
    }

    /**
     * Queries shorter than 3 characters are below this list's minimum.
     */
    @Override
    protected int getMinSearchChars() {
        // the minimum search query chars to search events & index
        return 3;
    }

    @Override
    protected void restartLoaders(Bundle b) {
        if (Settings.getBoolean("CONFIG_enable_event_search", true)) {
            // one loader for each event group
            for (int i = 0; i < mEventsGroupNames.length; i++) {
                getLoaderManager().restartLoader(LOADER_EVENTS_ADAPTER + i, b, this);
            }
        }
        if (Settings.getBoolean("CONFIG_enable_venue_search", true)) {
            getLoaderManager().restartLoader(LOADER_VENUES_ADAPTER, b, this);
        }
        if (Settings.getBoolean("CONFIG_enable_index_search", true)) {
            // one loader for each group
            for (int i = 0; i < mIndexesGroupNames.length; i++) {
                getLoaderManager().restartLoader(LOADER_INDEXES_ADAPTER + i, b, this);
            }
        }
    }

    @Override
    protected SqlCursorLoader createLoader(int id, String searchString) {
        SqlCursorLoader s = null;
        // Id ranges: [100, 200) events, 200 venues, 300 and up index entries. Ids in 201–299 or
        // below 100 return null.
        if (id >= LOADER_EVENTS_ADAPTER && id < LOADER_VENUES_ADAPTER) {
            // specific event group was requested
            String group = null;
            if (Settings.getBoolean("CONFIG_search_show_event_category", false)) {
                // original loader id is LOADER_EVENTS_ADAPTER + groupIndex
                int groupIndex = id - LOADER_EVENTS_ADAPTER;
                group = mEventsGroupNames[groupIndex];
            }
            // events
            s = Search.eventsLoader(getActivity(), searchString, mTopFilterSerial, group);
        } else if (id == LOADER_VENUES_ADAPTER) {
            s = Search.venuesLoader(getActivity(), searchString, mTopFilterSerial);
        } else if (id >= LOADER_INDEXES_ADAPTER) {
            String group = null;
            if (Settings.getBoolean("CONFIG_search_show_event_type_category", false)) {
                // original loader id is LOADER_INDEXES_ADAPTER + groupIndex
                int groupIndex = id - LOADER_INDEXES_ADAPTER;
                group = mIndexesGroupNames[groupIndex];
            }
            // index
            s = Search.indexesLoader(getActivity(), searchString, mTopFilterSerial, group);
        }
        return s;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);
        int loaderId = cursorLoader.getId();
        // Same id ranges as createLoader. The group index picks both the adapter and its header
        // name, e.g. id 301 selects index adapter 1.
        if (loaderId >= LOADER_EVENTS_ADAPTER && loaderId < LOADER_VENUES_ADAPTER) {
            int groupIndex = loaderId - LOADER_EVENTS_ADAPTER;
            // update the adapter header and swap the cursor
            mEventsAdapters.get(groupIndex).setMainHeaderTitle(
                    getHeaderTitle(cursor.getCount(),
                            mEventsGroupNames[groupIndex]));
            mEventsAdapters.get(groupIndex).setEnableShowMore(true);
            mEventsAdapters.get(groupIndex).swapCursor(cursor);
        } else if (loaderId == LOADER_VENUES_ADAPTER) {
            mVenuesAdapter.setHeader(getHeaderTitle(cursor.getCount(),
                    Settings.getString("SEMANTICS_search_venue_header_M", "")));
            mVenuesAdapter.setEnableShowMore(true);
            mVenuesAdapter.swapCursor(cursor);
        } else if (loaderId >= LOADER_INDEXES_ADAPTER) {
            int groupIndex = loaderId - LOADER_INDEXES_ADAPTER;
            // update the index adapter's header and swap the cursor
            mIndexesAdapters.get(groupIndex).setShowAutoHeader(false);
            mIndexesAdapters.get(groupIndex).setDefaultHeader(getHeaderTitle(cursor.getCount(),
                    mIndexesGroupNames[groupIndex]));
            mIndexesAdapters.get(groupIndex).setEnableShowMore(true);
            mIndexesAdapters.get(groupIndex).swapCursor(cursor);
        }
    }

    @Override
    public void initGA() {
        // Page uri is the pid plus "/Search", e.g. "<pid>/Search".
        mGAPageUri = Model.getPid(getActivity()) + "/" + "Search";
        mGATrackPage = true;
    }
}
