/*
 * Opens a document for the user: run decides whether a valid token is needed, refreshes an expired
 * one, and then calls loadDoc, which resolves the URL and passes it to FileCacher.loadPdf. The
 * URL, the error dialog and the parsing of a Doc are all looked up by reflection as static methods
 * on the class named by CONFIG_get_documents_class, with this class as the default. In this class
 * getUrlReflect and getDocReflect return null. Every reflective failure is printed and produces
 * null rather than an exception.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Downloads an individual document and caches it
 *
 */
public class GetDocumentsRequest {

    protected static final String TAG = "GetDocumentsRequest";

    /**
     * Failure is reported as resourceLoaded(null, null, "", false). Without a token the call
     * fails, and it first opens the authentication screen when CONFIG_authorize_mandatory is set
     * and the connectivity check passes. With a token it loads directly when offline or not
     * expired, and refreshes first when expired.
     */
    public static void run(final Activity activity, final String confId,
            final String eventId, final Doc doc, final FileCache.Listener listener, final OnProgressListener progressListener) {
        
        // Documents need a token only when the live_authenticate endpoint is enabled and
        // CONFIG_authentication_mandatory_for_documents is not false, which is its default.
        if (APIEndpoint.live_authenticate.isEnabled() && Settings.getBoolean("CONFIG_authentication_mandatory_for_documents", true)) {

            if (!TextUtils.isEmpty(Sync.getToken(activity))) {
                // Offline with a token, the expiry check is skipped and the load goes ahead at
                // once.
                if (NetworkUtil.isInternetConnected(activity)) {

                    long tokenExpires = Sync.getTokenExpire(activity);
                    // The stored expiry is compared with currentTimeMillis, so it is an epoch time
                    // in milliseconds.
                    if (System.currentTimeMillis() > tokenExpires) {

                        SyncRefreshTokenRequest.run(activity,
                                new OnSyncFinishListener() {

                                    @Override
                                    public void onFinish(final boolean success, final int errorCode) {
                                        // The refresh result may arrive off the UI thread, so work
                                        // is posted back to it; if the activity is gone or
                                        // finishing, neither loadDoc nor the listener is called.
                                        if (activity != null && !activity.isFinishing()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (success) {
                                                        loadDoc(activity, confId, eventId, doc, listener, progressListener);
                                                    } else {
                                                        // A 401 with CONFIG_authorize_mandatory opens the
                                                        // login screen, and the failure callback below still
                                                        // runs.
                                                        if (errorCode == 401
                                                                && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                                                            activity.startActivity(new Intent(activity,
                                                                    AttendeeAuthentication_Activity.class));
                                                        }
                                                        // resource load failed
                                                        listener.resourceLoaded(null, null, "", false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    } else {
                        loadDoc(activity, confId, eventId, doc, listener, progressListener);
                    }
                } else {
                    loadDoc(activity, confId, eventId, doc, listener, progressListener);
                }
            } else {

                if (Settings.getBoolean("CONFIG_authorize_mandatory", false)
                        && NetworkUtil.internetConnectedOrCrouton(activity)) {

                    activity.startActivity(new Intent(activity,
                            AttendeeAuthentication_Activity.class));
                }
                // resource load failed
                listener.resourceLoaded(null, null, "", false);
            }
        } else {
            loadDoc(activity, confId, eventId, doc, listener, progressListener);
        }
    }
    
    public static void onResourceLoadError(final Activity activity, final String errorMsg) {
        try {
            // The configured class must declare a public static
            // onResourceLoadErrorReflect(Activity, String), because getMethod finds only public
            // methods; any failure is printed.
            String canonicalClassName = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
            Class<?> classBase = Util.getClassFromString(canonicalClassName);
            Method method = classBase.getMethod("onResourceLoadErrorReflect", Activity.class, String.class);
            method.invoke(null, activity, errorMsg);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void onResourceLoadErrorReflect(final Activity activity, final String errorMsg) {
        // The permission dialog appears only when the connectivity check passes.
        if (NetworkUtil.internetConnectedOrCrouton(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.eventdetail_doc_permission_required_title)
                    .setMessage(R.string.eventdetail_doc_permission_required)
                    .setPositiveButton(R.string.ok, null).create().show();
        }
    }
    
    /**
     * Get url for Document. use reflection for override 
     */
    private static String getUrl(String confId, String eventId, Doc doc) {
        String url = null;
        // getMethod finds only public methods, so the configured class must declare a public
        // static getUrlReflect(String, String, Doc); any exception leaves the URL null.
        try {
            String canonicalClassName = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
            Class<?> classBase = Util.getClassFromString(canonicalClassName);
            Method method = classBase.getMethod("getUrlReflect", String.class, String.class, Doc.class);
            url = (String) method.invoke(null, confId, eventId, doc);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    
    /**
     * This is the signature getUrl searches for; here it returns null, so the URL comes from the
     * configured class.
     */
    @SuppressWarnings("unused")
    private static String getUrlReflect(String confId, String eventId, Doc doc) {
        // pls keep it empty
        return null;
    }

    private static void loadDoc(Context context, String confId, String eventId, Doc doc, FileCache.Listener fileListener, OnProgressListener progressListener) {

        // The resolved URL, which may be null, is passed to FileCacher unchanged together with the
        // document's name.
        String uri = getUrl(confId, eventId, doc);
        
        FileCacher.loadPdf(context, uri, true, doc.getName(),
                fileListener, progressListener);
        
    }
    
    public static boolean exists(Context context, String confId, String eventId, Doc doc) {
        String uri = getUrl(confId, eventId, doc);
        // Builds a FileCacher with the same URL, the same true flag and the doc name that loadDoc
        // passes, with type "pdf", and returns its exists() result.
        FileCacher fc = new FileCacher(context, uri, true, "pdf", doc.getName());
        
        return fc.exists();
    }

    public static Doc getDoc(String data) {
        Doc doc = null;
        try {
            String canonicalClassName = Settings.getString("CONFIG_get_documents_class", "com.selbero.azimov.services.GetDocumentsRequest");
            Class<?> classBase = Util.getClassFromString(canonicalClassName);
            // getDeclaredMethod also finds non-public methods. An ArrayList result yields its
            // first element, or null when empty; any other result is cast to Doc. A null result or
            // any exception gives null.
            Method method = classBase.getDeclaredMethod("getDocReflect", String.class);
            Object result = method.invoke(null, data);
            if (result instanceof ArrayList) {
                ArrayList<?> docs = (ArrayList<?>) result;
                doc = docs.isEmpty() ? null : (Doc) docs.get(0);
            } else {
                doc = (Doc) result;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return doc;
    }
    
    /**
     * This is the signature getDoc searches for; here it returns null, so getDoc returns null
     * unless another class is configured.
     */
    @SuppressWarnings("unused")
    private static ArrayList<Doc> getDocReflect(String data) {
        // pls keep it empty
        return null;
    }
}
