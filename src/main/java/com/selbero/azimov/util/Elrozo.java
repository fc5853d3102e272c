/*
 * Wraps an analytics SDK behind one lazily created shared instance. The constructor reads the
 * analytics key from Settings and runs the SDK setup only when that key is non-empty, recording
 * success in mSetupComplete. setEvent and tag check that flag first, so until setup has succeeded
 * every call is silently dropped. Any Throwable from the SDK is caught and logged rather than
 * rethrown, so a failing SDK never interrupts the caller.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elrozo.ElrozoSDK;
import com.selbero.azimov.Settings;

/**
 * Manager for tracking elrozo events and tags
 */
public class Elrozo {
    private static final String TAG = "xomoumbel";

    public static final String EVENT_PROFILE_EMAIL = "profile.email";
    public static final String EVENT_PROFILE_FACEBOOK_ACCESS_TOKEN = "profile.facebook_access_token";

    public static final String TAG_DETAILED_IMAGE = "Detailed Image";
    public static final String TAG_FAVORITE = "Star";
    public static final String TAG_PHOTO_GALLERY = "Photo Gallery";
    public static final String TAG_PHOTO_GALLERY_POST = "Post Image";
    public static final String TAG_AMPLIFYING = "Amplifying";
    public static final String TAG_SHARE = "Sharing";
    public static final String TAG_NAVIGATION = "Navigation";
    public static final String TAG_UNFAVORITE = "Unstar";

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static Elrozo sElrozo = null;

    /**
     * True only once setup has returned without throwing; it gates every SDK call below.
     */
    private boolean mSetupComplete;

    /**
     * Get an instance
     */
    public static Elrozo getInstance(final Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore the argument.
        if (sElrozo == null) {
            sElrozo = new Elrozo(context);
        }
        return sElrozo;
    }

    private Elrozo(final Context context) {
        String key = Settings.getString("INFO_elrozo_analytics_key");
        // A null or empty key skips setup, leaving the flag false so that every later call is a
        // no-op.
        if (!TextUtils.isEmpty(key)) {
            try {
                ElrozoSDK.setup(key, context);
                mSetupComplete = true;
            }
            catch (Throwable error) {
                Logger.e(TAG, "Error when setting up Elrozo", error);
            }
        }
    }

    /**
     * Set an event on Elrozo
     */
    public void setEvent(final String event, final String label) {
        // A null or empty event or label is dropped without logging.
        if (mSetupComplete && !TextUtils.isEmpty(event) && !TextUtils.isEmpty(label)) {
            try {
                ElrozoSDK.setEvent(event, label);
                Log.d(TAG, "setEvent : " + event);
            }
            catch (Throwable error) {
                Logger.e(TAG, "Error when sending an event on Elrozo. setEvent : " + event, error);
            }
        }
    }

    /**
     * Set a tag on Elrozo
     */
    public void tag(final String[] tags) {
        // Only a null array is skipped; an empty array is still passed on. The log joins the tags
        // with "/", so {TAG_SHARE, TAG_NAVIGATION} logs "Sharing/Navigation".
        if (mSetupComplete && tags != null) {
            try {
                ElrozoSDK.tag(tags);
                Log.d(TAG, "tags : " + TextUtils.join("/", tags));
            }
            catch (Throwable error) {
                Logger.e(TAG, "Error when sending an event on Elrozo. tags : " + TextUtils.join("/", tags), error);
            }
        }
    }

    /**
     * Check if the setup is completed
     */
    public boolean isSetupComplete() {
        return mSetupComplete;
    }
}
