/*
 * Builds a list of the people present in one live session as three sections of one MergeAdapter:
 * speakers, then the user's favorites, then the other attendees. It first asks SessionLiveApi for
 * the radar users and wraps the JSON reply in AttendeesInSessionLive; only then does it build the
 * adapters on the UI thread and start three cursor loaders, because the loader queries read that
 * object and onLoadFinished writes into those adapters. Each loader id feeds exactly one adapter.
 * A favorite change on the bus reloads the two attendee sections. The SessionLiveWorker supplies
 * the session id and the event, and is kept across recreation under the "worker" key.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.IndexWithRolesAdapter;
import com.selbero.azimov.adapter.WhosHereAdapter;
import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.interfaces.HasSessionLiveWorker;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.worker.SessionLiveWorker;

import java.util.List;

import org.json.JSONArray;

/**
 * This list will show everyone who's in a session at a given point in time.
 *
 */
public class SessionLiveRadar_F extends CustomListWithProgress_F implements
        LoaderManager.LoaderCallbacks<Cursor>, HasSessionLiveWorker {

    private static final String WORKER = "worker";

    /**
     * Loader ids: each one selects a query in onCreateLoader and the adapter that receives its
     * cursor in onLoadFinished, so the three values must stay distinct.
     */
    private final int AttendeeCursorID = 0;
    private final int SessionCursorID = 1;
    private final int AttendeeFavoriteID = 2;

    private WhosHereAdapter favoritesWhoHereAdapter;
    private WhosHereAdapter whoIsHereAdapter;
    private IndexWithRolesAdapter sessionEventAdapter;
    private SessionLiveWorker sessionLiveWorker;
    private String mGAPageUri;
    private AttendeesInSessionLive attendeesInSessionLive;

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A restored worker replaces the one given through setSessionLiveWorker; either way it
            // must be present before mGAPageUri is built below.
            sessionLiveWorker = (SessionLiveWorker) savedInstanceState.getSerializable(WORKER);
        }

        // Joins the model pid, the activity title and the event name with slashes; the result is
        // handed to the speaker adapter.
        mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity)getActivity()).getAzimovTitle() + "/" + sessionLiveWorker.getEvent().name();

        getSerialsOfActiveAttendees();
    }

    protected void getSerialsOfActiveAttendees() {

        // Nothing is built until this reply arrives, so the list has no adapter while the request
        // is pending.
        SessionLiveApi.getInstance().getRadarUsers(getActivity(), sessionLiveWorker.getSessionId(), new SessionLiveApi.OnGetRadarUsersListener() {

            @Override
            public void onSuccess(JSONArray joinedUsersInfo) {
                // Assigned before the UI runnable runs, because the adapters and the loader
                // queries read it; onFavoriteChanged also tests it for null to skip events that
                // come before this reply.
                attendeesInSessionLive = new AttendeesInSessionLive(joinedUsersInfo);

                Util.runOnUiThread(SessionLiveRadar_F.this, new Runnable() {
                    @Override
                    public void run() {
                        // Create merge adapter & add components
                        final MergeAdapter mainAdapter = new MergeAdapter();
                        createSpeakerAdapter(mainAdapter);
                        createFavoritesAdapter(mainAdapter);
                        createAttendeeAdapter(attendeesInSessionLive, mainAdapter);

                        // Set up merged adapter
                        getListView().setAdapter(mainAdapter);
                        // Loaders start only after the adapters exist, because onLoadFinished
                        // swaps cursors straight into them.
                        restartLoaders();
                    }
                });
            }

            // On failure no adapter is set and no loader starts.
            @Override
            public void onFail() {

            }
        });
    }

    /**
     * Reloads only the two attendee sections; the speaker query does not depend on favorites, so
     * its loader is left alone.
     */
    private void restartFavoriteUpdate() {
        getLoaderManager().restartLoader(AttendeeCursorID, null, this);
        getLoaderManager().restartLoader(AttendeeFavoriteID, null, this);
    }

    private void restartLoaders() {
        getLoaderManager().restartLoader(AttendeeCursorID, null, this);
        getLoaderManager().restartLoader(SessionCursorID, null, this);
        getLoaderManager().restartLoader(AttendeeFavoriteID, null, this);
    }

    private void createFavoritesAdapter(MergeAdapter mergedAdapter) {
        // Header text is taken from settings under this key, with the my_connections string as the
        // fallback.
        String header = Settings.getString("SEMANTICS_radar_favorites_title", getString(R.string.my_connections));
        View.OnClickListener onAttendeeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The row's tag is expected to hold the attendee serial as a Long; a wrong tag
                    // or a failed launch is caught and only printed.
                    Attendee.launchDetailsPageFromAttendeeSerial(SessionLiveRadar_F.this, (Long) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Rows for this section arrive through swapCursor when the AttendeeFavoriteID loader
        // finishes.
        favoritesWhoHereAdapter = new WhosHereAdapter(SessionLiveRadar_F.this, onAttendeeClickListener, attendeesInSessionLive, header);
        mergedAdapter.addAdapter(favoritesWhoHereAdapter);
    }

    private void createSpeakerAdapter(MergeAdapter mergedAdapter) {

        sessionEventAdapter = new IndexWithRolesAdapter(SessionLiveRadar_F.this, mGAPageUri);
        sessionEventAdapter.setDefaultHeader(getString(R.string.speakers));
        mergedAdapter.addAdapter(sessionEventAdapter);
    }

    protected void createAttendeeAdapter(AttendeesInSessionLive cursor, MergeAdapter mergedAdapter) {
        // The fallback here is an empty header, unlike the favorites section, which falls back to
        // a string resource.
        String header = Settings.getString("SEMANTICS_attendee_list_attendees_title", "");
        View.OnClickListener onAttendeeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Attendee.launchDetailsPageFromAttendeeSerial(SessionLiveRadar_F.this, (Long) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        whoIsHereAdapter = new WhosHereAdapter(SessionLiveRadar_F.this, onAttendeeClickListener, cursor, header);
        mergedAdapter.addAdapter(whoIsHereAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // The two attendee queries differ only in which joined serials they pass, those without
        // favorites or only favorites; both also pass the comma-separated active serials.
        switch (id) {
            case AttendeeCursorID:
                String joinedAttendees = attendeesInSessionLive.getSerialsOfJoinedWithOutFavorites(getActivity().getApplicationContext());
                loader = Attendee.getAttendeesCursorLoaderByActive(getActivity(), -1, joinedAttendees, getActiveAttendees());
                break;

            case SessionCursorID:
                // The speaker section query comes from the worker's event.
                loader = sessionLiveWorker.getEvent().eventTypesCursorLoader((this.getActivity()));
                break;

            case AttendeeFavoriteID:
                joinedAttendees = attendeesInSessionLive.getSerialsOfJoinedAttendeesOnlyFavorites(getActivity().getApplicationContext());
                loader = Attendee.getAttendeesCursorLoaderByActive(getActivity(), -1, joinedAttendees, getActiveAttendees());
                break;
        }

        return loader;
    }

    /**
     * Convert serial list to string
     *
     * @return string serial, comma separated
     */
    private String getActiveAttendees() {
        // Builds a comma-separated list, so serials 5, 9 and 12 give "5,9,12", and an empty list
        // gives an empty string.
        List<Long> list = attendeesInSessionLive.getSerialsOfActive();

        StringBuilder serials = new StringBuilder();

        for (long serial : list) {
            // A comma goes before every serial except the first, which is detected by the builder
            // still being empty.
            if (!TextUtils.isEmpty(serials.toString())) {
                serials.append(",");
            }
            serials.append(serial);
        }

        return serials.toString();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        switch (loader.getId()) {
            case AttendeeCursorID:
                whoIsHereAdapter.swapCursor(data);
                break;
            case SessionCursorID:
                sessionEventAdapter.swapCursor(data);
                break;
            case AttendeeFavoriteID:
                favoritesWhoHereAdapter.swapCursor(data);
                break;
        }
        // The list is shown as soon as any one of the three loaders finishes, not only after all
        // of them have.
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
        // Only attendee favorites matter, and only once the radar reply has built
        // attendeesInSessionLive and both attendee adapters exist; events that arrive earlier are
        // dropped.
        if (event.objectType.equals("attendee") && attendeesInSessionLive != null
                && whoIsHereAdapter != null && favoritesWhoHereAdapter != null) {
            restartFavoriteUpdate();
        }
    }

    @Override
    public void setSessionLiveWorker(SessionLiveWorker worker) {
        sessionLiveWorker = worker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(WORKER, sessionLiveWorker);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected View createEmptyView() {
        return null;
    }
}
