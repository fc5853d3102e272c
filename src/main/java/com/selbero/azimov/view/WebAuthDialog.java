/*
 * Shows an OAuth authorization page in a WebView inside a dialog and reports the outcome to a
 * listener. onCreate loads the start URL. When the WebView reaches any URL that begins with the
 * redirect URL, through either shouldOverrideUrlLoading or onPageStarted, the URL is parsed with
 * Util.parseUrl and mapped to a finish, cancel or failure callback. A page load error reports
 * failure, and the back key or a dialog cancel reports cancellation. A ProgressDialog spinner
 * shows while ordinary pages load and is dismissed when they finish or the flow ends.
 */
package com.selbero.azimov.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

/**
 * Popup dialog with a webview to handle an OAuth web authentication.
 */
public class WebAuthDialog extends Dialog {

    public static final String TAG = "WebAuthDialog";
    /**
     * These are the parameter names read from the redirect URL. An oauth_problem equal to
     * USER_REFUSED, ignoring case, counts as a cancellation rather than a failure.
     */
    private static final String KEY_OAUTH_VERIFIER = "oauth_verifier";
    private static final String KEY_OAUTH_TOKEN = "oauth_token";
    private static final String KEY_OAUTH_PROBLEM = "oauth_problem";
    private static final String USER_REFUSED = "user_refused";
    
    private AzimovWebView mWebView;
    private ProgressDialog mSpinner;
    private OnWebAuthFinishListener mWebAuthListener;
    private String mUrl;
    private String mRedirectUrl;
    /**
     * Guards processRedirectUrl so the listener is notified once per redirect flow, even when both
     * shouldOverrideUrlLoading and onPageStarted see the same redirect.
     */
    private boolean mRedirectUrlProcessed = false;

    public static interface OnWebAuthFinishListener {
        public void onWebAuthFinish(String oauth_token, String oauth_verifier);
        public void onWebAuthCanceled();
        public void onWebAuthFailed();
    }

    public WebAuthDialog(Context context, String url, String redirectUrl, final OnWebAuthFinishListener
            webAuthListener) {
        super(context);
        mWebAuthListener = webAuthListener;
        mUrl = url;
        mRedirectUrl = redirectUrl;

        // Fires when the dialog is cancelled, for example by cancel(). The captured parameter is
        // the same listener stored in mWebAuthListener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                webAuthListener.onWebAuthCanceled();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner must exist before the WebView client is attached, because onPageStarted and
        // onPageFinished use it without a null check.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinner.setMessage(getContext().getString(R.string.loading));

        // Window features must be requested before any content is added, so this comes ahead of
        // addContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new AzimovWebView(getContext());
        mWebView.setWebViewClient(new AuthWebViewClient());

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Clears any previous load, drawing and history so the authorization page starts from a
        // blank state.
        mWebView.stopLoading();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.loadUrl(mUrl);

        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Replaces the default back handling, which would cancel the dialog. Here the dialog is
     * dismissed and cancellation is reported directly, and dismiss() does not trigger the cancel
     * listener, so the listener is told only once.
     */
    @Override
    public void onBackPressed() {
        mWebView.stopLoading();
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        dismiss();
        mWebAuthListener.onWebAuthCanceled();
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            boolean rc = false;
            // Any URL that starts with the redirect URL is consumed here instead of being loaded by
            // the WebView.
            if (url.startsWith(mRedirectUrl)) {
                rc = true;
                processRedirectUrl(url);
            }
            return rc;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches redirects that did not pass through shouldOverrideUrlLoading. Loading is
            // stopped and the same processing runs, and the processed flag makes a second call do
            // nothing.
            if (url.startsWith(mRedirectUrl)) {
                view.stopLoading();
                processRedirectUrl(url);
            } else {
                super.onPageStarted(view, url, favicon);
                mSpinner.show();
            }
        }

        private void processRedirectUrl(String url) {
            if (!mRedirectUrlProcessed) {
                mRedirectUrlProcessed = true;
                // For example, ?oauth_problem=user_refused gives onWebAuthCanceled. With no
                // problem, both oauth_token and oauth_verifier must be non-empty to get
                // onWebAuthFinish; a missing verifier gives onWebAuthFailed.
                Bundle values = Util.parseUrl(url);
                String oauth_problem = values.containsKey(KEY_OAUTH_PROBLEM) ?
                        values.getString(KEY_OAUTH_PROBLEM) : null;
               
                if (!TextUtils.isEmpty(oauth_problem)) {
                    if (oauth_problem.equalsIgnoreCase(USER_REFUSED)) {
                        mWebAuthListener.onWebAuthCanceled();
                    } else {
                        mWebAuthListener.onWebAuthFailed();
                    }
                } else {
                    String oauth_token = values.containsKey(KEY_OAUTH_TOKEN) ?
                            values.getString(KEY_OAUTH_TOKEN) : null;
                    String oauth_verifier = values.containsKey(KEY_OAUTH_VERIFIER) ?
                            values.getString(KEY_OAUTH_VERIFIER) : null;
                    
                    if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_verifier)) {
                        mWebAuthListener.onWebAuthFinish(oauth_token, oauth_verifier);
                    } else {
                        mWebAuthListener.onWebAuthFailed();
                    }
                }
                // The spinner is closed before the dialog so it does not stay on screen
                // afterwards.
                if (mSpinner != null && mSpinner.isShowing()) {
                    mSpinner.dismiss();
                }
                dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error on any page ends the flow as a failure and closes the dialog.
            mWebAuthListener.onWebAuthFailed();
            dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page. Dismissing a spinner that is not showing has no
            // effect.
            mSpinner.dismiss();
        }

    }
}
