/*
 * Activity that lists venue categories by filling its main container with a VenueCategoryList_F
 * built from the intent's extras. It also gives its base class a table name and the category and
 * list activity classes. A local broadcast receiver for top filter changes is registered in
 * onCreateActivity and unregistered in onDestroy, so these two calls must stay paired.
 */
package com.selbero.azimov;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.fragments.VenueCategoryList_F;

/**
 * Activity to show the list of venue categories
 */
@Deprecated
public class VenueCategoryList_Activity extends AbsCategoryList_Activity {

    public static final String TAG = "VenueCategoryList_Activity";
    
    @Override
    public void onCreateActivity(Bundle bundle){
    	super.onCreateActivity(bundle);
    	
		// Registered on every create, including restores, to match the unconditional unregister in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverTopFilterChange,
				new IntentFilter("com.selbero.azimov.model.TopFilter.INTENT_URL"));
        
        if(bundle == null){
            FragmentTransaction ft = getFragmentTransaction();
            VenueCategoryList_F f = new VenueCategoryList_F();

            Bundle args = new Bundle();
            // getExtras returns null when the intent has none; the fragment then gets an empty
            // bundle instead of null.
            if(getIntent().getExtras() != null){
            	// transfer extras if any custom settings are provided
            	args.putAll(getIntent().getExtras());
            }

            f.setArguments(args);
            // replace rather than add, so any fragment already in R.id.layout is removed first.
            ft.replace(R.id.layout, f);
            ft.commit();
        }
    }
    
    

    
    @Override
	protected void onDestroy() {
    	try{
    		// Unregistering a receiver that is not registered throws IllegalArgumentException;
    		// catching it lets super.onDestroy still run.
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverTopFilterChange);
    		
    	}catch(IllegalArgumentException e){
    		e.printStackTrace();
    	}
    	super.onDestroy();
	}
    
    
	@Override
	protected String getTableName() {
		return "venue_category";
	}
	/**
	 * The base class receives this activity's own class as the category list class and
	 * VenueList_Activity as the list class.
	 */
	@Override
	protected Class getCategoryListClass() {
		return VenueCategoryList_Activity.class;
	}
	@Override
	protected Class getListClass() {
		return VenueList_Activity.class;
	}
}
