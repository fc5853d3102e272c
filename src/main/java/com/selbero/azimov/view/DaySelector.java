/*
 * Drives a day header made of previous and next buttons plus a tappable date that opens a list
 * dialog of available days. The selected index starts at DaySelectorUtil's current day. Every
 * change goes through show_day, which redraws the label and button states, and then onDayChange,
 * which stores the chosen day's timestamp. The list labels are formatted once at construction,
 * while the header label re-reads the available dates on each redraw.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DaySelector {

	public static final String TAG = DaySelector.class.getSimpleName();
	
	private ImageButton mDayPrevBtn;
	private ImageButton mDayNextBtn;
	private TextView mDayTv;
	/**
	 * Index into DaySelectorUtil's available dates. It can fall outside them, which
	 * isDatesDataValid guards against.
	 */
	private int mSelectedDayIndex;

	private Activity mActivity;
	
	/**
	 * The parsed date, formatted
	 */
	private String[] mDaysFormatted;
	
	/**
	 * Builds a new formatter on each call from a pattern resource, set to the festival time zone
	 * so dates show in that zone whatever the device's own zone is.
	 */
	public static SimpleDateFormat getDateListFormat(Context context) {
		String format = context.getString(R.string.day_selector_list_date_format);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(DateUtil.getFestivalTimeZone());
		return sdf;
	}

	private static SimpleDateFormat getDateButtonFormat(Context context) {
		String format = context.getString(R.string.day_selector_btn_date_format);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(DateUtil.getFestivalTimeZone());
		return sdf;
	}
	
	public DaySelector(final Activity activity, View root) {
		mActivity = activity;
		Log.d(TAG + ".time", "constructor starts");
		mSelectedDayIndex = DaySelectorUtil.getCurrentDayIndex();
		Log.d(TAG, "mSelectedDayIndex is: " + mSelectedDayIndex);
		
		Date[] dates = DaySelectorUtil.getAvailableDates(activity);
		// A null result counts as no days, leaving an empty list so the dialog never opens.
		if (dates == null) dates = new Date[0];
		mDaysFormatted = new String[dates.length];
		for(int i=0; i<dates.length; i++) {
			mDaysFormatted[i] = getDateListFormat(mActivity).format(dates[i]);
		}
		
		mDayPrevBtn = (ImageButton) root.findViewById(R.id.day_prev);
		mDayPrevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View parent) {
				AnalyticsUtils.getInstance(activity).trackEvent(Model.getPid(activity) + "/Calendar Navigation", "Previous Day", null, 0);
				DaySelector.this.dec_day();
			}
		});
		
		mDayNextBtn = (ImageButton) root.findViewById(R.id.day_next);
		mDayNextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View parent) {
				AnalyticsUtils.getInstance(activity).trackEvent(Model.getPid(activity) + "/Calendar Navigation", "Next Day", null, 0);
				DaySelector.this.inc_day();
			}
		});
		
		LinearLayout dayBtn = (LinearLayout) root.findViewById(R.id.day_date_btn);
		dayBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View parent) {
				AnalyticsUtils.getInstance(activity).trackEvent(Model.getPid(activity) + "/Calendar Navigation", "Calendar Picker", null, 0);
				showDaySelector();
			}
		});
		
		mDayTv = (TextView) root.findViewById(R.id.day_date_txt);
		
		// Sets the initial label and button states before any click.
		show_day();	

		Log.d(TAG + ".time", "constructor finishes");
	}

	private void inc_day(){
		// Example: with 3 days, index 2 fails 2 < 2 and stays put, so the index can't pass the
		// last day; dec_day stops at 0 the same way.
		if(DaySelectorUtil.totalNumOfDays() > 0 && mSelectedDayIndex < DaySelectorUtil.totalNumOfDays() - 1){
			mSelectedDayIndex ++;

			show_day();
			onDayChange();
		}
	}
	
	private void dec_day(){
		if(DaySelectorUtil.totalNumOfDays() > 0 && mSelectedDayIndex > 0){
			mSelectedDayIndex--;
			
			show_day();
			onDayChange();
		}
	}
	
	private boolean show_day(){
		boolean rc = false;
		
		// An invalid index blanks the label and disables both buttons, so the dates array is never
		// indexed out of range.
		if(!isDatesDataValid()){
			mDayTv.setText("");
			mDayPrevBtn.setEnabled(false);
			mDayNextBtn.setEnabled(false);
		} else {
			mDayTv.setText(getDateButtonFormat(mActivity).format(DaySelectorUtil.getAvailableDates(mActivity)[mSelectedDayIndex]));
			// update buttons
			mDayPrevBtn.setEnabled(mSelectedDayIndex>0);
			// The enabled states mirror the bounds used in inc_day and dec_day.
			mDayNextBtn.setEnabled(mSelectedDayIndex < DaySelectorUtil.totalNumOfDays() - 1);
			rc = true;
		}
		return rc;
	}
	
	private boolean isDatesDataValid() {
		// True only for 0 <= index < total with at least one day; with 0 days every index fails.
		return ((mSelectedDayIndex < DaySelectorUtil.totalNumOfDays()) && (mSelectedDayIndex >= 0) && (DaySelectorUtil.totalNumOfDays() > 0));
	}

	public void showDaySelector()
	{
		// Avoids showing the legacy day picker when calendar picker is enabled
		if (!Settings.getBoolean("useCalendarPicker", false) && mDaysFormatted != null && mDaysFormatted.length > 0)
		{
			// Custom row layout for the day picker list
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
					R.layout.day_row,
			        R.id.date,
			        mDaysFormatted);

			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.select_a_day)
			.setAdapter(adapter, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					// Dialog positions are used directly as day indexes, which match only while
					// the available dates equal those formatted at construction. Picking the day
					// already selected does nothing.
					if(mSelectedDayIndex != id){
						Log.d(TAG, "switching day to index: " + id);
						mSelectedDayIndex = id;
						show_day();
						DaySelector.this.onDayChange();
					}
				}
			}).show();
			
		}
	}
	
	/**
	 * Called when we move from one day to another, stores the newly
	 * selected day
	 */
	public void onDayChange() {
		
		if(isDatesDataValid()){
			// Stores the timestamp at the same index as the shown date; nothing is stored when the
			// index is out of range.
			DaySelectorUtil.setSelectedDay(mActivity, DaySelectorUtil.getAvailableDatesTimestamp(mActivity)[mSelectedDayIndex]);
		}
	}
}
