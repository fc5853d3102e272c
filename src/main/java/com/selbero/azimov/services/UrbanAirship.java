package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.urbanairship.push.PushManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The app's helpers over the push library. The device's push tags say which event (pid) it
 * follows, the user's roles and the items the user starred, so pushes can be targeted. Nothing
 * is done while push (R.bool.airmail_enabled) is off.
 */
public class UrbanAirship {

	private static final String TAG_PID = "pid_";
	private static final String TAG_ROLE = "role_";
	private static final String TAG_EVENT = "event_";
	private static final String TAG_INDEX = "index_";
	private static final String TAG_VENUE = "venue_";

	public static boolean isAirMailEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.airmail_enabled);
	}

	/**
	 * The device's current tags, or an empty set while push is off.
	 */
	public static Set<String> getTags(Context context) {
		Set<String> tags = new HashSet<String>();
		if (isAirMailEnabled(context)) {
			Set<String> current = PushManager.shared().getTags();
			if (current != null)
				tags.addAll(current);
		}
		return tags;
	}

	/**
	 * Replaces the pid tag with the one of the current event.
	 */
	public static void updatePid(Context context) {
		if (!isAirMailEnabled(context))
			return;
		Set<String> tags = getTags(context);
		removeTagsWithPrefix(tags, TAG_PID);
		tags.add(TAG_PID + Model.getPid(context));
		PushManager.shared().setTags(tags);
	}

	public static void clearRolesTags(Context context) {
		if (!isAirMailEnabled(context))
			return;
		Set<String> tags = getTags(context);
		removeTagsWithPrefix(tags, TAG_ROLE);
		PushManager.shared().setTags(tags);
	}

	public static void addRoleTag(Context context, String role) {
		addTag(context, TAG_ROLE + role);
	}

	public static void addEventTag(Context context, Event event) {
		addTag(context, TAG_EVENT + event.original_serial());
	}

	public static void addIndexTag(Context context, Index index) {
		addTag(context, TAG_INDEX + index.original_serial());
	}

	public static void addVenueTag(Context context, Venue venue) {
		addTag(context, TAG_VENUE + venue.original_serial());
	}

	private static void addTag(Context context, String tag) {
		if (!isAirMailEnabled(context))
			return;
		Set<String> tags = getTags(context);
		if (tags.add(tag))
			PushManager.shared().setTags(tags);
	}

	private static void removeTagsWithPrefix(Set<String> tags, String prefix) {
		Iterator<String> it = tags.iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(prefix))
				it.remove();
		}
	}
}
