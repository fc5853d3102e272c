/*
 * Abstract base for event-like data objects, adding lookups, media playback and detail-page
 * navigation on top of DataObject. Subclasses supply the related data, categories, parent
 * reference and category table name. Description, video and music links are read through
 * getDataExtensionByKey. quickPlayMedia gathers video and music rows, then either plays the single
 * link or offers a picker, routing playback to quickPlayVideo or the hosting Azimov_Activity. The
 * static launch helpers choose between the Event and Index detail screens using the
 * CONFIG_force_detail_event_view setting, which defaults to the Index path.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.YouTubeUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EventObj extends DataObject {

	/**
	 * Maps original serials to local serials in the given table with one IN query. Empty or null
	 * entries are skipped, so {"A", "", "B"} builds "?,?" with args A and B. If every entry is
	 * empty, no query runs and an empty set is returned. Results go into a set, so duplicate rows
	 * collapse.
	 */
	public static HashSet<Integer> getSerialsFromOriginalSerials(
			String[] originalSerials, String table) {
		HashSet<Integer> idList = new HashSet<Integer>();
		String query = "";
		List<String> args = new ArrayList<String>();

		// prepare original serial list as bound parameters
		for (String originalSerial : originalSerials) {
			if (!TextUtils.isEmpty(originalSerial)) {
				if (TextUtils.isEmpty(query)) {
					query = "?";
				} else {
					query += ",?";
				}
				args.add(originalSerial);
			}
		}

		if (!TextUtils.isEmpty(query)) {

			// The table name is part of the SQL text, while the serials are passed as bound
			// parameters.
			String rawQuery = "SELECT serial FROM " + table
					+ " WHERE original_serial IN (" + query + ")";

			Cursor c = Database.getDB().query(rawQuery,
					args.toArray(new String[args.size()]));
			if (c != null && c.moveToFirst()) {
				int i = 0;

				do {
					int serial = c.getInt(i);
					idList.add(serial);
				} while (c.moveToNext());
			}

			c.close();

		}

		return idList;
	}

	@Deprecated
	public EventObj(int serial, String tableName) {
		super(serial);
	}

	public EventObj(long serial, String tableName) {
		super(serial);
	}

	/**
	 * Picks the subclass by exact type string: "event" builds an Event and any other value builds
	 * an Index. event_type must not be null because equals is called on it.
	 */
	public static String getName(String event_type, int serial) {
		if (event_type.equals("event")) {
			return new Event(serial).name();
		} else {
			return new Index(serial).name();
		}
	}

	public abstract Cursor relatedCursor();

	public abstract String related();

	@Deprecated
	public abstract SQLiteCursor categories();

	public abstract int parentRef();

	public HeaderType tblHeaderType() {
		String cell = getString("tbl_header_type");
		return getHeaderType(cell);
	}

	/**
	 * Header layout with both a numeric code and a text name, since the column may store either
	 * form; both lookups fall back to SQUARE for unknown input.
	 */
	public static enum HeaderType {

		SQUARE(1, "square"), WIDE(2, "wide");

		public final int value;
		public final String name;

		private HeaderType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public static HeaderType fromValue(int value) {
			for (HeaderType e : HeaderType.values()) {
				if (e.value == value)
					return e;
			}
			return SQUARE;
		}

		public static HeaderType fromName(String name) {
			for (HeaderType e : HeaderType.values()) {
				if (e.name.equals(name))
					return e;
			}

			return SQUARE;
		}
	}

	/**
	 * Digit-only text is treated as a code and anything else as a name. "2" and "wide" give WIDE;
	 * "7", "tall", null and empty give SQUARE. A digit string too large for an int makes parseInt
	 * throw NumberFormatException.
	 */
	public static HeaderType getHeaderType(String cell) {
		HeaderType headerType = HeaderType.SQUARE;
		if (!TextUtils.isEmpty(cell)) {
			if (TextUtils.isDigitsOnly(cell)) {
				headerType = HeaderType.fromValue(Integer.parseInt(cell));
			} else {
				headerType = HeaderType.fromName(cell);
			}
		}
		return headerType;
	}

	public String description(Context context) {
		return getDataExtensionByKey(context, "description");
	}

	public String youtube_link(Context context) {
		return getDataExtensionByKey(context, "videos");
	}

	public String music_link(Context context) {
		return getDataExtensionByKey(context, "music");
	}

	/**
	 * True when either the video or the music extension has text; both are looked up on each call.
	 */
	public boolean hasMedia(Context context) {
		return hasMedia(youtube_link(context), music_link(context));
	}

	public static boolean hasMedia(String youtube, String music) {
		return !TextUtils.isEmpty(youtube) || !TextUtils.isEmpty(music);
	}

	/**
	 * Reuses the music app's launch intent, with the link as data and a VIEW action. If the app
	 * has no launch intent or the start fails, its store listing opens through Util.openInMarket
	 * instead.
	 */
	public static void playGooglePlayLink(Context context, String googleplay) {
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage("com.google.android.music");
		if (intent != null) {

			intent.setData(Uri.parse(googleplay));
			intent.setAction(Intent.ACTION_VIEW);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {

				Util.openInMarket(context, "com.google.android.music");
			}
		} else {
			Util.openInMarket(context, "com.google.android.music");
		}
	}

	/**
	 * Builds one MediaLink per video row and per music row, videos first. Exactly one link plays
	 * at once. Any other count, including zero, shows a picker whose items play the chosen link
	 * and whose neutral button dismisses it.
	 */
	public void quickPlayMedia(final FragmentActivity activity) {
		final List<MediaLink> mediaLinks = new ArrayList<MediaLink>();
		String dataExtensionKeys[] = { "videos", "music" };

		for (String dataExtensionKey : dataExtensionKeys) {
			Cursor c = Database.getDB(activity).query(
					getDataExtensionsByKeySqlQuery(activity, dataExtensionKey));
			while (c.moveToNext()) {
				String link = "";
				String caption = "";

				// Column 4 overrides column 1 as the link when it has text. Column 2 is the
				// caption, falling back to a localized label chosen by the key.
				if (!TextUtils.isEmpty(c.getString(4))) {
					link = c.getString(4);
				} else {
					link = c.getString(1);
				}

				if (!TextUtils.isEmpty(c.getString(2))) {
					caption = c.getString(2);
				} else {
					if (dataExtensionKey.equals("videos")) {
						caption = activity.getString(R.string.Play_Video);
					} else if (dataExtensionKey.equals("music")) {
						caption = activity.getString(R.string.Listen);
					}
				}

				MediaLink mediaLink = new MediaLink(link, caption,
						dataExtensionKey);

				mediaLinks.add(mediaLink);
			}
			c.close();
		}

		if (mediaLinks.size() == 1) {
			quickPlayMediaLink(activity, mediaLinks.get(0));
		} else {
			AlertDialog mediaLinkPickerDialog = (new AlertDialog.Builder(
					activity)).setAdapter(
					new MediaLink.MediaLinkAdapter(activity, mediaLinks),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MediaLink mediaLink = mediaLinks.get(which);
							quickPlayMediaLink(activity, mediaLink);
						}
					}).setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			mediaLinkPickerDialog.show();
		}
	}

	/**
	 * Dispatches on the key stored with the link, then logs an analytics event with the link as
	 * its label. A key other than videos or music does nothing.
	 */
	private void quickPlayMediaLink(FragmentActivity activity,
			MediaLink mediaLink) {
		if (mediaLink.getDataExtensionKey().equals("videos")) {
			quickPlayVideo(activity, mediaLink.getLink());
			AnalyticsUtils.getInstance(activity).trackEvent("",
					"Quickplay Video", mediaLink.getLink(), 0);
		} else if (mediaLink.getDataExtensionKey().equals("music")) {
			quickPlayMusic(activity, mediaLink.getLink(), name(), null);
			AnalyticsUtils.getInstance(activity).trackEvent("",
					"Quickplay Audio", mediaLink.getLink(), 0);
		}
	}

	public static void playMusicLink(Context context, String link) {

		Util.mp3_intent(context, link, "Play music in:");
	}

	public static void playYoutubeLink(Context context, String link) {
		Util.youtube_intent(context, link,
				context.getString(R.string.Play_Video) + "...");
	}

	/**
	 * The activity must be an Azimov_Activity; for any other FragmentActivity the cast throws
	 * ClassCastException.
	 */
	public static void quickPlayMusic(FragmentActivity activity, String url,
			String title, View.OnClickListener abortListener) {
		((Azimov_Activity) activity)
				.quickPlayMusic(url, title, abortListener);
	}

	/**
	 * Does nothing unless internetConnectedOrCrouton reports a connection. YouTube video links use
	 * the standalone player when the service is available and an id is found. Vimeo links become a
	 * full-screen embed URL, and anything else opens full screen in landscape.
	 */
	public static void quickPlayVideo(FragmentActivity activity, String url) {
		if (NetworkUtil.internetConnectedOrCrouton(activity)) {

			AudioManager audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);

			// With the ignore-mute setting on, a muted music stream is raised to 15% of its
			// maximum so the video can be heard. For a maximum of 15 that is (int) 2.25 = 2.
			if (Settings.getBoolean("CONFIG_ignore_mute_button", false)) {
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
					audioManager
							.setStreamVolume(
									AudioManager.STREAM_MUSIC,
									(int) (audioManager
											.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.15),
									0);
				}
			}
			// Links containing channel or user are not single videos, so they skip the YouTube
			// player and open as web pages.
			if (url.contains("youtu") && !url.contains("channel")
					&& !url.contains("user")) {

				String videoId = YouTubeUtility.getVideoIdFromFullUrl(url);
				if (YouTubeApiServiceUtil
						.isYouTubeApiServiceAvailable(activity)
						.equals(YouTubeInitializationResult.SUCCESS)
						&& videoId != null) {
					Intent intent = YouTubeStandalonePlayer
							.createVideoIntent(
									activity,
									activity.getString(R.string.GoogleMapsApiKeyReleaseV2),
									videoId, 0, true, false);
					activity.startActivity(intent);
				} else {
					Util.OpenWebSite.with(activity, url).setFullScreen().open();
				}

			} else if (url.contains("vimeo")) {
				Pattern p = Pattern
						.compile("https?:\\/\\/(?:www\\.)?vimeo\\.com\\/(\\d+)(\\/)*");
				Matcher m = p.matcher(url);

				// if we found a match
				if (m.find()) {
					StringBuilder sb = new StringBuilder();

					sb.append("http://player.vimeo.com/video/");
					sb.append(m.group(1));
					sb.append("?player_id=player_xomo&autoplay=1&portrait=0");

					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) activity
							.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);

					sb.append("&maxheight=").append(metrics.heightPixels);
					sb.append("&maxwidth=").append(metrics.widthPixels);

					Util.OpenWebSite.with(activity, sb.toString()).setFullScreen()
							.setForceLandscape(true).open();
				} else {
					Util.OpenWebSite.with(activity, url).setFullScreen()
							.setForceLandscape(true).open();
				}
			} else {
				Util.OpenWebSite.with(activity, url).setFullScreen()
						.setForceLandscape(true).open();
			}
		}
	}

	/**
	 * Launches the details page for an event serial
	 */
	public static void launchDetailsPageFromEventSerial(
			Fragment parentFragment, long event_serial, Bundle detailBundle) {

		// Inside a fragment shown as a dialog, the details open as another dialog. Otherwise they
		// go through the navigation fragment, and nothing happens when getNavigationFragment
		// returns null.
		if (parentFragment != null
				&& parentFragment instanceof AzimovDialog_F
				&& ((AzimovDialog_F) parentFragment).isDialog()) {
			launchDetailsDialogFragment(parentFragment.getActivity(),
					event_serial);
		} else {
			Fragment navigationFragment = getNavigationFragment(parentFragment);

			if (navigationFragment != null) {
				Fragment eventFragment;

				// In the dual-pane tablet layout the existing static content fragment is reused;
				// otherwise a new details fragment is created.
				if (Util.isTabletDualPane(navigationFragment)) {
					eventFragment = Event_Activity.getContentFragmentStatic();
				} else {
					eventFragment = new Event_Activity_Fragment();
				}

				Bundle bundle = getDetailsBundle(event_serial);
				// putAll runs after the base bundle is built, so caller values replace base
				// entries that share a key.
				if (detailBundle != null)
					bundle.putAll(detailBundle);
				launchDetailsPage(navigationFragment, bundle, eventFragment);

			}
		}

	}

	/**
	 * Without a speaker (serial 0 or less) the event details always open. With a speaker they open
	 * only if the get_speakers_count_query setting exists and Event.hasSpeakers finds speakers for
	 * the event.
	 */
	protected static boolean isLaunchingEventDetails(long eventSerial,
			long speakerSerial) {
		boolean launchEvent = false;
		if (speakerSerial > 0) {
			String query = Settings.getString("get_speakers_count_query");
			if (query != null && Event.hasSpeakers(query, eventSerial)) {
				launchEvent = true;
			}
		} else {
			launchEvent = true;
		}

		return launchEvent;
	}

	/**
	 * Given an event id launch the details dialog fragment
	 */
	public static void launchDetailsDialogFragment(Activity activity,
			long eventSerial) {

		// Reads the same flag as getDetailsBundle, so the dialog path and the page path choose the
		// same screen type; the default false selects Index.
		boolean mEventScreenEnabled = Settings.getBoolean(
				"CONFIG_force_detail_event_view", false);

		if (mEventScreenEnabled) {
			Event.launchDetailsDialogFragment(activity, eventSerial);
		} else {
			Index.launchDetailsDialogFragment(activity, eventSerial);
		}

	}

	public static Bundle getDetailsBundle(long eventSerial) {
		boolean mEventScreenEnabled = Settings.getBoolean(
				"CONFIG_force_detail_event_view", false);

		if (mEventScreenEnabled) {
			return Event.getEventDetailBundle(eventSerial);
		} else {
			return Index.getIndexDetailBundleFromEventSerial(eventSerial);
		}
	}

	public abstract String getCategoryTableName();
}
