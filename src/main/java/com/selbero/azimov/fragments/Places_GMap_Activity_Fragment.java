/*
 * Hosts the places map screen. It builds the map content fragment, adds a List action to the
 * action bar, and holds the category filter selection reported through
 * Filters_F.CategoriesListener. A deep link with a numeric "region" query parameter switches the
 * current map region before the content fragment is created, so that fragment reads the new
 * region. The content fragment comes from Util.getFragmentFromString, given the
 * map_fragment_classname setting and Places_F, and receives the same argument bundle as the deep
 * link check.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;

/**
 * The Google Map Activity for Places
 */
public class Places_GMap_Activity_Fragment extends Navigation_Activity_Fragment implements Filters_F.CategoriesListener {

    @Override
    protected Fragment getFragment() {
        Bundle bundle = getFragmentArgsBundle();
        Uri deepLinkUri = getDeepLinkUri(bundle);
        if (deepLinkUri != null) {
            // the deep link may select the map region with a "region" query parameter
            String mapRegionSerialString = deepLinkUri.getQueryParameter("region");
            if (!TextUtils.isEmpty(mapRegionSerialString)) {
                try {
                    // "12" selects region 12. A value such as "abc" throws NumberFormatException,
                    // which is swallowed. An empty or absent parameter is skipped before parsing.
                    int mapRegionSerial = Integer.parseInt(mapRegionSerialString);
                    MapRegion.setCurrentMapRegionSerial(getApplicationContext(), mapRegionSerial);
                } catch (NumberFormatException e) {
                    // not a numeric region; keep the current map region
                }
            }
        }
        Fragment places_f = getContentFragment();
        // The content fragment gets the bundle the deep link was read from.
        places_f.setArguments(bundle);
        return places_f;
    }

    /**
     * Static, so the content fragment can be obtained without an instance of this activity
     * fragment.
     */
    public static Fragment getContentFragment() {
        return Util.getFragmentFromString(
                Settings.getString("map_fragment_classname"), Places_F.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Drawable icon = getResources().getDrawable(R.drawable.ic_menu_sort_alphabetically);
        // The icon is tinted with the action bar text color to match the theme.
        Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);
        MenuItem listItem = menu.add(Settings.getString("SEMANTICS_actionbar_venue_list_text", "List"))
            .setIcon(icon)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    launchVenuesList();
                    return true;
                }
            });

        // The item is always shown as an action. Its text label appears beside the icon only when
        // the config flag is true.
        if (Settings.getBoolean("CONFIG_actionbar_show_venue_list_text", false)) {
            MenuItemCompat.setShowAsAction(listItem, MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItemCompat.setShowAsAction(listItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Opens the flat venue list when there are no venue categories, or when config forces it.
     * Otherwise the category list opens first. Either replaces the content frame and receives this
     * screen's arguments.
     */
    protected void launchVenuesList() {
        Fragment fragmentToLaunch = null;
        if (VenueCategory.isEmpty(getApplicationContext())
                || Settings.getBoolean("CONFIG_map_force_venue_list", false)) {
            fragmentToLaunch = new VenueList_Activity_Fragment();
        } else {
            fragmentToLaunch = new VenueCategoryList_Activity_Fragment();
        }
        fragmentToLaunch.setArguments(getFragmentArgsBundle());
        setFragmentContentFrame(fragmentToLaunch);
    }

    @Override
    protected boolean useDualPane() {
        // The map screen runs single-pane.
        return false;
    }

    /**
     * Holds the list given to setCategories as is; it is null until that first call, and
     * getCategories returns it unchanged.
     */
    private ArrayList<Long> mPlacesFiltersCategories;

    @Override
    public void setCategories(ArrayList<Long> categories) {
        mPlacesFiltersCategories = categories;
    }

    @Override
    public ArrayList<Long> getCategories() {
        return mPlacesFiltersCategories;
    }
}
