package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

import com.selbero.azimov.fragments.Filters_F;
import com.selbero.azimov.fragments.PlacesFilters_F;

/**
 * The places filters as a screen of its own, on phones; tablets show PlacesFilters_F as a dialog.
 */
public class PlacesFilters_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			// first, so PlacesFilters_F finds its categories listener at content_frame when attached
			ft.add(R.id.content_frame, new Categories_F());
			ft.add(R.id.layout, new PlacesFilters_F());
			ft.commit();
		}
	}

	/**
	 * Holds the categories being chosen, where Filters_F looks for its listener: the fragment at
	 * content_frame (on the map screen, the map's host fragment).
	 */
	public static class Categories_F extends Fragment implements Filters_F.CategoriesListener {

		private ArrayList<Long> mCategories;

		@Override
		public void setCategories(ArrayList<Long> categories) {
			mCategories = categories;
		}

		@Override
		public ArrayList<Long> getCategories() {
			return mCategories;
		}
	}
}
