package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * WebView whose back key goes back in its page history while backEnabled is set.
 */
public class AzimovWebView extends WebView {

	/**
	 * When false, the back key is left to the activity even if the page history allows going back.
	 */
	public boolean backEnabled = true;

	public AzimovWebView(Context context) {
		super(context);
	}

	public AzimovWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled && canGoBack()) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
