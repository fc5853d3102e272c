/*
 * Shows the user's notes for one kind of object, chosen by the "sql_table" argument, in a merged
 * list with event, index and venue sections, plus an attendee section when the attendee API is
 * active. launchLoader restarts only the loader that matches that table, and onCreateLoader builds
 * it from NoteFavorites using the "type" argument. onLoadFinished swaps the cursor into the
 * matching section adapter, shows the list and decides whether the export bar appears. Bus events
 * for note or registration changes, and favorites changed by other fragments, reload the data or
 * redraw rows.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_NotesList_F extends Favorites_List_F {

    /**
     * Loader ids, one per section. launchLoader, onCreateLoader and onLoadFinished all switch on
     * them, so each id must map to the same section everywhere. LOADER_EVENT_ADAPTER has the same
     * value, 0, as the base LOADER_ADAPTER.
     */
    protected static final int LOADER_EVENT_ADAPTER = 0;
    protected static final int LOADER_INDEX_ADAPTER = 1;
    protected static final int LOADER_VENUE_ADAPTER = 2;
    protected static final int LOADER_ATTENDEE_ADAPTER = 3;
    private MergeAdapter     mergeAdapter;

    private VenueAdapter     mVenueAdapter;
    private FavoritesEventsAdapter  mEventAdapter;
    private AttendeeAdapter  mAttendeeAdapter;
    
    private IndexWithSubtitlesAdapter  mIndexAdapter;
    /**
     * Both come from the fragment arguments: mTypes filters every NoteFavorites query, and mTable
     * picks the one loader that runs.
     */
    private String[]         mTypes;
    private String           mTable;

    private LinearLayout mBottomBar;


    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
        // Replaces the base handling completely: rows are never removed here, only redrawn, and
        // only for changes made by another fragment, which is detected by comparing hash codes.
        // The adapter is chosen by event.objectType, and the attendee adapter is null-checked
        // because it exists only when the attendee API is active.
        if (hashCode() != event.fragmentHashCode) {
            if (event.objectType.equals("event")) {
                mEventAdapter.notifyDataSetChanged();
            } else if (event.objectType.equals("event_type")) {
                mIndexAdapter.notifyDataSetChanged();
            } else if (event.objectType.equals("venue")) {
                mVenueAdapter.notifyDataSetChanged();
            } else if (event.objectType.equals("attendee")
                    && mAttendeeAdapter != null) {
                mAttendeeAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTypes = getArguments().getStringArray("type");
        mTable = getArguments().getString("sql_table");

        // Must run before the adapters are built, because each one receives mGAPageUri.
        initGA();

        // setup adapter
        mergeAdapter = new MergeAdapter();

        // event part of the list
        mEventAdapter =
                FavoritesEventsAdapter.newInstance(this, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // get serial
                    	long eventSerial =
                                EventAdapter.getEventSerialFromViewTag(view);

                        EventObj.launchDetailsPageFromEventSerial(getParentFragment(), eventSerial, null);
                    }
                }, mGAPageUri);
        mEventAdapter.setShowMainHeader(true);
        // Sections appear in the merged list in the order they are added: events, index, venues,
        // then attendees.
        mergeAdapter.addAdapter(mEventAdapter);

        // index part of the list
        mIndexAdapter = new IndexWithSubtitlesAdapter(this, true, mGAPageUri);
        mergeAdapter.addAdapter(mIndexAdapter);

        // venue part of the list
        mVenueAdapter = new VenueAdapter(this, mGAPageUri);

        mVenueAdapter.setHeader(Settings.getString("SEMANTICS_search_venue_header_M"));
        mergeAdapter.addAdapter(mVenueAdapter);

        // attendee part of the list, only when the attendee api is activated
        AttendeeApi api = AttendeeApi.getInstance();
        // When the API is not activated, mAttendeeAdapter stays null, and both launchLoader and
        // onFavoriteChanged check for that.
        if (api.isActivated(getActivity())) {
            mAttendeeAdapter = new AttendeeAdapter(this);
            mAttendeeAdapter.setHeader(Settings.getString(
                            "SEMANTICS_attendee_list_attendees_title",
                            ""));
            mergeAdapter.addAdapter(mAttendeeAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Loading starts while the view is built, so a recreated view restarts the loader for
        // mTable.
        View myView =
                inflater.inflate(R.layout.fragment_bottom_bar_list, null);

        // get custom view list
        ListView myList =
                (ListView) myView.findViewById(android.R.id.list);

        // The bar is styled here but stays empty until onLoadFinished fills or hides it.
        mBottomBar = (LinearLayout) myView.findViewById(R.id.lin_bottom_bar);
        BottomBarUtil.styleBottomBar(mBottomBar);
        
        // empty view progreess bar and text
        myList.setEmptyView(myView.findViewById(R.id.empty_list_view));

        // start loading data
        launchLoader();

        return myView;

    }

    /**
     * Hides the list and shows the progress view until a load result arrives.
     */
    private void hideList() {
        getListView().setVisibility(View.GONE);
        getView().findViewById(R.id.empty_progress)
                .setVisibility(View.VISIBLE); // show
                                                                  // loading...
    }

    /**
     * The reverse of hideList; onLoadFinished calls it once a non-null cursor has been swapped in.
     */
    private void showList() {
        getListView().setVisibility(View.VISIBLE);
        getView().findViewById(R.id.empty_progress)
                .setVisibility(View.GONE); // hide
                                                               // loading...
    }

    @Subscribe
    public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
        mAdapter.notifyDataSetChanged();

    }

    @Subscribe
    public void onNoteChanged(NoteFavorites.OnNoteChanged event) {
        // Any note change reruns the current table's query, which also re-evaluates the export
        // bar.
        launchLoader();
    }

    @Override
    public void initDataset() {
        // The merged adapter becomes the list adapter, and the list stays hidden until
        // onLoadFinished calls showList.
        setListAdapter(mergeAdapter);
        hideList();
    }

    @Override
    protected void launchLoader()
             {
        // At most one section is loaded, chosen by mTable. A table of "attendee" loads nothing
        // when the attendee adapter was never created, and a table that matches no branch starts
        // no loader, so onLoadFinished never runs.
        if (mTable.equals("event")) {
            getLoaderManager().restartLoader(LOADER_EVENT_ADAPTER,
                            null, this);
        } else if (mTable.equals("event_type")) {
            getLoaderManager().restartLoader(LOADER_INDEX_ADAPTER,
                            null, this);
        } else if (mTable.equals("venue")) {
            getLoaderManager().restartLoader(LOADER_VENUE_ADAPTER,
                            null, this);
        } else if (mAttendeeAdapter != null
                && mTable.equals("attendee")) {
            getLoaderManager().restartLoader(LOADER_ATTENDEE_ADAPTER,
                            null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader cursorLoader = null;

        // Each id maps to a NoteFavorites query filtered by mTypes; an unknown id returns null.
        switch (id) {
        case LOADER_EVENT_ADAPTER:
            cursorLoader =
                    NoteFavorites.getEventsNotesByDateCursorLoader(getActivity(), mTypes);
            break;

        case LOADER_INDEX_ADAPTER:
            cursorLoader =
                    NoteFavorites.getIndexesNotesCursorLoader(getActivity(), mTypes);
            break;

        case LOADER_VENUE_ADAPTER:
            cursorLoader =
                    NoteFavorites.getVenuesNotesCursorLoader(getActivity(), mTypes);
            break;

        case LOADER_ATTENDEE_ADAPTER:
            cursorLoader =
                    NoteFavorites.getAttendeesNotesCursorLoader(getActivity(), mTypes);
            break;

        default:
            break;
        }
        return cursorLoader;
    }

    @Override
    protected SqlCursorLoader getCursorLoader() {
        // Loaders here come from the overridden onCreateLoader, not from this method.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // A null cursor leaves the adapters, the list visibility and the bottom bar untouched.
        if (data != null) {
            switch (loader.getId()) {
            case LOADER_EVENT_ADAPTER:
                mEventAdapter.swapCursor(data);
                break;

            case LOADER_INDEX_ADAPTER:
                mIndexAdapter.swapCursor(data);
                break;

            case LOADER_VENUE_ADAPTER:
                mVenueAdapter.swapCursor(data);
                break;

            case LOADER_ATTENDEE_ADAPTER:
                mAttendeeAdapter.swapCursor(data);
                break;

            default:
                break;
            }

            // everything has loaded show the list
            showList();

            // bottom bar
            if (data.getCount() > 0) {
                // bottom bar
                if (Settings.getBoolean(
                        "CONFIG_enable_export_note_global",
                        true)) {
                    // The export bar is filled only when the loaded table has at least one note
                    // and the export setting is on (it defaults to true). An empty result hides
                    // the bar, while a non-empty result with exporting off leaves its visibility
                    // as it was.
                    addToBottomBar();
                }
            } else {
            	mBottomBar.setVisibility(View.GONE);
            }
        }

    }
    
    private void addToBottomBar() {
    	// Clearing the bar first keeps repeated loads from adding a second export button.
    	mBottomBar.removeAllViews();
    	mBottomBar.setVisibility(View.VISIBLE);
    	
        String label = getString(R.string.export_all_notes);
        BarItem.BarItemBuilder builder = new BarItem.BarItemBuilder(label, null).onClickListener(new Runnable() {

			@Override
			public void run() {
				// The call gets no table or type filter from this fragment.
				NoteFavorites.exportAllNotes(getActivity());
			}
		});
        
        builder.addToBar(mBottomBar).build();
    }

}
