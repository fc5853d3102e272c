package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.FacebookApi;

/**
 * Opens a Facebook session for read with the profile permissions FacebookApi uses, posts the
 * outcome as FacebookApi.OnFacebookLogin on the bus and finishes.
 */
public class FacebookLoginActivity extends Activity {

	private boolean mPosted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session session = new Session.Builder(this).setApplicationId(Settings.getString("AUTH_facebook_app_id")).build();
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(this)
				.setPermissions("email", "user_about_me", "user_website", "user_location", "user_work_history",
						"user_friends")
				.setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (state.isOpened() || state.isClosed()) {
							onLogin(state.isOpened());
						}
					}
				}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void onLogin(boolean success) {
		// The session reports once opened or closed; FacebookApi waits for a single event.
		if (!mPosted) {
			mPosted = true;
			BusProvider.getInstance().post(new FacebookApi.OnFacebookLogin(success));
			finish();
		}
	}
}
