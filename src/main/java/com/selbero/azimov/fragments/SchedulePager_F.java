/*
 * Supplies the event details pager with schedule events, taking the filter settings from the
 * calling fragment's saved arguments or from Schedule_Activity. Filter-change and refresh events
 * from the bus both rebuild the query. initLoader resolves the settings, prepares the loader
 * arguments on a background thread, and then restarts loader 0 on the main thread. onCreateLoader
 * turns those arguments into an events cursor sorted by start time and name, and
 * getCurrentItemPosition picks the page to open.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Date;

public class SchedulePager_F extends DualPaneEventDetailsPager_F {

    /**
     * Both bus subscriptions rerun initLoader, so the pager reloads with the current settings.
     */
    @Subscribe
    public void onTopFilterChanged(Schedule_Activity.TopFilterChanged event) {
        initLoader();
    }

    @Subscribe
    public void onRefreshListToday(Schedule_Activity.RefreshListToday event) {
        initLoader();
    }

    @Override
    protected void initLoader() {
        String topFilterSerial;
        boolean disableFilters;
        // Inside Schedule_Activity, the activity's own options are used even when arguments exist,
        // and elsewhere the nested calling-fragment bundle is read.
        if (getArguments() != null && !(getActivity() instanceof Schedule_Activity)) {
            // argument passed to this
            Bundle args = getArguments().getBundle("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_ARGS");
            topFilterSerial = Schedule_Activity.getNavigationOptionsTopFiltersIN(args);
            disableFilters = Schedule_Activity.getNavigationOptionsDisableFilters(args);
        } else {
            // use activity args if no arg bundle
            topFilterSerial = Schedule_Activity.getNavigationOptionsTopFiltersIN(getActivity());
            disableFilters = Schedule_Activity.getNavigationOptionsDisableFilters(getActivity());
        }
        // load async the loader args
        final boolean finalDisableFilters = disableFilters;
        final String finalTopFilterSerialIN = topFilterSerial;
        // The bundle is prepared off the main thread, and the result is applied only while the
        // activity still exists and is not finishing, because the fragment may be detached by the
        // time the work ends.
        AsyncTask<Void, Void, Bundle> asyncTask = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                return Schedule_F.prepareScheduleLoader(getActivity(), finalDisableFilters, null, finalTopFilterSerialIN, 0);
            }

            @Override
            protected void onPostExecute(Bundle bundleArg) {
                if (getActivity() != null && !getActivity().isFinishing() && bundleArg != null) {
                    getLoaderManager().restartLoader(0, bundleArg, SchedulePager_F.this);
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader mLoader = null;
        switch (id) {
            case 0:
                // Only loader id 0 is handled, so any other id returns null, and the end date
                // stays open when LOADER_ARG_TO is absent.
                Date from = new Date(args.getLong("LOADER_ARG_FROM"));
                Date to = null;
                if (args.containsKey("LOADER_ARG_TO")) {
                    to = new Date(args.getLong("LOADER_ARG_TO"));
                }
                double currentProximity = args.getDouble("LOADER_ARG_PROXIMITY");
                // filter by share my schedule
                Integer[] eventSerials = null;
                // The serial list is fetched only when the friends filter flag is set, and
                // otherwise null is passed.
                if (args.getBoolean("LOADER_ARG_FRIENDS_FILTER_ON")) {
                    ShareMySchedule mShareMySchedule = ShareMySchedule.getInstance(getActivity());
                    eventSerials = mShareMySchedule.getAllEventSerials();
                }
                // create loader
                mLoader = Event.eventsCursorLoader(getActivity().getApplicationContext(),
                        from,
                        to,
                        args.getInt("LOADER_ARG_TOPFILTER"),
                        args.getString("LOADER_ARG_TOPFILTER_IN"),
                        args.getString("LOADER_ARG_CATEGORIES"),
                        null,
                        currentProximity,
                        eventSerials,
                        "event.time_start, event.name",
                        true);
                break;
        }
        return mLoader;
    }

    @Override
    protected int getCurrentItemPosition(Cursor data) {
        // Any negative result from getPositionOfCurrentTime becomes 0, so a result of -1 opens the
        // first page.
        int scrollPosition = Event.getPositionOfCurrentTime(data);
        //prevent -1 position on pager
        if (scrollPosition < 0) {
            scrollPosition = 0;
        }
        return scrollPosition;
    }
}
