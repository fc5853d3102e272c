/*
 * Shows a web page in a WebView_F, or hands media URLs off to VideoPlayer_Activity.
 * onCreateActivity reads intent extras for full screen, forced landscape, the URL and disabling
 * the side menu. It applies them before the base setup, then calls addFragments on first creation.
 * addFragments resolves the URL from the extras, the navigation tab's home URL, a bundled HTML
 * asset, or resource and settings fallbacks. It uses a Twitter-specific fragment for twitter.com
 * URLs and records a page view. Subclasses can override shouldLoadPage, addAdditionalArgs and
 * getUrl to change what is loaded.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.selbero.azimov.fragments.WebViewTwitter_F;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AnalyticsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class WebView_Activity extends Azimov_Activity implements
		WebView_F.OnProgressChangedListener {

	/**
	 * Holds the URL to load. It is set from the extras in onCreateActivity and filled in by
	 * addFragments when empty.
	 */
	String mUrl = null;

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		// get the intent to check for overrides
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// requestWindowFeature must come before any content view is set, so these extras are
			// read ahead of super.onCreateActivity.
			if (extras
					.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_FULL_SCREEN")
					&& extras
							.getBoolean("com.selbero.azimov.fragments.WebView_F.EXTRA_FULL_SCREEN")) {

				// request to hide the title bar and status bar
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}

			if (extras
					.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_FORCE_LANDSCAPE")
					&& extras
							.getBoolean("com.selbero.azimov.fragments.WebView_F.EXTRA_FORCE_LANDSCAPE")) {
				// force the landscape orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			if (extras.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")) {
				mUrl = extras.getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");

				// HLS playlists (.m3u8), RTSP streams and .mp4 files go to the video player. For
				// example, a URL ending in .mp4 finishes this activity, starts
				// VideoPlayer_Activity with the URL, and returns before super.onCreateActivity
				// runs.
				if (mUrl != null && (mUrl.endsWith(".m3u8") || mUrl.startsWith("rtsp://") || mUrl.endsWith(".mp4"))) {
					finish();
					Intent intent = new Intent(this, VideoPlayer_Activity.class);
					intent.putExtra("com.selbero.azimov.model.Constants.KEY_URL", mUrl);
					startActivity(intent);
					return;
				}
			}
			
			if (extras.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_SIDE_MENU")
					&& extras.getBoolean("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_SIDE_MENU")) {
				// This runs on creation here and again in onResume.
				disableMenuDrawer();
			}
		}

		super.onCreateActivity(savedInstanceState);

		// The page is loaded only on a fresh start; after a restore the existing fragment is kept.
		if (shouldLoadPage() && savedInstanceState == null) {
			addFragments();
		}
	}

	/**
	 * Check if the page should be loaded. By default returns true.
	 * 
	 * @return if the page should be loaded
	 */
	protected boolean shouldLoadPage() {
		return true;
	}
	
	/**
	 * Add additional args to the web view
	 * 
	 * @param extras
	 *            the extras
	 */
	protected void addAdditionalArgs(Bundle extras) {
	}

	/**
	 * Add the fragments
	 */
	protected void addFragments() {

		// A top-level tab with no URL takes the tab's home URL. If that is still empty, the asset
		// and getUrl fallbacks below apply.
		if ((TextUtils.isEmpty(mUrl)) && (mIsTopLevel)
				&& (mTopLevelIndex >= 0)) {
			mUrl = NavigationTabs.getInstance(this).getOptions(mTopLevelIndex)
					.getHomeUrl();
		}
		
		// This repeats the media check because the URL may now come from the tab's home URL rather
		// than the extras.
		if (mUrl != null && (mUrl.endsWith(".m3u8") || mUrl.startsWith("rtsp://") || mUrl.endsWith(".mp4"))) {
			finish();
			Intent intent = new Intent(this, VideoPlayer_Activity.class);
			intent.putExtra("com.selbero.azimov.model.Constants.KEY_URL", mUrl);
			startActivity(intent);
		} else {
					
			final FragmentTransaction ft = getFragmentTransaction();
		
			WebView_F webview_f = new WebView_F();
			
			// The intent's extras are forwarded so its flags reach the fragment. A new Bundle is
			// used when there are none, so the putString below never has a null target.
			Bundle webviewArgs = getIntent().getExtras();
			if(webviewArgs==null) webviewArgs = new Bundle();
			
			// if the url is empty fall back to the bundled html asset
	
			if ((TextUtils.isEmpty(mUrl)) && (mIsTopLevel)
					&& (mTopLevelIndex >= 0)) {
				String fname = NavigationTabs.getInstance(this)
						.getOptions(mTopLevelIndex).getBundleFilename();
	
				if (!TextUtils.isEmpty(fname)) {
					try {
						List<String> list = Arrays.asList(getResources()
								.getAssets().list("html"));
						if (list.contains(fname + ".html")) {
							mUrl = "file:///android_asset/html/" + fname + ".html";
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
	
				}
			}

			// Last fallback, which uses the resource and settings URLs from getUrl.
			if(TextUtils.isEmpty(mUrl)) {
				mUrl = getUrl();
			}
			
			if(!TextUtils.isEmpty(mUrl)) {
			
				webviewArgs.putString(
					"com.selbero.azimov.fragments.WebView_F.EXTRA_URL",
					mUrl);
				
				// Any URL containing twitter.com, anywhere in the string, switches to
				// WebViewTwitter_F. The same args are set on whichever fragment is chosen.
				if (mUrl.contains("twitter.com")) {
					webview_f = new WebViewTwitter_F();
				}
			}
	
			// This hook runs after EXTRA_URL is stored, so a subclass can read or replace it in
			// webviewArgs.
			addAdditionalArgs(webviewArgs);
			webview_f.setArguments(webviewArgs);
	
			ft.add(R.id.layout, webview_f);
			ft.commit();
	
			// analytics
			if(mIsTopLevel) {
				AnalyticsUtils.getInstance(this).trackPageView(
						Model.getPid(this) + "/" + getAzimovTitle());
			} else if(!TextUtils.isEmpty(mUrl)) {
				AnalyticsUtils.getInstance(this).trackPageView(
						Model.getPid(WebView_Activity.this) + "/Browser/"
								+ mUrl);
			}
		}
	}

	
	@Override
	protected boolean enableFooterAds() {
		// hide footer ads by default in web view
		return false;
	}

	@Override
	protected boolean hasProgressIndicator() {
	    return true;
	}

 
    /**
     * Gets the url.
     * 
     * @return the url
     */
    protected String getUrl() {
        // Each source is tried in turn and the first non-empty one wins: the web_info_url string
        // resource, then the two settings keys. The result can still be empty.
        String url = getResources().getString(R.string.web_info_url);

        if (TextUtils.isEmpty(url)) {
            url = Settings.getString("info_info_website_url");
        }
        if (TextUtils.isEmpty(url)) {
            url = Settings.getString("INFO_webvc_website_url");
        }
        return url;
    }


    /* (non-Javadoc)
     * @see com.selbero.azimov.fragments.WebView_F.OnProgressChangedListener#onProgressChanged(int)
     */
    @Override
    public void onProgressChanged(int newProgress) {
        // Below 100 shows the indicator and 100 hides it, the same rule WebAuth_Activity uses.
        if (newProgress < 100) {
            showActivityIndicator();
        } else {
            hideActivityIndicators();
        }
    }
    
    /* (non-Javadoc)
     * @see com.selbero.azimov.Azimov_Activity#checkLoggedIn()
     */
    @Override
    protected void checkLoggedIn() {
		// get the intent to check for overrides
		final Bundle extras = getIntent().getExtras();
		// The base login check is skipped only when the intent sets EXTRA_DISABLE_LOGIN_CHECK to
		// true; a missing key or false both keep the check.
		if (extras == null
				|| !extras
						.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_LOGIN_CHECK")
				|| !extras
						.getBoolean("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_LOGIN_CHECK")) {
			super.checkLoggedIn();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// The side menu is disabled again on every resume, not only during creation.
		final Bundle extras = getIntent().getExtras();
		if (extras != null
				&& extras.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_SIDE_MENU")
				&& extras.getBoolean("com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_SIDE_MENU")) {
			disableMenuDrawer();
		}
    }
    
    @Override
	protected void addActionBarItem(Menu menu) {
		super.addActionBarItem(menu);

		// The browser button appears only when the launching intent carried a non-empty URL. A URL
		// resolved later by addFragments does not add it.
		if ((getIntent() != null) && (getIntent().getExtras() != null)
				&& getIntent().getExtras().containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")) {

			final String url = getIntent().getExtras().getString(
					"com.selbero.azimov.fragments.WebView_F.EXTRA_URL");

			if (!TextUtils.isEmpty(url)) {
				Drawable icon = getResources().getDrawable(
						android.R.drawable.ic_menu_share);
				// The share icon is tinted to the action bar text color so it matches the bar.
				Theme.tintDrawableWithColor(getApplicationContext(), icon,
						R.color.actionbar_textColor);
				MenuItem mi = menu.add("View in Browser").setIcon(icon)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Hands the URL to whatever app handles ACTION_VIEW for it,
								// outside this WebView.
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
								return true;
							}

						});

				// The item is always shown on the action bar instead of in the overflow menu.
				MenuItemCompat
						.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

			}

		}

	}


}
