// Stand-in for the Urban Airship push SDK (not served in the version the app uses): the rich push
// user whose credentials open message pages.
package com.urbanairship.richpush;

public class RichPushUser {

	private final String id;
	private final String password;

	RichPushUser(String id, String password) {
		this.id = id;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}
}
