package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.Prefs;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for Facebook interactions
 */
@Deprecated
public class FacebookUtil {

	// prefs keys
	private static final String PREF_FACEBOOK_TOKEN = "pref_facebook_token";
	private static final String PREF_FACEBOOK_EXPIRES = "pref_facebook_token_expires";
	private static final String PREF_FACEBOOK_PERMISSIONS = "pref_facebook_permissions";
	
	/**
	 * Upload photo listener
	 */
	public interface FacebookPhotoUploadListener {
		public void onFacebookPhotoBeforeUpload();
		public void onFacebookPhotoUploaded(String result);
		public void onFacebookPhotoFail(String message);
		public void onFacebookPhotoCancel();
	}
	
	/**
	 * Save the facebook session to the prefs and send the token to Elrozo
	 */
	private static void saveFacebookSession(Facebook facebook, Context context) {
		Prefs p = Prefs.getInstance(context);
		
		p.put(PREF_FACEBOOK_TOKEN, facebook.getAccessToken());
		p.put(PREF_FACEBOOK_EXPIRES, facebook.getAccessExpires());
		
		// send to elrozo
		Elrozo.getInstance(context).setEvent("profile.facebook_access_token", facebook.getAccessToken());
	}
	
	/**
	 * Add permissions. This is used to track which permissions we received and save them 
	 * into the prefs without having to do a network request.
	 */
	private static void addPermissions( Context context, String[] permissions ) {
		Prefs p = Prefs.getInstance(context);
		// Permissions are only ever added here, so the stored set grows across authorizations.
		Set<String> currentPerms = getPermissions(p);
		
		// add permissions received
		currentPerms.addAll(Arrays.asList(permissions));
		
		// Stored comma-joined in hash order with duplicates merged, so permission names must not
		// contain commas.
		p.put(PREF_FACEBOOK_PERMISSIONS, TextUtils.join(",", currentPerms));		
	}
	
	/**
	 * Return the permissions set stored in the prefs
	 */
	private static Set<String> getPermissions( Prefs p ) {
		// return permissions
		String currentPermsString = p.get(PREF_FACEBOOK_PERMISSIONS, "");

		// An empty pref splits into one empty string, so the set is never empty; that entry still
		// matches no real permission name.
		return new HashSet<String>(Arrays.asList(currentPermsString.split(",")));
	}
	
	private static boolean hasPermissions(Context context, String[] permissions) {
		Prefs p = Prefs.getInstance(context);
	
		// return permissions
		Set<String> currentPerms = getPermissions(p);
		
		// An empty permissions array always counts as granted.
		return currentPerms.containsAll(Arrays.asList(permissions));
	}
	
	/**
	 * Restoring a Facebook session is disabled; this always returns null.
	 */
	private static Facebook getRestoredFacebookSession(Activity activity) {
		return null;
	}
	
	/**
	 * Authorize facebook if the session is invalid or lacks permissions, then run
	 * the given runnable on a new thread.
	 *  
	 * @param activity
	 * @param facebook
	 * @param permissions
	 * @param copyOfRunnable
	 * @param dialogListener
	 */
	private static void authorizeFacebook(final Activity activity, final Facebook facebook, final String[] permissions, final Runnable copyOfRunnable, final DialogListener dialogListener) {
		// time to go and get it
		if ( !facebook.isSessionValid() || !hasPermissions(activity, permissions) ) {
			// authorize shows a dialog, so it has to start on the UI thread even when this is
			// called from a worker thread.
			Util.runOnUiThread(activity, new Runnable() {
				
				@Override
				public void run() {
					// A request code of -1 forces the SDK's dialog login instead of single
					// sign-on.
					facebook.authorize(activity, permissions, -1, new DialogListener() {
						
						/**
						 * onComplete of facebook auth save session
						 */
						@Override
						public void onComplete(Bundle values) {
							// save session
							saveFacebookSession(facebook, activity);

							// add the permissions
							addPermissions(activity, permissions);
							
							// The runnable gets its own thread because it makes blocking network
							// requests; any view work in it must be posted back to the UI thread.
							Thread t = new Thread(copyOfRunnable);
							t.start();
						}
						
						@Override
						public void onFacebookError(FacebookError e) {
							Crouton.showText(activity, e.getLocalizedMessage(), Style.INFO, R.id.crouton_place);
							
							if ( dialogListener != null )
								dialogListener.onFacebookError(e);
						}
						
						@Override
						public void onError(DialogError e) {
							Crouton.showText(activity, R.string.internet_connection_error, Style.ALERT, R.id.crouton_place);

							if ( dialogListener != null )
								dialogListener.onError(e);
						}
						
						@Override
						public void onCancel() {
							if ( dialogListener != null )
								dialogListener.onCancel();
						}
					});
				}
			});
		} else {
			// already authorized, fire new thread
			Thread t = new Thread(copyOfRunnable);
			t.start();
		}
	}

