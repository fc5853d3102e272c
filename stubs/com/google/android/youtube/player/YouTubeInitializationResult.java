// Stand-in for the YouTube Android Player API (not served by any registry): the results of
// checking for the YouTube service.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
