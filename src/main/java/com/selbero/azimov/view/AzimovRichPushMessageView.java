/*
 * Shows Urban Airship rich push messages in a WebView. Its client answers HTTP auth from the
 * configured Airship host with the rich push user's credentials, and it handles three URL schemes
 * itself. Links in the app's own scheme open as ACTION_VIEW intents. Tagsetter and tagremover
 * links add or remove their path segments in a tag set read once when the view is created, then
 * send the whole set to PushManager.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushUser;
import com.urbanairship.widget.RichPushMessageView;
import com.selbero.azimov.R;
import com.selbero.azimov.services.UrbanAirship;

import java.util.List;
import java.util.Set;

/**
 * Azimov Rich Push Message View
 */
public class AzimovRichPushMessageView extends RichPushMessageView {

	/**
	 * Read once per view instance; each tag link mutates it and resends the full set, so changes
	 * from earlier links in the same view add up.
	 */
	Set<String> existingTags = UrbanAirship.getTags(getContext());
	
	public AzimovRichPushMessageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public AzimovRichPushMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AzimovRichPushMessageView(Context context) {
		super(context);

	}

	@Override
	protected void configureWebView() {
		super.configureWebView();

		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				String airshipHost = Uri.parse(UAirship.shared().getAirshipConfigOptions().hostURL).getHost();
				// The host comparison ignores case; any other host gets the default WebViewClient
				// handling.
				if (host != null && host.equalsIgnoreCase(airshipHost)) {
		            // Simply proceed w/ the shared user's credentials
					RichPushUser user = RichPushManager.shared().getRichPushUser();
	                handler.proceed(user.getId(), user.getPassword());
				}
				else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				boolean handled = false;

				if (getContext().getString(R.string.app_url_scheme).equals(scheme)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					getContext().startActivity(intent);
					handled = true;
				}
				else if ("tagsetter".equals(scheme)) {
					List<String> addToExistingTags = uri.getPathSegments();
					existingTags.addAll(addToExistingTags);
					PushManager.shared().setTags(existingTags);
					handled = true;
				}
				else if ("tagremover".equals(scheme)) {
					List<String> addToExistingTags = uri.getPathSegments();
					existingTags.removeAll(addToExistingTags);
					PushManager.shared().setTags(existingTags);
					handled = true;
				}
				
				// For any other scheme this returns false, and the WebView loads the URL itself.
				return handled;
			}
		});

	}

}
