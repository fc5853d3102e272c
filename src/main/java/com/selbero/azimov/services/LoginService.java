/*
 * Handles each queued intent on the IntentService worker thread. It logs, then sends an
 * ACTION_LOGIN intent through the app-local LocalBroadcastManager, with extras that always report
 * success and a fixed message.
 */
package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * IntentService that broadcasts a login result locally.
 */
public class LoginService extends IntentService {

    public static final String TAG = LoginService.class.getName();

    /**
     * The action and extra keys are prefixed with the fully qualified class name, which keeps them
     * apart from keys built the same way elsewhere.
     */
    public static final String ACTION_LOGIN = TAG + ".ACTION_LOGIN";
    public static final String EXTRA_SUCCESS = TAG + ".EXTRA_SUCCESS";
    public static final String EXTRA_MESSAGE = TAG + ".EXTRA_MESSAGE";

    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service Started.. ");
    }

    public void onDestroy(){
        Log.e(TAG, "Service Destroyed.. ");
        super.onDestroy();
    }

    public LoginService() {
        // Android creates services through this no-argument constructor; TAG becomes the worker
        // thread's name.
        super(TAG);
    }

    public LoginService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(TAG, "Doing something cool here.. ");
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_LOGIN);
        // An intent matches a receiver filter only if every one of its categories is in that
        // filter, so receivers must list CATEGORY_DEFAULT.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_SUCCESS, true);
        localIntent.putExtra(EXTRA_MESSAGE, "all is fine");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
