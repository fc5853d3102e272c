/*
 * Shows a tweet composer with a live character counter and runs the OAuth login inside an embedded
 * WebView. The login button fetches a request token in the background and loads the authentication
 * page in the WebView in place of the form. CustomWebViewClient watches the redirects for an
 * oauth_verifier and hands it to requestToken, which trades the verifier for an access token,
 * stores it in Prefs and restores the form. The tweet button uploads the attached image once, then
 * posts the text with the image link added by appendImgUrl. mTwitter and mRequestToken are shared
 * across these steps, so the login task must finish before requestToken runs.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.view.AzimovWebView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Displays a twitter publishing form.
 */
public class Twitter_F extends Azimov_F {

	private static final String TAG = Twitter_F.class.getSimpleName(); 
	
	/**
	 * Argument key for the text that pre-fills the composer; read once in initDataset.
	 */
	public static final String EXTRA_INTENT_MESSAGE = "EXTRA_INTENT_MESSAGE";

	private View twitter_layout;
	private EditText mText;
	private TextView mCounter;
	private Button mTweet;
	private Button mLogin;
	private ProgressDialog progressDialogLogin;
	/**
	 * Set only when the arguments carry a non-empty image path; the file is uploaded just before
	 * the first status update.
	 */
	private File mImageFile;
	/**
	 * Link returned by the image upload; once set, later tweet attempts reuse it instead of
	 * uploading again.
	 */
	private String mImageUrl;
	private Prefs mPrefs;
	
	private Twitter mTwitter;
	/**
	 * Written by the login task and read by requestToken, so the verifier exchange only works
	 * after a login attempt in this fragment.
	 */
	private RequestToken mRequestToken;
	
	/**
	 * Together with the secret key below, its presence in Prefs is the logged-in test used by
	 * initDataset and updateCounter.
	 */
	private static final String PREFS_ACCESS_TOKEN= "Twitter_AccessToken";
	private static final String PREFS_ACCESS_TOKEN_SECRET= "Twitter_AccessTokenSecret";
	private AzimovWebView mWebView;
	/**
	 * Chooses how the WebView client detects the end of authorization; starts as CLIENT and no
	 * code in this class changes it.
	 */
	private MODE_TYPE MODE = MODE_TYPE.CLIENT;

	private static final String KEY_NAME = "auth_twitter_key";
	private static final String SECRET_NAME = "auth_twitter_secret";
	private static final String MEDIA_KEY_NAME = "AUTH_twitter_media_key_android";
	/**
	 * Limit shared by the counter, the initial tweet-button state and appendImgUrl.
	 */
	private static final int TWITTER_MAX_CHARS = 140;
	private static final String LIMIT_REACHED = "The request is understood, but it has been refused. An accompanying error message will explain why. This code is used when requests are being denied due to update limits";

