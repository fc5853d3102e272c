/*
 * Schedules a seats request for one conference event. run applies the same token checks as
 * document loading, refreshing an expired token first, then calls reflect, which invokes a static
 * createRequest on the class named by CONFIG_getseats_class. With the default class, createRequest
 * queues a GetSeatsRequest on HttpQueue, which targets API_get_seats_url with a JSON content type.
 * onRead and onFinish have empty bodies in this class, and the listener's OnResult(null) is called
 * only when a token refresh fails with no login redirect.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class GetSeatsRequest extends HttpRequest {
    
    protected static final String TAG = "GetSeatsRequest";
    
    /**
     * With live_authenticate enabled and a token present but no connection, nothing is scheduled
     * and the listener is not called. With no token, the only possible action is opening the
     * authentication screen.
     */
    public static void run(final Activity activity, final String confId, final String eventId,  final OnSeatsResultsListener listener){
        
        if(APIEndpoint.live_authenticate.isEnabled()){
            
            if(Sync.containsToken(activity)){
                
                if(NetworkUtil.isInternetConnected(activity)){

                    long tokenExpires = Sync.getTokenExpire(activity);
                    // The token counts as expired once the current epoch milliseconds pass the
                    // stored expiry; a refresh then runs before the request.
                    if(System.currentTimeMillis() > tokenExpires){

                        SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {

                            @Override
                            public void onFinish(final boolean success, final int errorCode) {
                                // If the activity is gone or finishing when the refresh ends, no
                                // request is made and the listener gets nothing.
                                if(activity != null && !activity.isFinishing()){

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A refresh that succeeds schedules the request. A 401
                                            // with CONFIG_authorize_mandatory opens the login
                                            // screen without calling OnResult; any other failure
                                            // reports OnResult(null).
                                            if(success){
                                                reflect(activity, confId, eventId, listener);

                                            } else if(errorCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory",false)){
                                                
                                                activity.startActivity(
                                                        new Intent(activity, AttendeeAuthentication_Activity.class));
                                            } else {
                                                listener.OnResult(null);
                                            }
                                        }
                                    });
                                }                            }                        });
                    }
                    else {

                        reflect(activity, confId, eventId, listener);
                    }
                }
            }
            else {
                
                // Without a token, the login screen opens only when CONFIG_authorize_mandatory is
                // set and the connectivity check passes.
                if(Settings.getBoolean("CONFIG_authorize_mandatory",false) && 
                        NetworkUtil.internetConnectedOrCrouton(activity)) {
                    
                    activity.startActivity(
                            new Intent(activity, AttendeeAuthentication_Activity.class));
                }
            }
        }
        else {

            reflect(activity, confId, eventId, listener);
        }
    }
    
    private static void reflect(final Activity activity, final String confId,
            final String eventId, final OnSeatsResultsListener listener) {
        try {
            // getMethod finds only public methods, so a non-public static createRequest with this
            // signature is looked up among the declared methods of the class named by
            // CONFIG_getseats_class. Failures are printed and swallowed.
            String canonicalClassName = Settings.getString("CONFIG_getseats_class", "com.selbero.azimov.services.GetSeatsRequest");
            Class<?> classBase = Util.getClassFromString(canonicalClassName);
            Method method;
            try {
                method = classBase.getMethod("createRequest", Activity.class, String.class, String.class, OnSeatsResultsListener.class);
            } catch(NoSuchMethodException nsme) {
                method = classBase.getDeclaredMethod("createRequest", Activity.class, String.class, String.class, OnSeatsResultsListener.class);
                method.setAccessible(true);
            }
            // The receiver is null because createRequest is static; exceptions from the call are
            // caught below.
            method.invoke(null, activity, confId, eventId, listener);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void createRequest(Activity activity, String confId,
            String eventId, final OnSeatsResultsListener listener) {
        // Target of reflect under the default configuration; the queued task carries the activity,
        // the ids and the listener.
        HttpQueue.addTask(new GetSeatsRequest(activity, confId, eventId, listener));
    }

    /**
     * Set once by the constructor and protected, so subclasses named by CONFIG_getseats_class can
     * read them.
     */
    protected Activity mActivity;
    protected String mConfId;
    protected String mEventId;
    protected OnSeatsResultsListener mListener;
    
    public GetSeatsRequest(Activity activity, String confId, String eventId,
            OnSeatsResultsListener listener) {
        this.mActivity = activity;
        this.mConfId = confId;
        this.mEventId = eventId;
        this.mListener = listener;
    }
    
    @Override
    public String uri() {
        // The URL is read from settings on each call, and the conference and event ids are not
        // part of it here.
        return Settings.getString("API_get_seats_url");
    }
    
    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {

        // The base headers are applied first, so the Content-Type set next replaces any value they
        // set.
        super.onSendHeaders(conn);
        
        conn.setRequestProperty("Content-Type", "application/json");

        return false;
    }
    
    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        
    }
    
    @Override
    protected void onFinish(boolean success) {
        
    }
    
    /**
     * Receives an Integer result; null is passed on the failed-refresh path in run.
     */
    public interface OnSeatsResultsListener {
        public void OnResult(Integer result);
    }
}
