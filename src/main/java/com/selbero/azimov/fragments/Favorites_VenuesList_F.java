/*
 * Lists favorited venues. The loader combines the active favorite-venue serials from
 * VenueFavorites with the "type" argument, and a VenueAdapter added to the base merge adapter
 * shows the result.
 */
package com.selbero.azimov.fragments;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_VenuesList_F extends Favorites_List_F {

	@Override
	@Subscribe
	public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
		// Only venue events reach the base handling, which removes or reloads rows; events for
		// other object types are ignored.
		if (event.objectType.equals("venue")) {
			super.onFavoriteChanged(event);
		}
	}

	@Override
	public void initDataset() {
		super.initDataset();
		
        initGA();
        
		// set venue adapter
		mAdapter = new VenueAdapter(this, mGAPageUri);
		
		mMergeAdapter.addAdapter(mAdapter);
		
		setEmptyText(getString(R.string.no_favorites));
		setListShown(false);
		launchLoader();
	}

	@Override
	protected SqlCursorLoader getCursorLoader() {
		String[] types = getArguments().getStringArray("type");
		String venueFavoritesSerials = VenueFavorites.getActiveVenuesSerialCSV(getApplicationContext());
		return VenueFavorites.getVenuesForTypesCursorLoader(getActivity(), venueFavoritesSerials, types);
	}

}
