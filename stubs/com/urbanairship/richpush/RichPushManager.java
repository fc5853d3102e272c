// Stand-in for the Urban Airship push SDK (not served in the version the app uses). No user is
// registered with a server: the user gets a random id and password once.
package com.urbanairship.richpush;

import java.util.UUID;

public class RichPushManager {

	private static final RichPushManager sShared = new RichPushManager();

	private final RichPushUser user = new RichPushUser(UUID.randomUUID().toString(), UUID.randomUUID().toString());

	public static RichPushManager shared() {
		return sShared;
	}

	public RichPushUser getRichPushUser() {
		return user;
	}
}
