/*
 * Activity that hosts one Twitter_F fragment and hands it the extras of the intent that started
 * it.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.Twitter_F;

/**
 * Main class for Twitter activities
 */
public class Twitter_Activity extends Azimov_Activity {

    /**
     * Key for an intent extra; every extra of the launching intent is passed to Twitter_F as its
     * arguments.
     */
    public static final String EXTRA_INTENT_IMAGE_PATH = "EXTRA_INTENT_IMAGE_PATH";

    public static final String TAG = "Twitter_Activity";
   
    @Override
    public void onCreateActivity(Bundle bundle){
    	super.onCreateActivity(bundle);

		if (bundle == null) {
		    FragmentTransaction ft = getFragmentTransaction();
		    Twitter_F twitterF = new Twitter_F();
		    // The fragment receives the launching intent's extras bundle directly as its
		    // arguments, so values a caller adds reach it unchanged.
		    twitterF.setArguments(getIntent().getExtras());
		    ft.add(R.id.layout,twitterF);
		    ft.commit();
		}
    }
}
