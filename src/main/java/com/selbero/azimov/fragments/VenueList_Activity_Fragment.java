/*
 * Hosts the venue list in an activity frame and adds an always-visible map action to the options
 * menu. getFragment builds a VenueList_F with the host's arguments, and the map action swaps in a
 * map fragment that receives the same arguments.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Theme;

/**
 * Show the Venue List Activity as a Fragment
 */
public class VenueList_Activity_Fragment extends Navigation_Activity_Fragment {

	@Override
	protected Fragment getFragment() {
		Bundle b = getFragmentArgsBundle();
		
		Fragment f = new VenueList_F();
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The icon is tinted with the action bar text colour so it matches the theme.
		Drawable d = getResources().getDrawable(R.drawable.ic_dialog_map);
		Theme.tintDrawableWithColor(getApplicationContext(), d, R.color.actionbar_textColor);
		
		// The label comes from settings, falling back to Map when the key is absent; the click
		// listener returns false.
		MenuItem it = menu.add(Settings.getString("SEMANTICS_actionbar_venue_map_text", "Map")).setIcon(d).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				launchMap();
				return false;
			}
		});
		
		// This settings flag decides whether the label is shown next to the icon or the icon
		// appears alone.
		if (Settings.getBoolean("CONFIG_actionbar_show_venue_map_text", false)) {
			MenuItemCompat.setShowAsAction(it, MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItemCompat.setShowAsAction(it, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}	
	}
	
	/**
     * Creates the map fragment directly (without firing an intent).
     */
    protected void launchMap() {
        // Replaces the content frame in place, passing on the same arguments so the map can work
        // from them.
        Fragment fragmentToLaunch = new Places_GMap_Activity_Fragment();
        fragmentToLaunch.setArguments(this.getFragmentArgsBundle());
        setFragmentContentFrame(fragmentToLaunch);
    } 
	
}