	/**
	 * Fetch the user profile data from facebook. Current attendee and organizer fields are
	 * first_name, last_name, bio, facebook picture, company, jobtitle, website and address. 
	 * 
	 * onSocialNetworkProfileSuccess will be called only if all went fine.
	 * It may not return all fields as they are not all required.
	 * 
	 * onSocialNetworkProfileFail will be called only if error occours.
	 *  
	 * @param activity				the caller Activity is needed
	 * @param onSocialNetworkProfileListener	the callback when function completes
	 */
	public static void getFacebookProfile(final Activity activity, final OnSocialNetworkProfileListener onSocialNetworkProfileListener) {
		final Facebook facebook = getRestoredFacebookSession(activity);

		// getRestoredFacebookSession always returns null, so this method returns at once and the
		// listener gets no callback at all.
		if ( facebook != null ) {
			final Runnable copyOfRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						Bundle parameters = new Bundle();
					    parameters.putString("fields", "id,first_name,last_name,bio,link,website,location,work");
						String response = facebook.request("me", parameters);		
						Log.d("FacebookUtil", response);
						
						JSONObject jObject = new JSONObject(response);
						
						// prepare data prefill
						final Map<String, String> attendeeDataMap = new HashMap<String, String>(10);

						attendeeDataMap.put("first_name", jObject.getString("first_name"));
						attendeeDataMap.put("last_name", jObject.getString("last_name"));
						// optString with a null fallback still puts the key, with a null value,
						// when a field is missing, so consumers must null-check values.
						attendeeDataMap.put("bio", jObject.optString("bio", null));
						attendeeDataMap.put("facebook", jObject.optString("link", null));
						attendeeDataMap.put("website", jObject.optString("website", null));
						
						// address is only added when location exists, unlike the keys above, which
						// are always present.
						if (jObject.has("location")) {
							attendeeDataMap.put("address", jObject.getJSONObject("location").optString("name", null));
						}
						
						// id, first_name and last_name use getString, so a response without them
						// throws JSONException and ends in the fail callback.
						String id = jObject.getString("id");
						
						attendeeDataMap.put("picture_url", getProfileThumbnailUrl(id));
						attendeeDataMap.put("picture_big_url", getProfilePictureUrl(id));
						
						if (jObject.has("work")) {
							JSONArray workArray = jObject.getJSONArray("work");
							
							if ((workArray != null) && (workArray.length() > 0)) {
								// Only the first work entry is used for company and job.
								JSONObject lastwork = workArray.getJSONObject(0);
								
								if (lastwork.has("employer")) {
									attendeeDataMap.put("company", lastwork.getJSONObject("employer").optString("name", null));
								}

								if (lastwork.has("position")) {
									attendeeDataMap.put("job", lastwork.getJSONObject("position").optString("name", null));
								}
							}
						}
						
						// This runs on the worker thread, so results are posted to the UI thread
						// before the listener is called.
						ViewUtil.runOnUiThread(activity, new Runnable() {
							
							@Override
							public void run() {
								onSocialNetworkProfileListener.onSocialNetworkProfileSuccess(attendeeDataMap);
							}
						});
						
					} catch (JSONException e) {
						e.printStackTrace();
						ViewUtil.runOnUiThread(activity, new Runnable() {
							
							@Override
							public void run() {
								onSocialNetworkProfileListener.onSocialNetworkProfileFail(activity.getString(R.string.login_failed_generic_msg));
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
						ViewUtil.runOnUiThread(activity, new Runnable() {
							
							@Override
							public void run() {
								onSocialNetworkProfileListener.onSocialNetworkProfileFail(activity.getString(R.string.login_failed_generic_msg));
							}
						});
					}
				}
			};

			// Only cancel reaches the profile listener; on auth errors the user sees just the
			// Crouton and the profile listener is not called.
			authorizeFacebook(activity, facebook, 
					new String[] { "user_about_me", "user_location", "user_website", "user_work_history" },
					copyOfRunnable,
					new DialogListener() {

						@Override
						public void onComplete(Bundle values) {}
						
						@Override
						public void onFacebookError(FacebookError e) {}
						
						@Override
						public void onError(DialogError e) {}
						
						@Override
						public void onCancel() {
							onSocialNetworkProfileListener.onSocialNetworkProfileCancel();
						}
					});
		}
	}
	
	/**
	 * Photo sharing via Facebook is disabled; this does nothing.
	 * @param activity			the activity caller
	 * @param message 			text
	 * @param pictureData		picture
	 * @param uploadListener	the upload listener
	 */
	public static void sharePhotoViaFacebook(final Activity activity, final String message, final byte[] pictureData, final FacebookPhotoUploadListener uploadListener ) {
	}
	
	public static String getProfileThumbnailUrl( String facebookId ) {
    	return "https://graph.facebook.com/" + facebookId + "/picture?type=square"; 
    }
	
	public static String getProfilePictureUrl( String facebookId ) {
    	return "https://graph.facebook.com/" + facebookId + "/picture?type=large"; 
    }
	
}
