// Stand-in for the YouTube Android Player API (not served by any registry). There is no YouTube
// app here, so the service reports SERVICE_MISSING unless told otherwise with setServiceResult.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

	private static YouTubeInitializationResult sResult = YouTubeInitializationResult.SERVICE_MISSING;

	private YouTubeApiServiceUtil() {
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return sResult;
	}

	/** Stand-in only: sets what isYouTubeApiServiceAvailable reports. */
	public static void setServiceResult(YouTubeInitializationResult result) {
		sResult = result;
	}
}
