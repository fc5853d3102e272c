/*
 * Profile screen built on the attendee details screen: it fills the detail fragment's arguments
 * with the current attendee's id, and while doing so sends a page view tracked as
 * <pid>/Profile_Activity/<attendee name>.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * NOTE: This activity is deprecated
 */
@Deprecated
public class Profile_Activity extends AttendeeDetails_Activity {
    
    /*
     * (non-Javadoc)
     * @see com.selbero.azimov.AttendeeDetails_Activity#getFragmentArguments()
     */
    @Override
    protected Bundle getFragmentArguments() {

	Bundle args = super.getFragmentArguments();
        
        long currentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(getApplicationContext());
        
    	args.putLong("com.selbero.azimov.model.Attendee.KEY_SERIAL", currentAttendeeId);
	
    	//Send tracking code
        Attendee attendee = new Attendee((int)currentAttendeeId);
        String currentAttendeeName = attendee.name();
        AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(Model.getPid(getApplicationContext())+"/Profile_Activity/"+currentAttendeeName);
        
	return args;
    }
}
