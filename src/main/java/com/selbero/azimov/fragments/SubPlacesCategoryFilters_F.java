/*
 * Supplies the venue-category variant of the category filter screen. It builds venue-category
 * cursors and loaders and keeps the chosen ids through VenueCategory. saveFilters stores the
 * selection only when haveCategoriesChanged reports a change. It then broadcasts a local refresh
 * intent for the map screen.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.ArrayList;

public class SubPlacesCategoryFilters_F extends SubCategoryFilters_F {

    @Override
    protected SqlCursorLoader getCategoriesCursorLoader(long categorySerial) {
        // Comma-joins the selected ids, e.g. 2 and 9 give "2,9", for the loader's saved-category
        // argument.
        String categoriesSaved = ArrayUtil.joinArrayList(getCategories(), ",");
        return VenueCategory.venueCategoriesCursorLoader(getActivity(),
                categorySerial, categoriesSaved, false);
    }

    @Override
    protected String getCategoriesType() {
        return "venue";
    }

    @Override
    protected ArrayList<Long> getCategoriesSelectedFromPreferences() {
        return VenueCategory.getSelected(getActivity());
    }

    @Override
    public boolean haveFiltersChanged() {
        return false;
    }

    @Override
    public void saveFilters() {

        Context context = this.getActivity();
        boolean map_data_changed = false;
        if (this.haveCategoriesChanged(context)) {
            // Passes the list as it is; VenueCategory takes a list here, not a set as on the event
            // side.
            VenueCategory.setSelected(context, this.getCategories());
            map_data_changed = true;
        }
        // The flag is set only inside the change check, so unchanged filters send nothing.
        if (map_data_changed) {
            this.sendDataChangedBroadcast();
        }
    }

    @Override
    public void clearFilters() {
    }

    @Override
    public void sendDataChangedBroadcast() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT"));
    }

    @Override
    protected Cursor getCategoriesCursor(long categorySerial) {
        // This direct cursor takes the top filter, while the loader above is built without one.
        return VenueCategory.venueCategoriesCursor(this.getActivity(), this.getTopFilter(), (int)categorySerial, null, false);
    }
}
