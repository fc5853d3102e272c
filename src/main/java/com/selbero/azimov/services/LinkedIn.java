/*
 * Wraps LinkedIn through a Java client library: OAuth login, posting a share to the user's feed,
 * messaging one connection, and fetching the user's id, connections or profile for the rest of the
 * app. Every operation that needs an account first calls isLoggedIn; if that fails it runs
 * authorize, and it continues only when that reports success. The OAuth access token is the shared
 * state: authorize saves it in Prefs, and getLinkedInClient reads it back for each API call.
 * Network calls run on new background threads, dialogs are built on the UI thread, and results
 * come back through listener callbacks that may arrive on either.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.constant.LinkedInApiUrls;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInApiConsumer;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceException;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Connections;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Position;
import com.google.code.linkedinapi.schema.Positions;
import com.google.code.linkedinapi.schema.VisibilityType;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.WebAuthDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkedIn {

	/**
	 * Scopes are joined with '+' because getLinkedInOAuthService appends this exact string as the
	 * scope query of the request-token URL, and its endsWith check compares against it.
	 */
	public static final String OAUTH_SCOPE = "rw_nus+r_basicprofile+r_network+w_messages";
	public static final String OAUTH_CALLBACK_HOST = "linkedincallback.example";
	public static final String OAUTH_CALLBACK_SCHEME = "http";
	/**
	 * Passed both when asking for the request token and to WebAuthDialog, which watches the web
	 * flow for a redirect to this address.
	 */
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	
	/**
	 * These three keys always travel together: saveLinkedInAccessTokenInPrefs writes all of them
	 * and getLinkedInAccessTokenFromPrefs rebuilds the token from them.
	 */
	private static final String PREF_KEY_ACCESS_TOKEN = "LinkedInShare_F.PREF_KEY_ACCESS_TOKEN";
	private static final String PREF_KEY_ACCESS_TOKEN_SECRET = "LinkedInShare_F.PREF_KEY_ACCESS_TOKEN_SECRET";
	private static final String PREF_KEY_ACCESS_TOKEN_EXPIRATION_TIME = "LinkedInShare_F.PREF_KEY_ACCESS_TOKEN_EXPIRATION_TIME";

	/**
	 * Prepended to LinkedIn member ids before they leave this class, so a member id "abc" becomes
	 * "li:::abc".
	 */
	private static final String SOCIAL_NETWORK_ID_PREFIX = "li:::";

	/**
	 * Requires a non-empty token, a non-empty secret and an expiration after now; with nothing
	 * stored the token is null and the expiration is Date(0), so the result is false.
	 */
	public static boolean isLoggedIn(final Context context) {
		LinkedInAccessToken accessToken = getLinkedInAccessTokenFromPrefs(context);
		return !TextUtils.isEmpty(accessToken.getToken()) && !TextUtils.isEmpty(accessToken.getTokenSecret()) && accessToken.getExpirationTime().after(
				new Date());
	}
	
	/**
	 * Builds a new client on every call from the consumer credentials and whatever token is stored
	 * at that moment, so it must be called after authorize has saved a token.
	 */
	private static LinkedInApiClient getLinkedInClient(final Context context) {
		final LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(getLinkedInApiConsumer());
		return factory.createLinkedInApiClient(getLinkedInAccessTokenFromPrefs(context));
	}
	
	/**
	 * Key and secret are read from Settings on each call rather than held in fields.
	 */
	private static LinkedInApiConsumer getLinkedInApiConsumer() {
		String consumerKey = Settings.getString("AUTH_linkedin_key");
		String consumerSecret = Settings.getString("AUTH_linkedin_secret");
		return new LinkedInApiConsumer(consumerKey, consumerSecret);
	}
	
	private static void saveLinkedInAccessTokenInPrefs(final Context context, final LinkedInAccessToken accessToken) {
		final Prefs prefs = Prefs.getInstance(context);
		prefs.put(PREF_KEY_ACCESS_TOKEN, accessToken.getToken());
		prefs.put(PREF_KEY_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
		// The expiration is stored as epoch milliseconds and turned back into a Date when it is
		// read.
		prefs.put(PREF_KEY_ACCESS_TOKEN_EXPIRATION_TIME, accessToken.getExpirationTime().getTime());
	}
	
	private static LinkedInAccessToken getLinkedInAccessTokenFromPrefs(final Context context) {
		// Missing entries give a null token and secret and an expiration of 0, which isLoggedIn
		// reads as logged out.
		String token = Prefs.getInstance(context).get(PREF_KEY_ACCESS_TOKEN, null);
		String tokenSecret = Prefs.getInstance(context).get(PREF_KEY_ACCESS_TOKEN_SECRET, null);
		long expirationTime = Prefs.getInstance(context).get(PREF_KEY_ACCESS_TOKEN_EXPIRATION_TIME, 0L);
		LinkedInAccessToken accessToken = new LinkedInAccessToken(token, tokenSecret);
		accessToken.setExpirationTime(new Date(expirationTime));
		return accessToken;
	}
	
	/**
	 * Only the token and secret are removed; isLoggedIn then fails on the empty token whatever
	 * expiration is still stored.
	 */
	public static void logout(final Context context) {
		final Prefs prefs = Prefs.getInstance(context);
		prefs.remove(PREF_KEY_ACCESS_TOKEN);
		prefs.remove(PREF_KEY_ACCESS_TOKEN_SECRET);
	}
	
	/**
	 * Returns a new OAuth service for the configured consumer, after putting the scope on the
	 * library's request-token URL by reflection so the login asks for the permissions in
	 * OAUTH_SCOPE.
	 */
	private static LinkedInOAuthService getLinkedInOAuthService() {
		// The endsWith guard makes the URL change happen once; later calls see the scope already
		// present and do not append a second "?scope=".
		if (!LinkedInApiUrls.LINKED_IN_OAUTH_REQUEST_TOKEN_URL.endsWith(OAUTH_SCOPE)) {
			try {
				final Field undeclaredField = LinkedInApiUrls.class.getDeclaredField("LINKED_IN_OAUTH_REQUEST_TOKEN_URL");
				undeclaredField.setAccessible(true);
	            undeclaredField.set(null, LinkedInApiUrls.LINKED_IN_OAUTH_REQUEST_TOKEN_URL + "?scope=" + OAUTH_SCOPE);
            } catch (Exception e) {
	            // A failed reflection is only logged, and the service is still created with
	            // whatever URL the library holds.
	            Logger.e("LinkedIn", "Error when adding scope to library OAUTH URL", e);
            }
		}
		return LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(getLinkedInApiConsumer().getConsumerKey(), getLinkedInApiConsumer().getConsumerSecret());
	}

	/**
	 * Runs the three-legged OAuth flow: a worker thread fetches a request token, the UI thread
	 * shows the web login, and a second worker thread swaps the verifier for an access token and
	 * saves it. The listener gets true on success, false on any failure and null when the user
	 * cancels, and it may be called on a worker thread or on the UI thread.
	 */
	private static void authorize(final Activity activity, final OnFinishListener onAuthFinishListener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Network call, which is why the whole step runs on a new thread before
					// anything is shown.
					final LinkedInRequestToken linkedInRequestToken = getLinkedInOAuthService().getOAuthRequestToken(OAUTH_CALLBACK_URL);
					final String authUrl = linkedInRequestToken.getAuthorizationUrl();
					
					// WebAuthDialog is a view, so it has to be created on the UI thread.
					ViewUtil.runOnUiThread(activity, new Runnable() {

						@Override
						public void run() {
							new WebAuthDialog(activity, authUrl, OAUTH_CALLBACK_URL, new WebAuthDialog.OnWebAuthFinishListener() {
								
								@Override
								public void onWebAuthFinish(final String oauthToken, final String oauth_verifier) {
									// A redirect without a verifier cannot be exchanged for a
									// token and is reported as a failure.
									if (!TextUtils.isEmpty(oauth_verifier)) {
										
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													final LinkedInOAuthService oauthService = getLinkedInOAuthService();
						    						// The exchange uses the same request token object
						    						// that produced authUrl, captured from the outer
						    						// thread.
						    						final LinkedInAccessToken accessToken = oauthService.getOAuthAccessToken(linkedInRequestToken, oauth_verifier);
						    						saveLinkedInAccessTokenInPrefs(activity, accessToken);
						    						onAuthFinishListener.onFinish(true);
												} catch (LinkedInOAuthServiceException e) {
													Log.e("LinkedIn", "authorize", e);
						    						onAuthFinishListener.onFinish(false);
												}
											}
										}).start();
		                        	} else {
		                        		onAuthFinishListener.onFinish(false);
		                        	}
								}

								@Override
								public void onWebAuthFailed() {
                                    onAuthFinishListener.onFinish(false);
                                }

								@Override
								public void onWebAuthCanceled() {
									// Null rather than false lets callers tell a user cancel apart
									// from an error.
									onAuthFinishListener.onFinish(null);
								}

							}).show();
						}
					});
					
				} catch (LinkedInOAuthServiceException e) {
					Log.e("LinkedIn", "authorize", e);
					onAuthFinishListener.onFinish(false);
				}
			}
		}).start();
	}

	/********** Share My Schedule Invite Friends *************/

	/**
	 * Share via LinkedIn.
	 * Post to current user's LinkedIn feed.
	 * 
	 * @param activity
	 * @param object
	 */
	public static void shareViaLinkedIn(final Activity activity, DataObject object) {
		// Title, message, picture and link are all taken from the DataObject; the result callback
		// shows a success or failure message and shows nothing when the user cancelled (null).
		String title = object.getLinkedInTitle(activity);
		String description = object.getLinkedInMessage(activity);
		String pictureUrl = object.buildSharePictureUrl(activity);
		String url = object.getLinkedInLink(activity);
		shareViaLinkedIn(activity, title, description, pictureUrl, url, new OnFinishListener() {
            
            @Override
            public void onFinish(Boolean success) {
            	if (success != null) {
            		if (success) {
            			ViewUtil.displayInfoMsgOnUI(activity, R.string.share_my_sched_post_success);
            		} else {
            			ViewUtil.displayAlertMsgOnUI(activity, R.string.share_my_sched_post_fail);
            		}
            	}
            }
        });		
	}

	/**
	 * Share via LinkedIn.
	 * Post to current user's LinkedIn feed.
	 * 
	 * @param activity
	 * @param onPostFinishListener
	 */
	private static void shareViaLinkedIn(final Activity activity, final String title, final String description, final String pictureUrl, final String url, final OnFinishListener onPostFinishListener) {
		// Logs in first when needed, then opens the share dialog.
		if(!LinkedIn.isLoggedIn(activity)) {
			authorize(activity, new OnFinishListener() {
				
				@Override
				public void onFinish(Boolean success) {
					if (success != null) {
						if (success) {
							// Success arrives on the token-exchange worker thread, so opening the
							// dialog is posted back to the UI thread.
							ViewUtil.runOnUiThread(activity, new Runnable() {
								
								@Override
								public void run() {
									LinkedIn.openShareOnLinkedDialog(activity, title, description, pictureUrl, url, onPostFinishListener);
								}
							});
						} else {
							onPostFinishListener.onFinish(false);
						}
					} else {
						onPostFinishListener.onFinish(null);
					}
				}
			});
		} else {
			// Already logged in: this path runs on the caller's thread, so callers are expected to
			// be on the UI thread.
			openShareOnLinkedDialog(activity, title, description, pictureUrl, url, onPostFinishListener);
		}
	}
	
	/**
	 * Share on LinkedIn
	 * 
	 * @param activity
	 * @param title - post title
	 * @param description - post description
	 * @param pictureUrl - picture url to fetch
	 * @param url - post url 
	 * @param onPostFinishListener
	 */
	private static void openShareOnLinkedDialog(final Activity activity, final String title, final String description, final String pictureUrl, final String url, final OnFinishListener onPostFinishListener) {
		// Shows a preview of the post with a box for a personal message; Post sends it through
		// postUpdate and Cancel reports null to the listener.
		final View shareOnLinkedInView = View.inflate(activity, R.layout.linkedin_post_dialog, null);
		((TextView)shareOnLinkedInView.findViewById(R.id.title)).setText(title);
		((TextView)shareOnLinkedInView.findViewById(R.id.description)).setText(description);
		ImageView pictureIV = (ImageView)shareOnLinkedInView.findViewById(R.id.picture);
		// With no picture URL the image view is hidden instead of left empty.
		if (!TextUtils.isEmpty(pictureUrl)) {
			ImageUtil.populateImageView(activity, pictureIV, pictureUrl);
		} else {
			pictureIV.setVisibility(View.GONE);
		}
		
		final AlertDialog shareOnLinkedInDialog = new AlertDialog.Builder(activity).setView(shareOnLinkedInView).create();
		
		shareOnLinkedInView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                shareOnLinkedInDialog.dismiss();
                onPostFinishListener.onFinish(null);
            }
        });
		shareOnLinkedInView.findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.linkedin_posting));
                // Not cancelable, so the user cannot dismiss it while the post is running; the
                // postUpdate callback is what closes it.
                dialog.setCancelable(false);
                dialog.show();
	            
		        // Read when Post is tapped, so the posted message is whatever is in the box at
		        // that moment, with whitespace trimmed from both ends.
		        final String messageEntered = ((EditText)shareOnLinkedInView.findViewById(R.id.edit_message)).getText().toString().trim();
		        postUpdate(activity, title, description, pictureUrl, url, messageEntered, new OnFinishListener() {
                    
                    @Override
                    public void onFinish(Boolean success) {
                        // Called on postUpdate's worker thread, and closes both dialogs before
                        // passing on the result.
                        dialog.dismiss();
                        shareOnLinkedInDialog.dismiss();
                        onPostFinishListener.onFinish(success);
                    }
                    
                });
            }
        });
		// Resizes the dialog when the keyboard opens so the message box and buttons stay
		// reachable.
		shareOnLinkedInDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		shareOnLinkedInDialog.show();
	}
	
	/**
	 * Posts update on LinkedIn feed. Update visible to connections only
	 * @param activity
	 * @param message message to posted with update
	 * @param onPostFinishListener
	 */
	private static void postUpdate(final Activity activity, final String title, final String description, final String pictureUrl, final String url, final String message, final OnFinishListener onPostFinishListener) {
		// Posts on a new thread with a client built from the stored token, visible to connections
		// only. Any exception, not only OAuth ones, is logged and reported as false.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final LinkedInApiClient linkedInApiClient = getLinkedInClient(activity);
					// The personal message comes first, followed by the share's title,
					// description, link and picture.
					linkedInApiClient.postShare(message, title, description, url, pictureUrl, VisibilityType.CONNECTIONS_ONLY);
					onPostFinishListener.onFinish(true);
				} catch (Exception e) {
					Log.e("LinkedIn", "postUpdate", e);
					onPostFinishListener.onFinish(false);
				}
			}
		}).start();
	}
	
	/**
	 * Share My Schedule
	 * 
	 * @param activity
	 */
	public static void postShareMySchedule(final Activity activity, final OnFinishListener onPostFinishListener) {
		// Shares an app invitation instead of a DataObject: text and link come from Settings
		// templates, and the picture URL is built by DataObject.
		final String title = LinkedIn.getInviteSubject(activity);
		final String url = LinkedIn.getInviteUrl(activity);
		final String description = LinkedIn.getInviteBody(activity);
		final String pictureUrl = DataObject.buildShareAppPictureUrl(activity);
		shareViaLinkedIn(activity, title, description, pictureUrl, url, onPostFinishListener);
	}
	
	/**
	 * Uses the Settings text if present, otherwise the string resource, and puts the app name in
	 * place of the {:INFO_event_name:} placeholder.
	 */
	private static String getInviteBody(Context context) {
		// Settings texts for share my schedule
		String linkedInBody = Settings.getString("SEMANTICS_share_my_sched_invite_body", context.getString(R.string.share_my_sched_invite_body));
		if(linkedInBody.contains("{:INFO_event_name:}")) {
			linkedInBody = linkedInBody.replace("{:INFO_event_name:}", context.getString(R.string.app_name));
		}
		return linkedInBody;
	}
	
	private static String getInviteUrl(Context context) {
		// Settings url for share my schedule
		String linkedInUrl = Settings.getString("INFO_share_my_schedule_invite_url", "http://live.example/app/{:INFO_pid:}");
		if(linkedInUrl.contains("{:INFO_pid:}")) {
			linkedInUrl = linkedInUrl.replace("{:INFO_pid:}", Model.getPid(context));
		}
		return linkedInUrl;
	}
	
	/**
	 * Same template rule as getInviteBody, applied to the subject.
	 */
	private static String getInviteSubject(Context context) {
		// Settings subject for share my schedule
		String linkedInSubject = Settings.getString("SEMANTICS_share_my_sched_invite_subject", context.getString(R.string.share_my_sched_invite_subject));
		if(linkedInSubject.contains("{:INFO_event_name:}")) {
			linkedInSubject = linkedInSubject.replace("{:INFO_event_name:}", context.getString(R.string.app_name));
		}
		return linkedInSubject;
	}
	
	/**
	 * Shows a preview of an invite message to one friend; Send logs in if needed and then sends
	 * the message through the API on a background thread. The listener gets true, false, or null
	 * when login was cancelled.
	 */
	public static void inviteFriendToShareHisSchedule(final Activity activity, final ShareMySchedule.Friend friend, final OnFinishListener onFinishListener) {
		final String subject = getInviteSubject(activity);
		final String url = getInviteUrl(activity);
		final String body = getInviteBody(activity);
		
		final View messageView = View.inflate(activity, R.layout.message_popup, null);
		final TextView subjectTextView = (TextView)messageView.findViewById(R.id.message_subject);
		subjectTextView.setText(subject);
		final TextView bodyTextView = (TextView)messageView.findViewById(R.id.message_body);
		// The link goes on its own line after the body, and the whole text of this view is sent as
		// the message body.
		bodyTextView.setText(body + "\n" + url);
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getString(R.string.linkedin_message_popup_title, friend.name));
		alert.setView(messageView);

		// The dialog made here is not kept; show() at the end builds a new one from the builder,
		// so the buttons added after this line are included.
		alert.create();
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.message_popup_send, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				
				// The work is wrapped in a Thread before the login check so that both branches
				// below can run the same code.
				final Thread thread = new Thread(new Runnable() {
			    	
			        @Override
			        public void run() {
		                try {
		                	LinkedInApiClient linkedInApiClient = getLinkedInClient(activity);
		                	// The subject and body are read from the views when Send is tapped,
		                	// and the message goes to one recipient, friend.getOriginalId().
		                	linkedInApiClient.sendMessage(Collections.singletonList(friend.getOriginalId()), subjectTextView.getText().toString(), bodyTextView.getText().toString());
		                	dialog.dismiss();
		                	onFinishListener.onFinish(true);
		                } catch (Exception e) {
		                	Log.e("LinkedIn", "inviteFriendToShareHisSchedule", e);
		                	onFinishListener.onFinish(false);
		                }
			        }
			        
			    });
				
				// Login is checked at the moment Send is tapped, not when the dialog is opened.
				if(!LinkedIn.isLoggedIn(activity)) {
					LinkedIn.authorize(activity, new OnFinishListener() {
						
						@Override
						public void onFinish(Boolean success) {
							if (success != null) {
								if (success) {
									// run() executes the work directly on the thread that
									// delivered success, which in authorize is the token-exchange
									// worker thread, so the network call still stays off the UI
									// thread.
									thread.run();
								} else {
									onFinishListener.onFinish(false);
								}
							} else {
								onFinishListener.onFinish(null);
							}
						}
					});
				} else {
					thread.start();
				}
			}
			
		});
		
		alert.show();
	}
	
	/**
	 * Returns true at once when both sync keys are already in PrefsGlobal; otherwise it fetches
	 * the user's LinkedIn id, stores it and reports true, or false on error, or null if login was
	 * cancelled.
	 */
	public static void getLinkedInEmailAndId(final Activity activity, final OnFinishListener listener) {
		if (PrefsGlobal.getInstance(activity).contains("Sync_social_network_id") && PrefsGlobal.getInstance(activity).contains("Sync_social_network_email")) {
			listener.onFinish(true);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LinkedInApiClient linkedInApiClient = getLinkedInClient(activity);
					
					// Get current user's data (only his id)
					Set<ProfileField> profileFields = new HashSet<ProfileField>();
					// Only the id field is requested from the profile.
					profileFields.add(ProfileField.ID);
					
					final Person linkedInUser = linkedInApiClient.getProfileForCurrentUser(profileFields);
					
					final String id = linkedInUser.getId();
					final String email = "";
					
					// The id is stored with the "li:::" prefix, and commit() writes it
					// synchronously before the listener is told.
					PrefsGlobal.getInstance(activity).getSharedPrefs().edit().putString("Sync_social_network_id", SOCIAL_NETWORK_ID_PREFIX + id).putString("Sync_social_network_email", email).commit();
					listener.onFinish(true);
					
				} catch (Exception e) {
					Log.e("LinkedIn", "getLinkedInEmailAndId", e);
					listener.onFinish(false);
				}
			}
		});
		if(!isLoggedIn(activity)) {
			authorize(activity, new OnFinishListener() {
				
				@Override
				public void onFinish(Boolean success) {
					if (success != null) {
						if (success) {
							thread.run();
						} else {
							listener.onFinish(false);
						}
					} else {
						listener.onFinish(null);
					}
				}
			});
		} else {
			thread.start();
		}
	}

	/**
	 * Fetches the current user's connections and turns each one into a ShareMySchedule.Friend with
	 * a prefixed id. Load errors, login failure and login cancel all end in
	 * onFriendsResultFail(null).
	 */
	public static void getLinkedInFriends(final Activity activity, final OnFriendsResultListener onFriendsResultListener) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LinkedInApiClient linkedInApiClient = getLinkedInClient(activity);
					
					// Get current user's connections
					Set<ProfileField> profileFields = new HashSet<ProfileField>();
					profileFields.add(ProfileField.CONNECTIONS);
					
					final Person linkedInUser = linkedInApiClient.getProfileForCurrentUser(profileFields);
					
					Connections connections = linkedInUser.getConnections();
					List<Person> linkedInContacts = connections.getPersonList();
					
					final List<ShareMySchedule.Friend> friends = new ArrayList<ShareMySchedule.Friend>(linkedInContacts.size());
					for (Person person : linkedInContacts) {
						String personId = person.getId();
						// Connections that come back with the id "private" are skipped, so the
						// list can be shorter than the connection count.
						if (!"private".equals(personId)) {
							personId = SOCIAL_NETWORK_ID_PREFIX + personId;
							String personName = person.getFirstName() + " " + person.getLastName();
							String thumbUrl = person.getPictureUrl();
							// The same picture URL is used for both the thumbnail and the full
							// picture.
							String pictureUrl = person.getPictureUrl();
							ShareMySchedule.Friend friend = new ShareMySchedule.Friend(personId, personName, thumbUrl, pictureUrl);
							friends.add(friend);
						}
					}
					
					onFriendsResultListener.onFriendsResultLoad(friends);
					
				} catch (Exception e) {
					Log.e("LinkedIn", "getLinkedInFriends", e);
					onFriendsResultListener.onFriendsResultFail(null);
				}
			}
		});
		if(!isLoggedIn(activity)) {
			authorize(activity, new OnFinishListener() {
				
				@Override
				public void onFinish(Boolean success) {
					if (success != null) {
						if (success) {
							// Runs on the thread that delivered the login result, not on a new
							// thread.
							thread.run();
						} else {
							onFriendsResultListener.onFriendsResultFail(null);
						}
					} else {
						onFriendsResultListener.onFriendsResultFail(null);
					}
				}
			});
		} else {
			thread.start();
		}
	}
	
	/**
	 * Get LinkedIn profile for current user and store it in map as
	 * HashMap<String, String>()
	 * 
	 * @param activity
	 * @param onSocialNetworkProfileListener
	 */
	public static void getLinkedInProfile(final Activity activity, final OnSocialNetworkProfileListener onSocialNetworkProfileListener) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					LinkedInApiClient linkedInApiClient = getLinkedInClient(activity);
					
					// Get current user's profile fields
					Set<ProfileField> profileFields = new HashSet<ProfileField>();
					profileFields.add(ProfileField.FIRST_NAME);
					profileFields.add(ProfileField.LAST_NAME);
					profileFields.add(ProfileField.POSITIONS);
					profileFields.add(ProfileField.POSITIONS_COMPANY_NAME);
					profileFields.add(ProfileField.POSITIONS_TITLE);
					profileFields.add(ProfileField.LOCATION);
					profileFields.add(ProfileField.LOCATION_NAME);
					profileFields.add(ProfileField.PICTURE_URL);
					profileFields.add(ProfileField.SUMMARY);
					profileFields.add(ProfileField.PUBLIC_PROFILE_URL);
					
					// Only the fields listed above are requested; the values read below come from
					// this one response.
					final Person linkedInUser = linkedInApiClient.getProfileForCurrentUser(profileFields);
					
					Map<String, String> attendeeDataMap = new HashMap<String, String>(9);
					
					attendeeDataMap.put("first_name", linkedInUser.getFirstName());
					attendeeDataMap.put("last_name", linkedInUser.getLastName());
					
					// Company and job come only from the first listed position; with no positions,
					// those keys are left out of the map.
					Positions positions = linkedInUser.getPositions();
					if(positions != null) {
						List<Position> linkedInPositions = positions.getPositionList();
						if(linkedInPositions != null && linkedInPositions.size() > 0) {
							Position position = linkedInPositions.get(0);
							attendeeDataMap.put("company", position.getCompany().getName());
							attendeeDataMap.put("job", position.getTitle());
						}
					}
					
					attendeeDataMap.put("picture_url", linkedInUser.getPictureUrl());
					attendeeDataMap.put("bio", linkedInUser.getSummary());
					attendeeDataMap.put("linkedin", linkedInUser.getPublicProfileUrl());
					// A missing location stores a null address instead of leaving the key out.
					attendeeDataMap.put("address", linkedInUser.getLocation() != null ? linkedInUser.getLocation().getName() : null);
					
					// Called on the worker thread, so the listener must move to the UI thread
					// itself before touching views.
					onSocialNetworkProfileListener.onSocialNetworkProfileSuccess(attendeeDataMap);
					
				} catch (Exception e) {
					Log.e("LinkedIn", "getLinkedInProfile", e);
					onSocialNetworkProfileListener.onSocialNetworkProfileFail(null);
				}
			}
		});
		if(!isLoggedIn(activity)) {
			authorize(activity, new OnFinishListener() {
				
				@Override
				public void onFinish(Boolean success) {
					if (success != null) {
						if (success) {
							thread.run();
						} else {
							onSocialNetworkProfileListener.onSocialNetworkProfileFail(null);
						}
					} else {
						onSocialNetworkProfileListener.onSocialNetworkProfileCancel();
					}
				}
			});
		} else {
			thread.start();
		}
	}
}
