/*
 * Maps each remote service call to a URL: a per-endpoint settings key can override the whole URL,
 * and otherwise a base prefix from Settings is joined with the endpoint's relative path. The
 * prefix key is picked from four by two things: the app's live-API resource flag and whether the
 * endpoint is marked plain http. Settings defaults apply when a prefix key is unset. isEnabled
 * lets endpoints that carry a config key be switched off.
 */
package com.selbero.azimov.message;

import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;

public enum APIEndpoint {

	/**
	 * Two-argument constants use the secure prefix, while radar_view and session_info pass true to
	 * use the http one. The four-argument constants also carry a config key that isEnabled checks.
	 * Some paths end in "/", and that slash stays in the URL: get_rank resolves to the base
	 * followed by "v1/game/get-rank/".
	 */
	favorite_sync("API_url_favorite_sync", "v1/favorite/sync", false, "CONFIG_has_favorite_sync"), add_identity("API_url_live-add-identity", "v1/live/add-identity"), message_email("API_url_message_email", "v1/message/email"), message_sync(
			"API_url_message_sync", "v1/message/sync"), note_sync("API_url_note_sync", "v1/note/sync"), poll_sync("API_url_poll_sync", "v1/poll/sync"), profile_update(
			"API_url_profile_update", "v1/profile/update"), profile_get_categories("API_url_profile_get-categories", "v1/profile/get-categories"), radar_join("API_url_radar_join", "v1/radar/join"), radar_leave("API_url_radar_leave", "v1/radar/leave"), radar_view(
			"API_url_radar_view", "v1/radar/view", true), radar_details("API_url_radar_details", "v1/radar/details"), session_info("API_url_session_info", "v1/session/info", true), stream_sync(
			"API_url_stream_sync", "v1/stream/sync"), friend_share("API_url_friend_share", "v1/friend/share"), feedback_sync("API_url_feedback_sync", "v1/feedback/sync", false, "CONFIG_has_feedback_sync"), attendee_list_get_updates(
			"API_url_attendee-list_get-updates", "v1/attendee-list/get-updates"), add_connection("API_url_game_add_connection", "v1/game/add-connection/"), add_action("API_url_game_add_action", "v1/game/add-action/"), get_rank(
			"API_url_game_get_points", "v1/game/get-rank/"), get_leaderboard("API_url_game_leaderboard", "v1/game/leaderboard/"), live_authenticate("API_url_live_authenticate", "v1/live/authenticate", false,
			"CONFIG_has_live_authenticate");

	private static final String URL_PREFIX = "API_url_prefix";
	private static final String URL_PREFIX_SECURE = "API_url_prefix_secure";
	private static final String URL_DEV_PREFIX = "API_url_dev_prefix";
	private static final String URL_DEV_PREFIX_SECURE = "API_url_dev_prefix_secure";

	/**
	 * A Settings key, not a URL; when its stored value is non-empty, that value replaces the whole
	 * built URL.
	 */
	private String						overrideUrl;
	/**
	 * Null for constants built without a config key, which makes isEnabled return true.
	 */
	private String						enableKey;
	private String						path;
	private final boolean				isHttp;

	private APIEndpoint(final String overrideUrl, final String path) {
		this(overrideUrl, path, false);
	}

	private APIEndpoint(final String overrideUrl, final String path, final boolean isHttp) {
		this.overrideUrl = overrideUrl;
		this.path = path;
		this.isHttp = isHttp;
	}

	private APIEndpoint(final String overrideUrl, final String path, final boolean isHttp, final String enableKey) {
		this(overrideUrl, path, isHttp);
		this.enableKey = enableKey;
	}

	/**
	 * Endpoints without an enable key are always enabled; otherwise the config value decides, with
	 * true as the default when the key is unset.
	 */
	public boolean isEnabled() {
		boolean enabled = true;
		if (!TextUtils.isEmpty(enableKey)) {
			enabled = Settings.getBoolean(enableKey, true);
		}
		return enabled;
	}

	/**
	 * A non-empty override wins outright, so it must be a complete URL including the path; a null
	 * or empty value falls through to prefix plus path.
	 */
	public String getUrl() {
		String url = Settings.getString(overrideUrl);
		if (TextUtils.isEmpty(url)) {
			url = buildDefaultUrl();
		}
		return url;
	}

	private String buildDefaultUrl() {
		final String baseUrl = getBaseUrl();

		// Plain concatenation, so the prefix must end with "/", as both built-in defaults do.
		return baseUrl + path;
	}

	private String getBaseUrl() {
		// The resource flag is read on every call, so building any default URL needs the
		// Controller singleton to be available.
		final boolean isLiveAPI = Controller.getInstance().getResources().getBoolean(R.bool.is_live_api);
		String url = "";

		if (isLiveAPI) {
			url = getLiveUrl();
		} else {
			url = getDevUrl();
		}

		return url;
	}

	private String getDevUrl() {

		String url = "";
		// isHttp picks the non-secure dev key; the live branch below makes the same choice.
		if (isHttp) {
			url = Settings.getString(URL_DEV_PREFIX, "http://dev-webservice.example/");
		} else {
			url = Settings.getString(URL_DEV_PREFIX_SECURE, "https://dev-webservice.example/");
		}
		return url;
	}

	private String getLiveUrl() {

		String url = "";
		if (isHttp) {
			url = Settings.getString(URL_PREFIX, "http://webservice.example/");
		} else {
			url = Settings.getString(URL_PREFIX_SECURE, "https://webservice.example/");
		}
		return url;
	}
}
