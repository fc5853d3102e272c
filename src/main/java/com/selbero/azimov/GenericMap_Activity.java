/*
 * Shows a GenericMap_F, forwards the launching intent's extras to it unchanged and adds it only on
 * first creation, so a restored fragment is not duplicated.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.GenericMap_F;

public class GenericMap_Activity extends Azimov_Activity{

	public static final String TAG = "GenericMap_Activity";
	

	/**
	 * Extra keys for the map item; this activity reads none of them itself and only passes them on
	 * inside the extras bundle.
	 */
	public static final String KEY_MAP_ITEM_LAT = "mapItemLat";

	public static final String KEY_MAP_ITEM_LONG = "mapItemLong";

	public static final String KEY_MAP_ITEM_LABEL = "mapItemLabel";

	public static final String KEY_MAP_ITEM_ICON = "mapItemIcon";


    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity( savedInstanceState);
        if(savedInstanceState == null){
        	GenericMap_F mMapFragment = new GenericMap_F();
        	// set the args
        	mMapFragment.setArguments(getIntent().getExtras());
        	getSupportFragmentManager().beginTransaction().add(R.id.layout, mMapFragment).commit();
        }
    }
    



}
