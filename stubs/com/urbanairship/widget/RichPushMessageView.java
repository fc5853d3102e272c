// Stand-in for the Urban Airship push SDK (not served in the version the app uses): a WebView that
// shows a rich push message's page and marks the message read.
package com.urbanairship.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.RichPushMessage;

public class RichPushMessageView extends WebView {

	public RichPushMessageView(Context context) {
		super(context);
		configureWebView();
	}

	public RichPushMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureWebView();
	}

	public RichPushMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configureWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void configureWebView() {
		getSettings().setJavaScriptEnabled(true);
	}

	public void loadRichPushMessage(RichPushMessage message) {
		loadUrl(message.getMessageBodyUrl());
		message.markRead();
	}
}
