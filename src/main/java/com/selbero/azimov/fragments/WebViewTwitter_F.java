package com.selbero.azimov.fragments;

import android.os.Bundle;

/**
 * Web view for twitter.com pages: they are loaded from the mobile site, which fits the screen.
 */
public class WebViewTwitter_F extends WebView_F {

	@Override
	protected void load() {
		Bundle args = getArguments();
		String url = args.getString(EXTRA_URL);
		if (url != null) {
			args.putString(EXTRA_URL, url.replaceFirst("://(www\\.)?twitter\\.com", "://mobile.twitter.com"));
		}
		super.load();
	}
}
