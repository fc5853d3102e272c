package com.selbero.azimov;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the Facebook feed dialog for the extras name, caption, description, link and picture, over
 * the open session, and finishes when it completes or is cancelled.
 */
public class FacebookDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), getIntent().getExtras())
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
						} else if (error == null && values.getString("post_id") != null) {
							Toast.makeText(getApplicationContext(), "Posted", Toast.LENGTH_SHORT).show();
						}
						finish();
					}
				}).build().show();
	}
}
