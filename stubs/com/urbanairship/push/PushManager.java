// Stand-in for the Urban Airship push SDK (not served in the version the app uses). No push
// service is reached: it keeps the enabled state and the device tags.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

	private static final PushManager sShared = new PushManager();

	private boolean pushEnabled;
	private Set<String> tags = new HashSet<String>();

	public static PushManager shared() {
		return sShared;
	}

	public static void enablePush() {
		sShared.pushEnabled = true;
	}

	public static void disablePush() {
		sShared.pushEnabled = false;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public Set<String> getTags() {
		return new HashSet<String>(tags);
	}

	public void setTags(Set<String> tags) {
		this.tags = new HashSet<String>(tags);
	}
}
