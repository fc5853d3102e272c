/*
 * Shows a Twitter mobile search for a hashtag in a WebView. The hashtag is read from the fragment
 * arguments under HASH_TAG once the view exists, URL-encoded and appended to the search URL. A
 * progress bar in the layout is hidden when the page reaches full progress, and back presses step
 * through the WebView history before passing on to the caller.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnBackPressListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SessionLiveTwitter_F extends Fragment implements
        OnBackPressListener {

    /** Parameter for the hash tag to search for on twitter mobile */
    public static final String HASH_TAG = "hash_tag";

    /** Base twitter URL */
    private static final String TWITTER_URL = "https://mobile.twitter.com/search?src=hash&q=";

    /** The web view used for display tweets */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_live_twitter, null);
    }

    /**
     * Init the chrome client for this web view
     * 
     * @return
     */
    private WebChromeClient initChromeClient() {
        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Page finished loading
                if (newProgress == 100 && getView() != null) {
                    getView().findViewById(R.id.pb_loading).setVisibility(
                            View.GONE);
                }
            }
        };
        return chromeClient;
    }

    /**
     * Init the web view
     */
    private void initWebView() {
        webView = ((WebView) getView().findViewById(R.id.web_view));
        webView.setWebChromeClient(initChromeClient());
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // passing it to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView();
        loadUrl();
    }

    /**
     * Load the twitter search URL using the hashTag passed in as an argument
     */
    private void loadUrl() {
        Bundle bundle = getArguments();
        try {
            // Encoding turns a tag such as "#dev" into "%23dev", so the "#" is sent as part of the
            // query instead of starting a URL fragment.
            String encodedUrl = URLEncoder.encode(bundle.getString(HASH_TAG),
                    "UTF-8");
            String url = TWITTER_URL + encodedUrl;
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onBackPress() {
        boolean pressHandled = false;
        // Handled only when the WebView has history to go back to; otherwise false lets the caller
        // handle the back press normally.
        if (pressHandled = webView.canGoBack()) {
            webView.goBack();
        }
        return pressHandled;
    }
}
