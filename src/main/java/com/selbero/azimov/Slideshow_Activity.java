/*
 * Activity that shows a slide show by placing a single Slideshow_F fragment in its main layout
 * container.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.Slideshow_F;

/**
 * Activity to present a slide show experience
 */
public class Slideshow_Activity extends Azimov_Activity {

	
	@Override
    public void onCreateActivity(Bundle bundle){
    	super.onCreateActivity(bundle);
        
        // Only on a fresh start, because on restore the fragment manager re-adds the earlier
        // fragment and adding again would duplicate it.
        if(bundle == null){

            FragmentTransaction ft = getFragmentTransaction();
            Slideshow_F f = new Slideshow_F();
            ft.add(R.id.layout, f);
            ft.commit();
        }
    }
	
}
