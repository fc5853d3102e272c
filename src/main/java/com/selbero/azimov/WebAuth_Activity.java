/*
 * Runs a web-based authorization flow. On first creation it adds a WebAuth_F built from the
 * intent's extras. It mirrors the fragment's load progress in the activity indicator. When the
 * fragment reports completion, it returns the received values to the caller as RESULT_OK extras
 * and closes.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.WebAuth_F;

public class WebAuth_Activity extends Azimov_Activity implements
		WebAuth_F.OnProgressChangedListener, WebAuth_F.OnWebAuthFinishListener {

	public static final String KEY_OAUTH_TOKEN = "oauth_token";
	public static final String KEY_OAUTH_VERIFIER = "oauth_verifier";

	/* (non-Javadoc)
	 * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
	 */
	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		
		// The fragment is added only on a fresh start, so a restored activity keeps its single
		// WebAuth_F.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
			WebAuth_F webview_f = new WebAuth_F();
			webview_f.setArguments(getIntent().getExtras());
			
			ft.add(R.id.layout, webview_f);
			ft.commit();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.Azimov_Activity#hasProgressIndicator()
	 */
	@Override
	protected boolean hasProgressIndicator() {
	    // Declares a progress indicator so that the show and hide calls in onProgressChanged have
	    // one to drive.
	    return true;
	}
	
	/* (non-Javadoc)
	 * @see com.selbero.azimov.fragments.WebAuth_F.OnProgressChangedListener#onProgressChanged(int)
	 */
	@Override
	public void onProgressChanged(int newProgress) {
	    // Any value below 100 keeps the indicator showing and 100 or more hides it; for example 45
	    // shows it and 100 hides it.
	    if (newProgress < 100) {
	        showActivityIndicator();
	    } else {
	        hideActivityIndicators();
	    }
	}
	
    /* (non-Javadoc)
     * @see com.selbero.azimov.fragments.WebAuth_F.OnWebAuthFinishListener#onWebAuthFinish(android.os.Bundle)
     */
    @Override
    public void onWebAuthFinish(Bundle values) {
        // finish the activity returning the extras
        Intent returnIntent = new Intent();
        // Every entry of values is copied into the result intent that the caller receives in its
        // activity result.
        returnIntent.putExtras(values);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
