/*
 * Holds one live-stream message row read from a database cursor, and is Serializable so instances
 * can be stored or passed as a whole. The constructor fills the fields from the cursor's current
 * row, and the setters let callers change them afterwards.
 */
package com.selbero.azimov.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.userData.SessionLiveStreamMessages;

import java.io.Serializable;

public class SessionLiveMessage implements Serializable {

	private int										mAttendeeSerial;
	private String									mTimestamp;
	private String									mMessage;
	private String									mUUID;
	private SessionLiveStreamMessages.StreamStatus	mStatus;

	/**
	 * Reads whatever row the cursor is currently on, so the caller must position it first. A null
	 * cursor leaves serial 0 and every other field null.
	 */
	public SessionLiveMessage(final Cursor cursor) {
		if (cursor != null) {
			mAttendeeSerial = cursor.getInt(cursor.getColumnIndex("attendee_serial"));
			mTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			mMessage = cursor.getString(cursor.getColumnIndex("message"));

			// A null or empty status leaves mStatus null; otherwise the text is uppercased and
			// looked up by constant name, so "x" maps to X, and a name with no matching constant
			// makes valueOf throw IllegalArgumentException.
			final String status = cursor.getString(cursor.getColumnIndex("status"));
			if (!TextUtils.isEmpty(status)) {
				mStatus = SessionLiveStreamMessages.StreamStatus.valueOf(status.toUpperCase());
			}

			// Checking isNull first keeps mUUID null for an SQL NULL instead of relying on
			// getString.
			if (!cursor.isNull(cursor.getColumnIndex("uuid"))) {
				mUUID = cursor.getString(cursor.getColumnIndex("uuid"));
			}
		}
	}

	public int getAttendeeSerial() {
		return mAttendeeSerial;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUUID() {
		return mUUID;
	}

	public SessionLiveStreamMessages.StreamStatus getStatus() {
		return mStatus;
	}

	public void setAttendeeSerial(final int attendeeSerial) {
		this.mAttendeeSerial = attendeeSerial;
	}

	public void setMessage(final String message) {
		this.mMessage = message;
	}

	public void setTimestamp(final String timestamp) {
		this.mTimestamp = timestamp;
	}

	public void setUUID(final String uuID) {
		this.mUUID = uuID;
	}
}
