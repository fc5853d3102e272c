/*
 * Holds a single shared user object whose account stores the user id. setUserId rejects any id of
 * zero or below, so the stored id stays 0 until a positive id is given.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.exceptions.AccountException;

/**
 * The logged-in user of the backend, with the account id the login returned.
 */
public class EventbaseUser {

	private static final EventbaseUser INSTANCE = new EventbaseUser();

	private final EventbaseAccount mEventbaseAccount = new EventbaseAccount();

	public static EventbaseUser getInstance() {
		return INSTANCE;
	}

	public EventbaseAccount getEventbaseAccount() {
		return mEventbaseAccount;
	}

	public static class EventbaseAccount {

		private long mUserId;

		public void setUserId(long userId) throws AccountException {
			// Throws before assigning, so a rejected id such as 0 or -5 leaves the earlier id as
			// it was.
			if (userId <= 0) {
				throw new AccountException("Invalid user id " + userId);
			}
			mUserId = userId;
		}

	}

}
