/*
 * Event list screen built on DualPane_Activity. The main pane is a pager with one tab per top
 * filter when that setting is on and filters exist, and otherwise the configured list fragment
 * with the intent extras. The details fragment is an event pager unless the setting turns it off.
 * The nested pager passes the category serial to every tab and posts a top-filter change on the
 * bus whenever the tab changes.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.AbsTopFiltersPager_F;
import com.selbero.azimov.fragments.EventListPager_F;
import com.selbero.azimov.fragments.EventList_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;

@Deprecated
public class EventList_Activity extends DualPane_Activity {

    public static final String TAG = "EventList_Activity";

    @Override
    protected Fragment getFragmentLayout() {
        final Intent intent = getIntent();
        final Fragment f;
        // Both the setting and a non-empty TopFilter are required for the pager. Otherwise the
        // plain list receives the intent extras directly.
        if (Settings.getBoolean("CONFIG_enable_event_tab_top_filter", false) && !TopFilter.isEmpty()) {
            f = new TopFiltersPager_F();

            Bundle args = new Bundle();
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
                    int serial = extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
                    // A top-filter serial from the extras is converted to the tab position to
                    // select initially.
                    int pos = TopFilter_F.getPositionFromSerial(serial);
                    args.putInt("KEY_SELECTED_TAB_POSITION", pos);
                }
                if (extras.containsKey(Category.KEY_SERIAL)) {
                    args.putInt(Category.KEY_SERIAL, extras.getInt(Category.KEY_SERIAL));
                }
            }

            final String[] topFilterNames = TopFilter.getTopFilterNames(this, true);
            args.putStringArray("KEY_ARRAY_NAMES", topFilterNames);

            f.setArguments(args);
        } else {
            f = getContentFragmentStatic();

            if (intent != null) {
                f.setArguments(intent.getExtras());
            }
        }
        return f;
    }

    @Override
    protected Fragment getDetailsFragment() {
        Fragment f = null;

        // The setting defaults to true. When it is false this returns null, like the base class.
        if (Settings.getBoolean("CONFIG_use_details_pager", true)) {
            f = EventListPager_F.newInstance();
            final Bundle args = getActivityArgsBundle();
            f.setArguments(args);
        }
        return f;
    }

    public static Fragment getContentFragmentStatic() {
        return Util.getFragmentFromString(Settings.getString("class_fragment_event_list"), EventList_F.class);
    }

    public static Class getCustomClass() {
        return Util.getClassFromSettings("class_activity_event_list", EventList_Activity.class);
    }

    public static class TopFiltersPager_F extends AbsTopFiltersPager_F implements OnEventSelectedListener {

        @Override
        protected Fragment getNewFragment() {
            return EventList_Activity.getContentFragmentStatic();
        }

        @Override
        protected Bundle getArgs(int position) {
            Bundle args = super.getArgs(position);

            if (getArguments().containsKey(Category.KEY_SERIAL)) {
                args.putInt(Category.KEY_SERIAL, getArguments().getInt(Category.KEY_SERIAL));
            }

            return args;
        }

        @Override
        protected void onTabChanged(int position) {
            super.onTabChanged(position);

            // After the tab switch, a new Schedule_Activity.TopFilterChanged is posted so bus
            // subscribers can react to the new filter.
            BusProvider.getInstance().post(new Schedule_Activity.TopFilterChanged());
        }
    }

}
