/*
 * Schedule screen that marks itself to restart at the next resume after returning from the
 * background, and rebuilds its options menu when the top filter changes.
 */
package com.selbero.azimov;

import com.squareup.otto.Subscribe;

/**
 * Shows a day schedule.
 *
 */
@Deprecated
public class Events_ListToday_Activity extends Schedule_Activity {

    @Override
    @Subscribe
    public void onRestartActivity(Azimov_Activity.OnResumeAppFromBackground event) {
        mRestartActivityNextOnResume = true;
    }

    @Subscribe
    @Override
    public void onTopFilterChanged(Schedule_Activity.TopFilterChanged event) {
        supportInvalidateOptionsMenu();
    }
}