	private enum MODE_TYPE {CLIENT, DESKTOP};
	private static final String CLIENT_CALLBACK = "http://api.twitter.com/oauth/authenticate";
	private static final String CLIENT_CALLBACK_AFTER_LOGIN = "https://api.twitter.com/oauth/authenticate";
	/**
	 * Redirect prefix used only in DESKTOP mode; URLs starting with it are handled by
	 * manageCallbackDesktop instead of being shown.
	 */
	private static final String DESKTOP_CALLBACK = "xomo-android:///";	
	/**
	 * In DESKTOP mode a page finishing at this prefix sends the user back to the form.
	 */
	private static final String DESKTOP_CALLBACK_KO = "https://api.twitter.com/oauth/authenticate";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.twitter, container, false);
	}

	@Override
	protected boolean useThemeBackground() {
		return true;
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		// extract the message
		String message = "";
		Bundle b = this.getArguments();
		if(b != null) {
			message = b.getString(EXTRA_INTENT_MESSAGE);
			if (b.containsKey("EXTRA_INTENT_IMAGE_PATH")) {
				String mImagePath = b.getString("EXTRA_INTENT_IMAGE_PATH");
				if (!TextUtils.isEmpty(mImagePath)) {
					mImageFile = new File(mImagePath);
				}
			}
		}
		
		mPrefs = Prefs.getInstance(getActivity());

		// Initialize WebView
		mWebView = (AzimovWebView)getView().findViewById(R.id.webview);
		// Without this client, redirects carrying the verifier would not be caught and login could
		// not finish.
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true); 
		mWebView.getSettings().setSaveFormData(false);
		
		twitter_layout = getView().findViewById(R.id.twitter_layout);


		// Base client built with the consumer credentials only; a stored access token is attached
		// at the end of this method.
		ConfigurationBuilder cb = new ConfigurationBuilder()
				.setUseSSL(true)
				.setOAuthConsumerKey(Settings.getString(KEY_NAME))
				.setOAuthConsumerSecret(Settings.getString(SECRET_NAME));
		mTwitter = new TwitterFactory(cb.build()).getInstance();

		// Initialize Views
		mText = (EditText) getView().findViewById(R.id.twitter_text);
		mCounter = (TextView) getView().findViewById(R.id.twitter_counter);
		mTweet = (Button) getView().findViewById(R.id.twitter_tweet);

		// Populate message text box and listen for changes
		mText.setText(message);
		mText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateCounter();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		// Runs once so the counter and button reflect the pre-filled message before any typing.
		updateCounter();

		// Setup tweet button
		mTweet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.Twitter_sending), true, false);
				mTweet.setEnabled(false);
				// The work runs on the Timer's thread after a one-second delay, keeping network
				// calls off the UI thread; the timer is cancelled at the end of the task so it
				// runs once.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							
							// Uploads only when the file exists and no link is cached, so a retry
							// after a failed status update does not upload the image twice.
							if (mImageFile != null && mImageFile.exists() && TextUtils.isEmpty(mImageUrl)) {
								//1) UPLOAD the picture
								Configuration conf = new ConfigurationBuilder()
								.setMediaProviderAPIKey(Settings.getString(MEDIA_KEY_NAME))
								.setOAuthConsumerKey(Settings.getString(KEY_NAME))
								.setOAuthConsumerSecret(Settings.getString(SECRET_NAME))
								.setOAuthAccessToken(mPrefs.get(PREFS_ACCESS_TOKEN, ""))
								.setOAuthAccessTokenSecret(mPrefs.get(PREFS_ACCESS_TOKEN_SECRET, ""))
								.build();
									ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);
								String url = upload.upload(mImageFile);
								mImageUrl = url;
							}
							
							//2) UPDATE the status
							String msg = mText.getText().toString().trim();
							mTwitter.updateStatus(appendImgUrl(msg));
							toast(getString(R.string.Twitter_successful), true);
						} catch (TwitterException e) {
							e.printStackTrace();
							// The rate-limit case is told apart by matching this text in the
							// exception message.
							if (e.getMessage().contains("The request is understood, but it has been refused. An accompanying error message will explain why. This code is used when requests are being denied due to update limits")) {
								toast(getString(R.string.Twitter_error_limit), false);
							} else {
								toast(getString(R.string.Twitter_error), false);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							toast("Error while Tweeting: check your credentials", false);
						}
						// The button is re-enabled on the UI thread, and only while the fragment
						// still has an activity.
						Activity a = getActivity();
						if(a != null) {
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mTweet.setEnabled(true);
								}
							});
						}
						progressDialog.dismiss();
						t.cancel();
					}

					
				}, 1000);
			}
		});

		// Setup login button
		mLogin = (Button) getView().findViewById(R.id.twitter_login);
		mLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button label doubles as the login state: any label other than the login text
				// means the user is logged in, so the click logs out.
				if(!TextUtils.equals(((Button)v).getText(), getString(R.string.login))) {
					mText.setEnabled(false);
					mTweet.setEnabled(false);
					((Button)v).setText(R.string.login);
					mLogin.setTypeface(null, Typeface.BOLD);
					// Removing both tokens and the cookies means the next login shows a fresh
					// authorization page.
					mPrefs.remove(PREFS_ACCESS_TOKEN); 
					mPrefs.remove(PREFS_ACCESS_TOKEN_SECRET);
					clearWebviewCache();
					mTwitter.shutdown();
				}else{
					progressDialogLogin = new ProgressDialog(getActivity());
					progressDialogLogin.setMessage(getString(R.string.Twitter_connecting_to_twitter));
					progressDialogLogin.setCancelable(true);
					progressDialogLogin.show();

					final AsyncTask<Void, Void, String> loginTask = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							try{
								// A new client without an access token is needed to request a
								// fresh request token.
								mTwitter = new TwitterFactory().getInstance();
								mTwitter.setOAuthConsumer(Settings.getString(KEY_NAME), Settings.getString(SECRET_NAME));
								// DESKTOP mode passes its own callback prefix; CLIENT mode lets
								// the service use its registered callback.
								if (MODE==MODE_TYPE.DESKTOP) {
									mRequestToken = mTwitter.getOAuthRequestToken(DESKTOP_CALLBACK);
								} else {
									mRequestToken = mTwitter.getOAuthRequestToken();
								}
								return mRequestToken.getAuthenticationURL();
							}
							catch(Exception e){
								e.printStackTrace();
								return null;
							}
						}

						@Override
						protected void onPostExecute(String url) {
							// A null URL means the token request threw, so the dialog is closed
							// and an error is shown.
							if (DataUtil.isStringEmpty(url)) {
								manageDialogLogin();
								toast(getString(R.string.Twitter_website_down), false);
							} else {
								// The progress dialog stays up until onPageFinished dismisses it.
								mWebView.loadUrl(url);
								twitter_layout.setVisibility(View.GONE);
								mWebView.setVisibility(View.VISIBLE);
								mWebView.requestFocus(View.FOCUS_DOWN);
							}
						}
					};
					// Cancelling the dialog stops the task and brings the form back.
					progressDialogLogin.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							loginTask.cancel(true);
							showTwitter();
						}
					});
					loginTask.execute();
				}
			}
		});

		// Setup button state
		if (mPrefs.contains(PREFS_ACCESS_TOKEN) && mPrefs.contains(PREFS_ACCESS_TOKEN_SECRET)) {
			mLogin.setText(R.string.logout);
			mLogin.setTypeface(null, Typeface.NORMAL);
			mText.setEnabled(true);
			if(TWITTER_MAX_CHARS - message.length() >= 0) {
				mTweet.setEnabled(true);
			}
			// Attaches the stored token to the client built above.
			mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.get(PREFS_ACCESS_TOKEN, ""), mPrefs.get(PREFS_ACCESS_TOKEN_SECRET, "")));
		}
	}
	
	/**
	 * Appends the picture link to the message, shortening the message if
	 * the result would exceed the tweet length.
	 */
	private String appendImgUrl(final String message) {
		// Example: a 130-character message and a 20-character link give 151 characters; exceed is
		// 11, so the message is cut to 130 - 11 - 1 = 118 characters and the result is 139. Links
		// longer than the limit are not added at all.
		String msg = message;
		if (!TextUtils.isEmpty(mImageUrl) && mImageUrl.length() <= TWITTER_MAX_CHARS) {
			msg = msg + " " + mImageUrl;				
			if (msg.length() > TWITTER_MAX_CHARS) {
				int exceed = msg.length() - TWITTER_MAX_CHARS;
				msg = message.substring(0, message.length()-exceed-1) + " " + mImageUrl;
			}
		}
		
		return msg;
	}

	/**
	 * Shows the remaining characters, e.g. 135 typed gives 5, drawn in the warning colour because
	 * it is 10 or less.
	 */
	private void updateCounter() {
		String message = mText.getText().toString();
		int lenght = TWITTER_MAX_CHARS - message.length();
		mCounter.setText(String.valueOf(lenght));
		if(lenght > 10) {
			mCounter.setTextColor(Color.WHITE);
		} else {
			mCounter.setTextColor(0xFFFFCE00);
		}	
		// A negative count always disables tweeting; a count of zero or more enables it only when
		// both tokens are stored.
		if(lenght < 0) {
			mTweet.setEnabled(false);
		} else if (mPrefs.contains(PREFS_ACCESS_TOKEN) && mPrefs.contains(PREFS_ACCESS_TOKEN_SECRET)) {
			mTweet.setEnabled(true);
		}
	}
	
	/**
	 * Wipes the WebView cookies and cache.
	 */
	private void clearWebviewCache() {
		// Clears the session cookies so the auth page does not reuse the previous account.
		CookieManager.getInstance().removeAllCookie();
		mWebView.clearCache(true);
	}

	/**
	 * Shows the main layout of twitter.
	 */
	private void showTwitter(){
		// Posts to the UI thread, so it can be called from the login task's background thread and
		// from the cancel listener.
		Activity a = getActivity();
		if(a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.stopLoading();
					mWebView.clearView();
					mWebView.setVisibility(View.GONE);
					twitter_layout.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Manage the stopping of the progress dialog
	 */
	private void manageDialogLogin() {
		// The login dialog exists only after a login click, hence the null check.
		if(progressDialogLogin != null && progressDialogLogin.isShowing()) {
			progressDialogLogin.dismiss();
		}
	}


	/**
	 * Custom Web View that captures token request.
	 */
	private class CustomWebViewClient extends WebViewClient {
		/**
		 * Every URL is loaded inside this WebView; in DESKTOP mode a callback URL is handled
		 * instead of loaded. Always returns true.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (MODE==MODE_TYPE.DESKTOP && url.startsWith(DESKTOP_CALLBACK)) {
				manageCallbackDesktop(url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			manageDialogLogin();	
			if (MODE==MODE_TYPE.DESKTOP) {
				if (url.startsWith(DESKTOP_CALLBACK)){
					manageCallbackDesktop(url);
				} else if (url.startsWith(DESKTOP_CALLBACK_KO)) {
					showTwitter();
				}
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			if (MODE==MODE_TYPE.CLIENT) {
				if (url.contains("oauth_verifier")){
					requestToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
					view.stopLoading();
				}
			}
		} 
	}

	/**
	 * After a correct login or a redirect from auth
	 * @param url
	 */
	private void manageCallbackDesktop(final String url) {		
		Uri uri = Uri.parse(url);
		final String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		if (oauth_verifier!=null){
			// ACCESS GRANTED
			final Uri mUrl = uri;
			requestToken(mUrl.getQueryParameter("oauth_verifier"));
		} else {
			String denied = uri.getQueryParameter("denied");
			if (denied != null) {
				// ACCESS DENIED
				showTwitter();
			}
		}
	}

	/**
	 * @param oauth_verifier may be null.
	 */
	private void requestToken(final String oauth_verifier){
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.Request_x_user_token, getString(R.string.Twitter)), true, false);
		AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AccessToken accessToken = null;
				try{
					// A null verifier uses the exchange overload that takes only the request
					// token.
					if (oauth_verifier==null) {
						accessToken = mTwitter.getOAuthAccessToken(mRequestToken); 
					} else {
						accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauth_verifier);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}

				if(accessToken != null){
					toast(getString(R.string.Login_successful), true);
					// Tokens are stored before the UI update, so updateCounter below sees the user
					// as logged in and can enable tweeting.
					mPrefs.put(PREFS_ACCESS_TOKEN, accessToken.getToken());
					mPrefs.put(PREFS_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
					mTwitter.setOAuthAccessToken(accessToken);
					Activity a = getActivity();
					if(a != null) {
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mText.setEnabled(true);
								mLogin.setText(R.string.logout);
								updateCounter();
								mLogin.setTypeface(null, Typeface.NORMAL);
							}
						});
					}
				} else {
					toast(getString(R.string.Error_access_x_account, getString(R.string.Twitter)), false);
					// Cache clearing is posted to the WebView's thread because this code runs in
					// the background.
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							clearWebviewCache();
						}
					});
				}

				showTwitter();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				progressDialog.dismiss();
			}
		};
		loginTask.execute();
	}

	/**
	 * Show Crouton
	 */
	private void toast(final String text, final boolean success) {	
		Activity a = getActivity();
		if(a != null && !isDetached()) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(success) {
						Crouton.showText(getActivity(), text, Style.INFO, R.id.crouton_place);	
					} else {
						Crouton.showText(getActivity(), text, Style.ALERT, R.id.crouton_place);
					}
				}
			});
		}

	}

	/**
	 * Requests a new layout pass for the login web view.
	 */
	public void refresh() {
		// Safe to call before initDataset because the WebView may still be null.
		if(mWebView != null) {
			mWebView.requestLayout();
		}
	}

}
