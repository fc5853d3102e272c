/*
 * Runs a favorite sync from intent extras on the IntentService worker thread and reports the
 * outcome by local broadcast. onHandleIntent reads the username, password and token. It builds a
 * FavoriteSyncRequest whose success or failure callback calls sendResultBroadcast. The broadcast
 * carries ACTION_SYNC, EXTRA_SUCCESS and EXTRA_MESSAGE.
 */
package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selbero.azimov.interfaces.OnFavoriteSyncResulListener;

/**
 * IntentService that runs a favorite sync request and broadcasts its result.
 */
public class SyncService extends IntentService {

    /**
     * The fully qualified class name, also used as the worker thread name by the no-argument
     * constructor.
     */
    public static final String TAG = SyncService.class.getName();

    public final static String ACTION_SYNC = "com.selbero.azimov.services.SyncService.ACTION_SYNC";

    // Intent Extras to get and set
    public final static String EXTRA_SUCCESS = "com.selbero.azimov.services.SyncService.EXTRA_SUCCESS";
    public final static String EXTRA_MESSAGE = "com.selbero.azimov.services.SyncService.EXTRA_MESSAGE";
    public final static String EXTRA_TOKEN = "com.selbero.azimov.services.SyncService.EXTRA_TOKEN";
    public final static String EXTRA_PASSWORD = "com.selbero.azimov.services.SyncService.EXTRA_PASSWORD";
    /**
     * Senders must use this constant for the username; its string value ends in EXTRA_USER_ID, not
     * EXTRA_USERNAME.
     */
    public final static String EXTRA_USERNAME = "com.selbero.azimov.services.SyncService.EXTRA_USER_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service Started.. ");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service Destroyed.. ");
        super.onDestroy();
    }


    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public SyncService() {
        // Android creates services through a public no-argument constructor, so this one is
        // required.
        super(TAG);
    }

    /**
     * @see IntentService
     */
    public SyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get all bits out of the intent to go to the service with
        String username = intent.getStringExtra(EXTRA_USERNAME);
        // A missing extra comes back as null and is passed on unchanged.
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        String token = intent.getStringExtra(EXTRA_TOKEN);

        FavoriteSyncRequest favoriteSyncRequest = new FavoriteSyncRequest(SyncService.this,
                username, password, token,
                new OnFavoriteSyncResulListener() {

                    @Override
                    public void onFavoriteSyncSuccess() {
                        sendResultBroadcast(true, null);
                    }

                    @Override
                    public void onFavoriteSyncFail(String errorMessage) {
                        sendResultBroadcast(false, errorMessage);
                    }
                });

        // Runs on the IntentService worker thread; a broadcast is sent whenever the request calls
        // one of the listener methods.
        favoriteSyncRequest.run();
    }

    private void sendResultBroadcast(boolean success, String errorMessage) {
        // Broadcast the results up

        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC);
        // CATEGORY_DEFAULT is added so receivers whose filters declare that category still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(SyncService.EXTRA_SUCCESS, success);
        // Null on success.
        intent.putExtra(SyncService.EXTRA_MESSAGE, errorMessage);
        // Delivered only inside this app's process; receivers must register with
        // LocalBroadcastManager for ACTION_SYNC.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
