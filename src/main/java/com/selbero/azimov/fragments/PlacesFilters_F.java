package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

import java.util.ArrayList;

/**
 * Map places filter with a my-favorites toggle and venue categories. Saved changes go to
 * preferences and are announced with a refresh broadcast to MapExtended_F.
 */
public class PlacesFilters_F extends Filters_F {


	private ViewAdapter mMapRegionNameAdapter;
	
	/**
	 * This holds the pending toggle state. It is compared with the stored preference to detect a
	 * change, and written only by saveFilters.
	 */
	private boolean mMyFavoritesFilterOn;

	private static final String PREF_MAP_FILTER_MY_FAVORITES_ON = "pref_map_filter_my_favorites_on";

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		// Sections are added in display order: title, favorites, region name, categories, then the
		// end filler.
		MergeAdapter ma = new MergeAdapter();

		// We show the top label if we are not 
		// shown as a dialog.
		if (isDialog()) {
			getDialog().setTitle(R.string.placesfilters_title);
		} else {
			View v = ViewUtil.makeListLabelItem(getActivity(),
					R.string.placesfilters_title,
					getResources().getColor(R.color.list_label_textColor),
					20);
			ma.addView(v);
		}

		// add my favorites section
		if (Settings.getBoolean("CONFIG_map_filter_favorites", true))
			initMyFavorites(ma);

		// add categories section
		if (Settings.getBoolean("CONFIG_map_filter_categories", true)) {
			// categories
			setCategories(getCategoriesSelectedFromPreferences());

			// current map region name label
			mMapRegionNameAdapter = new ViewAdapter(getActivity());
			// The region name adapter starts empty, ahead of the categories, so the header filled
			// in by onLoadFinished appears above them.
			ma.addAdapter(mMapRegionNameAdapter);

			// adapter for the categories of the map regions
			initCategories(ma, -1);
		}

		// empty filler view at the end
		View v = ViewUtil.makeEmptyListViewItem(getActivity(), 100);
		ma.addView(v);

		setListAdapter(ma);
	}

	/**
	 * Initialize my favorites view
	 * @param ma
	 */
	protected void initMyFavorites(MergeAdapter ma) {
		// section label		
		View v = ViewUtil.MakeSectionHeaderItem.with(
				getActivity(),
				R.string.placesfilters_my_favorites).getView();
		ma.addView(v);

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// the label
		TextView tv = new AzimovTextView(getActivity()); 
		tv.setText(R.string.placesfilters_my_favorites_descr);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		int padding = Util.dpToPixel(getActivity(), 10);
		tv.setPadding(padding, padding, padding, padding);
		// Zero width with weight 1 gives the label all remaining width, and the checkmark keeps
		// its natural size at the end.
		ll.addView(tv, new LinearLayout.LayoutParams(0, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// the checkmark button
		ImageButton cb =(ImageButton) getActivity().getLayoutInflater().inflate(R.layout.checkmark, null);
		// The checkmark starts from the stored preference, not from earlier pending edits.
		mMyFavoritesFilterOn = isMyFavoritesFilterOn(getActivity());
		cb.setSelected(mMyFavoritesFilterOn);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle value and selected
				mMyFavoritesFilterOn = !mMyFavoritesFilterOn;
				v.setSelected(mMyFavoritesFilterOn);
				// and save if we are dialog mode
				if (isDialog()) {
					// Outside a dialog the toggle stays pending until saveFilters is called.
					saveFilters();
				}
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(cb, params);
		// add all
		ma.addView(ll);
	}

	/**
	 * Return if my favorites filter is on
	 * @param context
	 * @return	true if filter on, false otherwise
	 */
	public static boolean isMyFavoritesFilterOn(Context context) {
		return Prefs.getInstance(context)
				.get(PREF_MAP_FILTER_MY_FAVORITES_ON, false);
	}

	/**
	 * Set my favorite filter on or off	
	 */
	private static void setMyFavoritesFilterOn(Context context, boolean isOn) {
		Prefs.getInstance(context).put(PREF_MAP_FILTER_MY_FAVORITES_ON, isOn);
	}

	/**
	 * Selected serials are joined with commas, so [3, 7] becomes "3,7", and the query is limited
	 * to the current map region.
	 */
	@Override
	protected SqlCursorLoader getCategoriesCursorLoader(long categorySerial) {

		// selected categories as a comma-separated list
		String serials = ArrayUtil.joinArrayList(getCategories(), ",");

		// get the venue categories for the current map region.
		return VenueCategory.venueCategoriesCursorLoader(
				getActivity(), categorySerial, serials, false, 
				MapRegion.getCurrentMapRegionSerial(getActivity()));
	}

	@Override
	protected String getCategoriesType() {
		return "venue";
	}

	@Override 
	protected ArrayList<Long> getCategoriesSelectedFromPreferences(){
		return VenueCategory.getSelected(getActivity());
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// top name for categories, only populate top name on categories.
		if (loader.getId() == 0 && cursor.getCount() > 0) {
			String currentMapRegionName = MapRegion.getCurrentMapRegionNameSubtitle(
					getActivity());
			View v = ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(),
					currentMapRegionName).getView();
			mMapRegionNameAdapter.removeAllView();
			mMapRegionNameAdapter.addLayoutView(v);		
		}

		super.onLoadFinished(loader, cursor);
	}

	/**
	 * Returns true if the my favorites filter has changed
	 * @return	true if changed, false otherwise
	 */
	protected boolean haveMyFavoritesChanged() {
		// This compares the stored value with the pending one.
		return (isMyFavoritesFilterOn(getActivity()) != mMyFavoritesFilterOn);
	}

	@Override
	public boolean haveFiltersChanged() {
		Context context = getActivity();
		return (haveTopFiltersChanged(context)
				|| haveCategoriesChanged(context)
				|| haveMyFavoritesChanged());
	}

	@Override
	public void saveFilters() {		
		Context context = getActivity();

		// Only changed parts are written. One broadcast covers both changes, and none is sent when
		// nothing changed.
		boolean sendBroadcast = false;
		
		// check for my favorites change
		if (haveMyFavoritesChanged()) {
			setMyFavoritesFilterOn(context, 
					mMyFavoritesFilterOn);
			sendBroadcast = true;
		}

		// for categories
		if (haveCategoriesChanged(context)) {
			VenueCategory.setSelected(context, getCategories());
			sendBroadcast = true;
		}

		// send broadcast 
		if (sendBroadcast)
			sendDataChangedBroadcast();
	}

	@Override
	public void clearFilters() {
		// Both preferences are reset and the broadcast is always sent, even when nothing was set.
		Context context = getActivity();
		// and clear
		setMyFavoritesFilterOn(context, false);
		VenueCategory.clearSelection(context);
		sendDataChangedBroadcast();
	}

	/**
	 * Return if the places filter is set on or not
	 * @param context
	 * @return		true if it is, false otherwise
	 */
	public static boolean isPlacesFilterSet(Context context) {
		// A filter only counts when its section is enabled. The defaults of true match the ones in
		// initDataset.
		return ((Settings.getBoolean("CONFIG_map_filter_favorites", true)
				&& isMyFavoritesFilterOn(context))
				|| (Settings.getBoolean("CONFIG_map_filter_categories", true)
				&& VenueCategory.getSelected(context).size() > 0)
				);
	}
	
	@Override
	public void sendDataChangedBroadcast() {
		// The intent goes only to receivers registered in this process for that action.
		LocalBroadcastManager.getInstance(getApplicationContext())
        .sendBroadcast(new Intent("com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT"));
	}

}
