/*
 * Wraps the Facebook SDK session so that fetching the user's id and email, profile fields and
 * friends list, and opening the share and app request dialogs all happen against an opened
 * session. Each public action packs its Graph request or dialog into a Runnable and hands it to
 * runOrLogin. runOrLogin runs it at once on the UI thread when getFacebookSession yields an opened
 * session, and otherwise launches FacebookLoginActivity through login. login stores the
 * continuation in mListener and subscribes this singleton to the Otto bus. onFacebookLogin, fired
 * by an OnFacebookLogin event, unsubscribes, records the access token and resumes the
 * continuation.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.FacebookDialogActivity;
import com.selbero.azimov.FacebookLoginActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookApi {

	/**
	 * The social network id prefix
	 */
	public static final String SOCIAL_NETWORK_ID_PREFIX = "fb:::";

	/**
	 * The singleton instance
	 */
	protected static FacebookApi INSTANCE;

	/**
	 *
	 * @return the singleton instance
	 */
	public static FacebookApi getInstance() {
		// Created lazily on first call. A single instance matters because the pending login
		// continuation and the bus registration live on it.
		if (INSTANCE == null) {
			INSTANCE = new FacebookApi();
		}
		return INSTANCE;
	}

	/**
	 * To be used internally only
	 */
	protected FacebookApi() {

	}

	/**
	 * Get the facebook session
	 *
	 * @param activity
	 *            the activity
	 * @return the session
	 */
	public Session getFacebookSession(Activity activity) {
		// Reuses the active session when it is opened. Otherwise a new session is built with the
		// configured app id. If the SDK loaded a cached token (CREATED_TOKEN_LOADED), that session
		// is made active and reopened for read with a null open request. Otherwise the unopened
		// session is returned, and runOrLogin treats it as logged out.
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			session = new Session.Builder(activity).setApplicationId(Settings.getString("AUTH_facebook_app_id")).build();
			if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
				Session.setActiveSession(session);
				session.openForRead(null);
			}
		}
		return session;
	}

	/**
	 * Get the facebook id and email
	 *
	 * @param activity
	 *            the activity
	 * @param listener
	 *            the listener once finished
	 */
	public void getFacebookIdAndEmail(final Activity activity,
			final OnFinishListener listener) {
		// Do we require a sync of the facebook id and email address?
		if (PrefsGlobal.getInstance(activity).contains("Sync_social_network_id")
				&& PrefsGlobal.getInstance(activity).contains("Sync_social_network_email")) {
			// Both keys being present means an earlier sync stored them, so the listener succeeds
			// with no network call; the stored values themselves are not checked.
			listener.onFinish(true);
			return;
		}

		// The Graph "me" request runs only once a session is open; runOrLogin decides whether a
		// login must come first.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null && PrefsGlobal.getInstance(activity) != null
								&& PrefsGlobal.getInstance(activity).getSharedPrefs() != null) {
							SharedPreferences.Editor editor = PrefsGlobal.getInstance(activity).getSharedPrefs().edit();
							if (editor != null) {
								// The id is stored with SOCIAL_NETWORK_ID_PREFIX in front, so
								// Graph id 42 becomes the prefix followed by 42. A missing email
								// is stored as an empty string so that both keys exist and the
								// early return above fires next time.
								editor.putString("Sync_social_network_id", SOCIAL_NETWORK_ID_PREFIX + user.getId())
										.putString("Sync_social_network_email", user.getProperty("email") == null ? "" : user
												.getProperty("email").toString())
										.commit();
							}
							// Success is reported whenever a user came back, even if the editor
							// was null and nothing was saved.
							listener.onFinish(true);
						} else {
							listener.onFinish(false);
						}
					}
				}).executeAsync();
			}
		};
		// The same listener doubles as the failure callback, so a failed or cancelled login
		// reaches it with false or null.
		runOrLogin(activity, listener, runnable);
	}

	/**
	 * Get the facebook profile data
	 *
	 * @param activity
	 *            the activity
	 * @param onSocialNetworkProfileListener
	 *            the listener
	 */
	public void getFacebookProfile(final Activity activity,
			final OnSocialNetworkProfileListener onSocialNetworkProfileListener) {

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							// bio and website default to an empty string. address, company and job
							// are added only when present, and company or job can map to null when
							// the employer or position has no name.
							Map<String, String> attendeeDataMap = new HashMap<String, String>(10);
							attendeeDataMap.put("first_name", user.getFirstName());
							attendeeDataMap.put("last_name", user.getLastName());

							attendeeDataMap.put("bio", user.getProperty("bio") == null ? "" : user
									.getProperty("bio").toString());

							attendeeDataMap.put("facebook", user.getLink());
							attendeeDataMap.put("website", user.getProperty("website") == null ? "" : user
									.getProperty("website").toString());
							if (user != null && user.getLocation() != null && user.getLocation().getProperty("name") != null) {
								attendeeDataMap.put("address", user.getLocation().getProperty("name").toString());
							}
							String id = user.getId();
							attendeeDataMap.put("picture_url", getProfileThumbnailUrl(id));
							attendeeDataMap.put("picture_big_url", getProfilePictureUrl(id));
							// Only the first entry of the work array is read. A JSON parse failure
							// leaves company and job out of the map rather than failing the
							// profile.
							if (user.getProperty("work") != null) {
								JSONArray workArray = null;
								try {
									workArray = new JSONArray(user.getProperty("work").toString());
								} catch (JSONException e) {
								}
								if (workArray != null && workArray.length() > 0) {
									try {
										JSONObject lastwork = workArray.getJSONObject(0);
										if (lastwork.has("employer")) {
											attendeeDataMap.put("company", lastwork.getJSONObject("employer").optString("name", null));
										}
										if (lastwork.has("position")) {
											attendeeDataMap.put("job", lastwork.getJSONObject("position").optString("name", null));
										}
									} catch (JSONException e) {
									}
								}
							}

							onSocialNetworkProfileListener.onSocialNetworkProfileSuccess(attendeeDataMap);
						} else {
							onSocialNetworkProfileListener.onSocialNetworkProfileFail(null);
						}
					}
				}).executeAsync();
			}
		};
		runOrLogin(activity, new OnFinishListener() {

			@Override
			public void onFinish(Boolean success) {
				// Only an explicit false triggers cancel, and a null login result produces no
				// callback. On success the runnable itself reports through the profile listener.
				if (success != null && !success) {
					onSocialNetworkProfileListener.onSocialNetworkProfileCancel();
				}
			}
		}, runnable);
	}

	/**
	 * Run the runnable or login
	 *
	 * @param runnable
	 *            runnable
	 */
	public void runOrLogin(final Activity activity, final OnFinishListener onFailedOrCancel, final Runnable runnable) {
		// An opened session means the runnable is posted to the UI thread through Util. After a
		// successful login the runnable instead runs directly on whichever thread delivers the bus
		// event. onFailedOrCancel may be null, in which case a failed login is dropped silently.
		Session session = getFacebookSession(activity);
		if (session != null && session.isOpened()) {
			Util.runOnUiThread(activity, runnable);
		} else {
			login(activity, new OnFinishListener() {
				@Override
				public void onFinish(Boolean success) {
					if ((success != null) && success) {
						runnable.run();
					} else {
						if (onFailedOrCancel != null) {
							onFailedOrCancel.onFinish(success);
						}
					}

				}
			});
		}
	}

	/**
	 * Load the friends
	 *
	 * @param activity
	 *            the activity
	 * @param listener
	 *            the listener
	 */
	public void getFbFriends(final Activity activity, final OnFriendsResultListener listener) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						if (users != null) {
							// Each friend gets the prefixed id, plus thumbnail and large picture
							// URLs built from the bare Graph id. A null list is reported as a
							// failure with null.
							ArrayList<ShareMySchedule.Friend> friends = new ArrayList<ShareMySchedule.Friend>(users.size());
							for (GraphUser graphUser : users) {
								String id = SOCIAL_NETWORK_ID_PREFIX + graphUser.getId();
								String name = graphUser.getName();
								String pictureThumbnail = getProfileThumbnailUrl(graphUser.getId());
								String pictureBig = getProfilePictureUrl(graphUser.getId());
								friends.add(new ShareMySchedule.Friend(id, name, pictureThumbnail, pictureBig));
							}
							listener.onFriendsResultLoad(friends);
						} else {
							listener.onFriendsResultFail(null);
						}
					}

				}).executeAsync();

			}
		};
		runOrLogin(activity, new OnFinishListener() {

			@Override
			public void onFinish(Boolean success) {
				// A false login result is reported as a friends failure, while a null result
				// yields no callback.
				if (success != null && !success) {
					listener.onFriendsResultFail(null);
				}
			}
		}, runnable);
	}

	/**
	 * Share a data object
	 *
	 * @param activity
	 *            the activiy
	 * @param dataObject
	 *            the data object
	 */
	public void shareViaFacebook(Activity activity, DataObject dataObject) {
		// All text comes from the data object's own Facebook getters. An empty link falls back to
		// the configured website URL before the full overload is called.
		String title = dataObject.getFacebookTitle(activity);
		String titleLink = dataObject.getFacebookLink(activity);
		String caption = dataObject.getFacebookCaption(activity);
		String description = dataObject.getFacebookMessage(activity);
		String pictureUrl = dataObject.buildSharePictureUrl(activity);
		if (TextUtils.isEmpty(titleLink)) {
			titleLink = Settings.getString("info_website_url");
		}
		shareViaFacebook(activity, title, titleLink, caption, description, pictureUrl);
	}

	/**
	 * Share the app
	 *
	 * @param activity
	 *            the activiy
	 */
	public void shareAppViaFacebook(Activity activity) {
		// The value read from the subject key goes into the title parameter and the body value
		// into description, and the caption is passed as null.
		String titleLink = Settings.getString("info_website_url");
		String title = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_facebook_body", ""));
		String description = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_facebook_subject", ""));
		String pictureUrl = DataObject.buildShareAppPictureUrl(activity);
		shareViaFacebook(activity, description, titleLink, null, title, pictureUrl);
	}

	/**
	 * Share something via facebook
	 *
	 * @param activity
	 *            the activiy
	 * @param title
	 *            the title
	 * @param titleLink
	 *            link on the title
	 * @param caption
	 *            caption
	 * @param description
	 *            the description
	 * @param pictureUrl
	 *            the url to the picture to share
	 */
	public void shareViaFacebook(final Activity activity, final String title, final String titleLink, final String caption,
			final String description, final String pictureUrl) {

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Links are normalised only when the runnable runs, after any login.
				// FacebookDialogActivity receives the feed fields as Intent extras.
				String titleLinkFormatted = formatFacebookParamLink(titleLink);
				String pictureUrlFormatted = formatFacebookParamLink(pictureUrl);
				Intent myIntent = new Intent(activity, FacebookDialogActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.putExtra("name", title);
				myIntent.putExtra("caption", caption);
				myIntent.putExtra("description", description);
				myIntent.putExtra("link", titleLinkFormatted);
				myIntent.putExtra("picture", pictureUrlFormatted);
				activity.startActivity(myIntent);
			}

		};
		// A null failure callback means a failed or cancelled login shows nothing.
		runOrLogin(activity, null, runnable);

	}

	/**
	 * Invite friends to share my schedule
	 *
	 * @param activity
	 *            the activity
	 * @param preSelectedFriend
	 *            the pre selected friend
	 */
	public void inviteFriends(final Activity activity, final ShareMySchedule.Friend preSelectedFriend) {

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The invite text comes from settings, with a string resource as fallback, and its
				// event-name placeholder is replaced by the app name.
				String body = Settings.getString("SEMANTICS_share_my_sched_invite_body", activity.getString(R.string.share_my_sched_invite_body));
				if (body.contains("{:INFO_event_name:}")) {
					body = body.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
				}
				Bundle params = new Bundle();
				params.putString("message", body);
				if (preSelectedFriend != null) {
					// The "to" parameter addresses the request to one friend, using the value from
					// getOriginalId.
					params.putString("to", preSelectedFriend.getOriginalId());
				}
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A cancel exception, or a completion without a request id, both
								// show the cancelled toast. Any other error shows the network
								// error toast, and a request id means the request was sent.
								if (error != null) {
									if (error instanceof FacebookOperationCanceledException) {
										Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(activity.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									final String requestId = values.getString("request");
									if (requestId != null) {
										Toast.makeText(activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT)
												.show();
									}
								}
							}

						}).build();
				requestsDialog.show();
			}

		};
		runOrLogin(activity, null, runnable);

	}

	/**
	 * Format the facebook link param
	 *
	 * @param link
	 *            the link to format
	 * @return the formatted link
	 */
	private static String formatFacebookParamLink(String link) {
		if (!TextUtils.isEmpty(link) && link.equals("http://")) {
			link = "";
		}
		if (!TextUtils.isEmpty(link) && !link.startsWith("http://") && !link.startsWith("https://")) {
			link = "http://" + link;
		}
		return link;
	}

	/**
	 * Post that I am using the share my schedule feature
	 *
	 * @param activity
	 * @param listener
	 */
	public void postShareMySchedule(final Activity activity,
			final OnFinishListener listener) {
		// The invite URL template, from settings or a built-in default, has its pid placeholder
		// replaced with Model.getPid. The title and description have the event-name placeholder
		// replaced with the app name, as in inviteFriends.
		String link = Settings.getString("INFO_share_my_schedule_invite_url", "http://live.share.example/app/{:INFO_pid:}");
		if (link.contains("{:INFO_pid:}")) {
			link = link.replace("{:INFO_pid:}", Model.getPid(activity));
		}
		String title = Settings.getString("SEMANTICS_share_my_sched_invite_subject", activity.getString(R.string.share_my_sched_invite_subject));
		if (title.contains("{:INFO_event_name:}")) {
			title = title.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
		}
		String description = Settings.getString("SEMANTICS_share_my_sched_invite_body", activity.getString(R.string.share_my_sched_invite_body));
		if (description.contains("{:INFO_event_name:}")) {
			description = description.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
		}
		// The app name doubles as the caption, and the picture URL comes from EventObj.
		shareViaFacebook(activity, title, link, activity.getString(R.string.app_name), description, EventObj.buildShareAppPictureUrl(activity));
	}

	/**
	 * Holds the continuation for the one pending login. A second login before the event arrives
	 * replaces it, and onFacebookLogin clears it after use.
	 */
	private OnFinishListener mListener;

	/**
	 * Login the user
	 *
	 * @param context
	 *            the context
	 * @param listener
	 *            the listener
	 */
	private void login(Context context, OnFinishListener listener) {
		// The listener is stored before registering so onFacebookLogin can find it.
		// FLAG_ACTIVITY_NEW_TASK is required because the context passed in need not be an
		// Activity.
		mListener = listener;
		BusProvider.getInstance().register(this);
		Intent myIntent = new Intent(context, FacebookLoginActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}

	/**
	 * Callend when the login receiver fires
	 *
	 * @param onFacebookLogin the facebook login evnet
	 */
	@Subscribe
	public void onFacebookLogin(OnFacebookLogin onFacebookLogin) {
		// Unregistering first means each login consumes one event. The token is read from
		// Session.getActiveSession() and passed to Elrozo under the profile access token key
		// before the continuation runs.
		BusProvider.getInstance().unregister(this);
		Elrozo.getInstance(Controller.getInstance().getApplicationContext())
				.setEvent("profile.facebook_access_token", Session.getActiveSession().getAccessToken());
		mListener.onFinish(onFacebookLogin.getSuccess());
		// Clearing the field drops the reference to the caller's listener, and through it the
		// captured Activity.
		mListener = null;
	}

	/**
	 * Event when a facebook login is completed
	 *
	 */
	public static class OnFacebookLogin {

		/**
		 * A Boolean rather than a boolean, so a login can report null, which runOrLogin passes to
		 * the failure callback like false.
		 */
		Boolean mSuccess;

		public OnFacebookLogin(Boolean success) {
			mSuccess = success;
		}

		public Boolean getSuccess() {
			return mSuccess;
		}
	}

	/**
	 * Both URLs target the public Graph picture endpoint for the bare user id and differ only in
	 * the type parameter, square thumbnail versus large.
	 */
	public static String getProfileThumbnailUrl(String id) {
		return "https://graph.facebook.com/" + id + "/picture?type=square";
	}

	public static String getProfilePictureUrl(String id) {
		return "https://graph.facebook.com/" + id + "/picture?type=large";
	}
}
