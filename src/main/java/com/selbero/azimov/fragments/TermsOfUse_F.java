/*
 * Shows the bundled terms-of-use HTML asset in a WebView with agree and disagree buttons. The
 * hosting activity must implement OnTermsOfUseListener; initDataset casts it and wires both
 * buttons. Agreeing stores a true flag in the global preferences. Either button then logs an
 * analytics event with the whole seconds since the last onResume and calls the matching callback.
 * The static fileExists lets callers check whether the asset is present before showing this
 * screen.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Logger;

import java.io.IOException;

public class TermsOfUse_F extends Azimov_F
{

	public static final String TAG = "TermsOfUse_F";
	public static final String termOfUseFileName = "TermsOfUse.html";

	/**
	 * Preference key set to true on agree; declining never writes it.
	 */
	public static final String PREF_TERMSOFUSE_ACCEPTED = "PREF_TERMSOFUSE_ACCEPTED";

	/**
	 * A private {@link com.selbero.azimov.fragments.TermsOfUse_F.OnTermsOfUseListener}
	 * value used as a callback to the {@link android.app.Activity}.
	 */
	private OnTermsOfUseListener mListener;
	
	/**
	 * Reset on every onResume, so the logged duration counts from the latest resume, not the first
	 * display.
	 */
	private long startTime;

	public static interface OnTermsOfUseListener {
		public void OnTermsOfUseAccepted();
		public void OnTermsOfUseDeclined();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.termsofuse, container, false);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		initGA();
        // Throws ClassCastException if the activity does not implement the listener, so that
        // contract is enforced here.
        mListener = (OnTermsOfUseListener) getActivity();
		final WebView web = (WebView) getView().findViewById(R.id.webview);
		web.loadUrl("file:///android_asset/" + termOfUseFileName);
		web.setWebViewClient(new CustomWebViewClient());
		web.setWebChromeClient(new CustomWebChromeClient());

		Button button = (Button)getView().findViewById(R.id.button_agree);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Written before the listener check, so acceptance is saved even when no listener
				// is set.
				PrefsGlobal.getInstance(getActivity()).put(PREF_TERMSOFUSE_ACCEPTED, true);
		        if (mListener != null) {
		        	// The cast binds before the division: elapsed milliseconds become an int, then
		        	// integer division by 1000 truncates, e.g. 4,500 ms gives 4.
		        	int duration = (int) (System.currentTimeMillis() - startTime) / 1000;
		        	GATrackEvent("Clicked", "Accepted", duration);
		            mListener.OnTermsOfUseAccepted();
		        }
			}
		});
		button = (Button)getView().findViewById(R.id.button_disagree);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (mListener != null) {
		        	int duration = (int) (System.currentTimeMillis() - startTime) / 1000;
		        	GATrackEvent("Clicked", "Declined", duration);
		            mListener.OnTermsOfUseDeclined();
		        }
			}
		});
	}

    @Override
    public void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
    }


    protected class CustomWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load tapped links itself instead of handing them
			// to another app.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	private class CustomWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);
		}
	}

	public static boolean fileExists(Context context){
		AssetManager assetManager = context.getAssets();
        String[] filenames;
        boolean exists = false;
        try {
            // Lists only the asset root, so a file in a subfolder is not found.
            filenames = assetManager.list("");
            if(filenames != null) {
                for (String filename : filenames) {
                    if(filename.equals(termOfUseFileName)){
                        exists = true;
                    }
                }
            }
        }catch (IOException io){
			// On failure it logs and falls through to return false.
			Logger.e("TermsOfUse_F.fileExists()", io.getMessage());
        }
        return exists;
	}

    @Override
    protected void initGA() {
        // Sets the page name and turns page tracking on; initDataset calls this first.
        mGAPageUri = "Term of Use";
        mGATrackPage = true;
    }
}
