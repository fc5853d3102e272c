/*
 * Attendee list for a live session that labels each row active or inactive. An attendee counts as
 * active when attendeesInSessionLive reports them, or when the row is the current attendee. Column
 * 0 of the cursor is the attendee serial.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.services.AttendeeApi;

public class WhosHereAdapter extends AttendeeAdapter {	

	protected Fragment mFragment;
    private AttendeesInSessionLive attendeesInSessionLive;
    /**
     * Read once at construction, so an adapter that already exists does not see a later change of
     * the current attendee.
     */
    private final long mCurrentAttendeeId;
	
	public WhosHereAdapter(Fragment context, View.OnClickListener onClickListener, AttendeesInSessionLive attendeesInSessionLive, String header) {
		super(context, onClickListener);
		super.setHeader(header);
        this.attendeesInSessionLive = attendeesInSessionLive;
        mCurrentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(context.getActivity());
    }
	
	@Override
	protected int getLayoutResId(Cursor c) {
		return R.layout.row_radar_attendee;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		long attendeeSerial = cursor.getLong(0);
		TextView txtActive = (TextView) view.findViewById(R.id.txt_active);
		// The current attendee is always shown active, even when missing from the active set.
		if(attendeesInSessionLive.isAttendeeActive(attendeeSerial) || mCurrentAttendeeId == attendeeSerial){
			txtActive.setText(R.string.radar_user_active);
			txtActive.setTextColor(context.getResources().getColor(R.color.session_live_active));
		} else {
			txtActive.setText(R.string.radar_user_inactive);
			txtActive.setTextColor(context.getResources().getColor(R.color.session_live_inactive));			
		}
	}		
	
}
