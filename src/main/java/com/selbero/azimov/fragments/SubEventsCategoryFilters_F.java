/*
 * Supplies the event-category variant of the category filter screen. It builds the cursor or
 * loader of event categories under the current top filter, and reads and writes the chosen
 * category ids through EventCategory. saveFilters writes the selection only when
 * haveCategoriesChanged reports a change for the activity's context. In that case it sends a local
 * broadcast so schedule screens can refresh.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.ArrayList;
import java.util.HashSet;

public class SubEventsCategoryFilters_F extends
        SubCategoryFilters_F {

    @Override
    protected SqlCursorLoader getCategoriesCursorLoader(long categorySerial) {
        // Joins the current category ids with commas, e.g. ids 3 and 7 become "3,7", so the loader
        // gets the selection as one string.
        String categoriesSaved = ArrayUtil.joinArrayList(getCategories(), ",");
        return EventCategory.eventCategoriesCursorLoaderForFilters(getActivity(),
                getTopFilter(), categorySerial, categoriesSaved, false);
    }

    @Override
    protected String getCategoriesType() {
        return "event";
    }

    @Override
    protected ArrayList<Long> getCategoriesSelectedFromPreferences() {
        // Copies the stored selection into a new ArrayList, the type the base class expects.
        return new ArrayList<Long>(EventCategory.getSelected(getActivity()));
    }

    @Override
    public boolean haveFiltersChanged() {
        return false;
    }

    @Override
    public void saveFilters() {

        Context context = this.getActivity();
        boolean schedule_changed = false;
        if (this.haveCategoriesChanged(context)) {
            // Wrapping in a HashSet drops duplicate ids and does not keep their order.
            EventCategory.setSelected(context, new HashSet<Long>(this.getCategories()));
            schedule_changed = true;
        }
        if (schedule_changed) {
            // Sent only after a real change, so an unchanged save triggers no refresh.
            this.sendDataChangedBroadcast();
        }
    }

    @Override
    public void clearFilters() {
    }

    @Override
    public void sendDataChangedBroadcast() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.selbero.azimov.Schedule_Activity.INTENT_ACTION_URI"));
    }

    @Override
    protected Cursor getCategoriesCursor(long categorySerial) {
        // Unlike the loader path, this passes null instead of the saved ids and narrows the serial
        // to int.
        return EventCategory.eventCategoriesCursor(this.getActivity(), this.getTopFilter(), (int) categorySerial, null, false);
    }
}
