/*
 * Shows event categories, either as a single list fragment or as a pager with one tab per top
 * filter. The pager is used when its setting is on and TopFilter is not empty. A local broadcast
 * receiver for top-filter changes is registered in onCreateActivity and unregistered in onDestroy.
 * Intent extras, plus a category taken from a deep link, become the fragment arguments. The nested
 * pager can map the parent category to a per-tab category.
 */
package com.selbero.azimov;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.selbero.azimov.fragments.AbsTopFiltersPager_F;
import com.selbero.azimov.fragments.EventCategoryList_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.Util;

@Deprecated
public class EventCategoryList_Activity extends AbsCategoryList_Activity {

    public static final String TAG = "EventCategoryList_Activity";

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // mUseTopFilters is inherited and decides between the pager and the plain list fragment
        // below.
        mUseTopFilters = Settings.getBoolean("CONFIG_enable_event_category_top_filter", false) && !TopFilter.isEmpty();

        // Must be paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverTopFilterChange, new IntentFilter("com.selbero.azimov.model.TopFilter.INTENT_URL"));

        final FragmentTransaction ft = getFragmentTransaction();

        Bundle extras = getIntent().getExtras();
        final Uri deeplink = getIntent().getData();
        // A deep link such as "?category=12" puts 12 under Category.KEY_SERIAL, creating the
        // extras if needed. A non-numeric value is ignored.
        if (deeplink != null) {
            final String categoryId = deeplink.getQueryParameter("category");
            if (!TextUtils.isEmpty(categoryId)) {
                if (extras == null) {
                    extras = new Bundle();
                }
                try {
                    extras.putInt(Category.KEY_SERIAL, Integer.parseInt(categoryId));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Fragments are added only on first creation, but the commit below still runs after
        // recreation with an empty transaction.
        if (savedInstanceState == null) {
            if (mUseTopFilters) {
                final TabsPager_F f = new TopFiltersPager_F();

                Bundle args = new Bundle();
                if (extras != null) {
                    if (extras.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
                        int serial = extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
                        // A top-filter serial from the extras is turned into the tab to select
                        // initially.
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

                ft.add(R.id.layout, f);

            } else {
                final Fragment f = getContentFragment();
                // The extras are passed as-is and may be null when the intent carried none and
                // there was no deep link.
                f.setArguments(extras);
                ft.add(R.id.layout, f);

                if (mUseTopFilters) {
                    ft.add(R.id.layout_topbar1, new TopFilter_F());
                }
            }
        }

        ft.commit();
    }

    public static Fragment getContentFragment() {
        return Util.getFragmentFromString(Settings.getString("class_fragment_event_category_list"), EventCategoryList_F.class);
    }

    @Override
    protected String getTableName() {
        return "event_category";
    }

    @Override
    protected Class getCategoryListClass() {
        return EventCategoryList_Activity.class;
    }

    @Override
    protected Class getListClass() {
        return EventList_Activity.class;
    }

    @Override
    protected void onDestroy() {
        // Any IllegalArgumentException from unregistering is printed, and super.onDestroy still
        // runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverTopFilterChange);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static Class getCustomClass() {
        // Returns the activity class named in settings, with this class passed as the default.
        return Util.getClassFromSettings("class_activity_event_category_list", EventCategoryList_Activity.class);
    }

    public static class TopFiltersPager_F extends AbsTopFiltersPager_F {

        @Override
        protected Fragment getNewFragment() {
            return EventCategoryList_Activity.getContentFragment();
        }

        @Override
        protected Bundle getArgs(int position) {
            final Bundle args = super.getArgs(position);

            if (getArguments().containsKey(Category.KEY_SERIAL)) {
                int parentSerial = getArguments().getInt(Category.KEY_SERIAL);
                if (Settings.getBoolean("CONFIG_eventcategory_get_serial_based_on_topfilter", false)) {
                    final String parentName = Category.getName("event_category", parentSerial);
                    final int tfSerial = TopFilter_F.getSerialFromPosition(position);
                    int newParentSerial = Database.getDB(getApplicationContext()).getInt("event_category", "serial", "name=? AND top_filter_ref=?", new String[]{parentName, String.valueOf(tfSerial)}, null, null, null, 0);
                    if (newParentSerial != 0) {
                        parentSerial = newParentSerial;
                    }
                }
                args.putInt(Category.KEY_SERIAL, parentSerial);
            }

            return args;
        }
    }

}
