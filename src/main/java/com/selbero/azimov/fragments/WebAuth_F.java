/*
 * Runs a browser-based sign-in flow in a WebView. It loads a start URL and watches each navigation
 * for a given redirect URL. When a navigation reaches that redirect URL, loading stops,
 * Util.parseUrl turns the URL into a Bundle, and the Bundle goes to the activity's
 * OnWebAuthFinishListener. Both URLs must be in the arguments. Loading progress is forwarded to
 * the activity only if it implements OnProgressChangedListener.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovWebView;

public class WebAuth_F extends Azimov_F {

    public static final String TAG = "WebAuth_F";

    public static final String KEY_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_URL";

    public static final String KEY_REDIRECT_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_REDIRECT_URL";

    private String mUrl;

    private String mRedirectUrl;

    private AzimovWebView mWebView;

    private OnWebAuthFinishListener mWebAuthListener;

    private OnProgressChangedListener mListenerProgress;

    public interface OnProgressChangedListener {
        public abstract void onProgressChanged(int progress);
    }

    public interface OnWebAuthFinishListener {
        public void onWebAuthFinish(Bundle values);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The progress listener is optional and is simply left null when the activity does not
        // implement it.
        if (activity instanceof OnProgressChangedListener) {
            mListenerProgress = (OnProgressChangedListener) activity;
        }

        try {
            // The finish listener is required; an activity without it fails here with a message
            // naming the activity.
            mWebAuthListener = (OnWebAuthFinishListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWebAuthFinishListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mWebView = (AzimovWebView) getView().findViewById(R.id.webview);
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.setWebChromeClient(new AuthWebChromeClient());
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        Bundle b = getArguments();
        // Both keys must be present; otherwise no page is loaded.
        if (b != null && b.containsKey(KEY_URL) && b.containsKey(KEY_REDIRECT_URL)) {
            mUrl = b.getString(KEY_URL);
            mRedirectUrl = b.getString(KEY_REDIRECT_URL);

            // Any page in progress is stopped and the view and history are cleared, so the flow
            // starts on a blank view and Back cannot return to earlier pages.
            mWebView.stopLoading();
            mWebView.clearView();
            mWebView.clearHistory();
            mWebView.loadUrl(mUrl);
        }
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The redirect match requires the URL to begin with mRedirectUrl at a path, query or
            // fragment boundary. Returning true stops the WebView from loading it.
            if (!isRedirectUrl(url)) {
                return false;
            } else {
                processRedirectUrl(url);
                return true;
            }
        }

        /**
         * With a redirect of "x/cb", the URLs "x/cb", "x/cb?code=1" and "x/cb#t" match but "x/cb2"
         * does not; a redirect ending in '/', '?' or '#' matches any URL that starts with it.
         */
        private boolean isRedirectUrl(String url) {
            if (url == null || !url.startsWith(mRedirectUrl)) {
                return false;
            }
            int len = mRedirectUrl.length();
            if (url.length() == len || (len > 0 && "/?#".indexOf(mRedirectUrl.charAt(len - 1)) >= 0)) {
                return true;
            }
            // The URL is longer than the redirect at this point, so the character right after the
            // prefix exists and must be '/', '?' or '#'.
            return "/?#".indexOf(url.charAt(len)) >= 0;
        }

        private void processRedirectUrl(String url) {
            Bundle values = Util.parseUrl(url);

            // Hands the parsed values to the listener that onAttach set.
            mWebAuthListener.onWebAuthFinish(values);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Loads that do not go through shouldOverrideUrlLoading, such as the URL given to
            // loadUrl, are checked here so the redirect is still caught.
            if (isRedirectUrl(url)) {
                view.stopLoading();
                processRedirectUrl(url);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    private class AuthWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mListenerProgress != null) {
                // Passes on the WebView's 0 to 100 progress value.
                mListenerProgress.onProgressChanged(newProgress);
            }
        }
    }
}
