/*
 * Shows the push message list by adding its fragment to the main layout on first creation only;
 * when the activity is recreated, the fragment manager restores the fragment, so nothing is added
 * or committed then.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.PushMessageList_F;

/**
 * NOTE: This activity is deprecated
 */
@Deprecated
public class PushMessageList_Activity extends Azimov_Activity {

    public PushMessageList_Activity() {
    }

    /* (non-Javadoc)
     * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
     */
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
	
	super.onCreateActivity(savedInstanceState);
	
        if (savedInstanceState == null) {
            
            FragmentTransaction ft = getFragmentTransaction();
            
            if (savedInstanceState == null) {
                
                ft.add(R.id.layout, new PushMessageList_F());
            }
            
            ft.commit();
        }
    }
}
