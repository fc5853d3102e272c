/*
 * Stores and reads the signed-in attendee's session state (access and refresh tokens, token
 * expiry, user id, permissions, roles, and profile and schedule-sharing flags). Each getter and
 * setter goes through getPreference. When the CONFIG_attendee_multi_profile resource is true,
 * getPreference returns a Prefs instance keyed by pid; otherwise it returns the single PrefsGlobal
 * instance, and the pid argument then has no effect. Overloads without a pid pass "". displaySync
 * can show a dialog that offers to open the favorites screen. onLogout empties both stores but
 * keeps the current pid.
 */
package com.selbero.azimov.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account registration and helper methods
 */
public class Sync {

    /**
     * Tag passed to Logger when stored permissions or roles JSON fails to parse.
     */
    protected static final String TAG = "Sync";

    /*
     * Preference keys
     */
    public static final String PREF_USER_ID = "Sync_user_id";

    /**
     * Returned by getUserId when no user id has been stored yet.
     */
    private static final long INVALID_USER_ID = -1;

    // email
    public static final String PREF_USERNAME = "Sync_username";

    public static final String PREF_PASSWORD = "Sync_password";

    // social network accounts
    public static final String PREF_GLOBAL_SOCIAL_NETWORK_ID = "Sync_social_network_id";

    public static final String PREF_GLOBAL_SOCIAL_NETWORK_EMAIL = "Sync_social_network_email";

    // global
    public static final String PREF_GLOBAL_USER_IS_MAIN_AUTHORITY = "Sync_user_is_main_authority";

    /**
     * @deprecated: Use Sync.PREF_TOKEN and
     *              {@link Sync#containsToken(android.content.Context)}
     */
    @Deprecated
    public static final String PREF_FAV_SYNC_IS_LOGGEDIN = "fav_sync_is_logged_in";

    // token
    public static final String PREF_TOKEN = "Sync_token";

    public static final String PREF_REFRESH_TOKEN = "Sync_refresh_token";

    public static final String PREF_TOKEN_EXPIRES = "Sync_token_expires";

    // user permissions
    /** Users permissions booleans as a json object */
    public static final String PREF_USER_PERMISSIONS = "Sync_user_permissions";

    /** Users roles as a json array */
    public static final String PREF_USER_ROLES = "Sync_user_roles";

    public static final String PREF_USER_SHARE_MY_SCHED_ENABLED = "Sync_user_share_my_schedule_enabled";

    public static final String PREF_USER_PROFILE_EXISTS = "Sync_user_profile_exists";

    /*
     * External (Facebook, Twitter,...) Auth
     */
    public final static String PREF_EXTER_TOKEN = "external_token";

    public final static String PREF_EXTER_USER_ID = "external_user_id";

    public final static String PREF_EXTER_PASSWORD = "external_password";

    public final static String PREF_EXTER_USERNAME = "external_username";

    public final static String PREF_EXTER_USER_PICTURE_URL = "external_user_picture_url";

    public final static String PREF_EXTER_USER_PROFILE_NAME = "external_user_profile_name";

    public final static String PREF_EXTER_USER_PROFILE_EMAIL = "external_user_profile_email";

    public final static String PREF_GLOBAL_SYNC_SECRET_WORD = "pref_secret_word";

    /**
     * Display sync popup
     *
     * @param context the context
     */
    public static void displaySync(final Context context) {

        // The whole popup is gated on this setting, which defaults to false, so nothing is shown
        // unless it is switched on.
        if (Settings.getBoolean(
                "CONFIG_enable_first_sync_popup", false)) {

            LayoutInflater li = LayoutInflater.from(context);
            // The root is null because the dialog builder attaches the inflated view itself
            // through setView.
            View view = li.inflate(R.layout.sync_ask, null);

            AlertDialog.Builder a = new AlertDialog.Builder(context);
            a.setTitle(R.string.sync_to_web);
            a.setMessage(R.string.sync_to_web_message);
            a.setView(view);
            a.create();

            // A null listener means the "later" button only dismisses the dialog.
            a.setPositiveButton(R.string.sync_later, null);

            // The "sync now" label sits on the negative button; its listener opens whatever
            // activity NavigationTabs reports as the favorites screen.
            a.setNegativeButton(R.string.sync_now,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            Intent favIntent = new Intent(context,
                                    NavigationTabs
                                            .getFavoriteClass(context));
                            // CLEAR_TOP with SINGLE_TOP brings an existing favorites activity to
                            // the front and closes the activities above it, instead of stacking a
                            // second copy.
                            favIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(favIntent);

                        }
                    });

            a.show();
        }
    }

    /*
     * User info
     */

    /**
     * Get the current attendees permissions from prefs
     *
     * @param context the context
     * @return the permission keys whose value is 1
     */
    public static List<String> getPermissions(Context context) {

        // Always reads the "" store. The default "{}" makes a never-stored value parse to an empty
        // list rather than fail.
        String permissionsJsonStrinng = getPreference(context, "")
                .get(PREF_USER_PERMISSIONS, "{}");

        List<String> permissions;
        try {
            final JSONObject permissionsJsonObj = new JSONObject(
                    permissionsJsonStrinng);
            // Sized to the key count, which is an upper bound because keys whose value is not 1
            // are skipped.
            permissions = new ArrayList<String>(
                    permissionsJsonObj.length());
            Iterator<String> iter = permissionsJsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // optInt gives 0 for a missing or non-numeric value. For example,
                // {"edit":1,"view":0} yields ["edit"].
                if (permissionsJsonObj.optInt(key) == 1) {
                    permissions.add(key);
                }
            }
        } catch (JSONException e) {
            Logger.e(context, TAG, "Error parsing auth permission", e);
            // Collections.emptyList is immutable, so callers must not add to the list returned on
            // this path.
            permissions = Collections.emptyList();
        }

        return permissions;
    }

    /**
     * Reads the roles stored as a JSON array from the "" store. The default "[]" yields an empty
     * list, and a parse failure yields an immutable empty list.
     */
    public static List<String> getRoles(Context context) {

        String rolesJsonStrinng = getPreference(context, "")
                .get(PREF_USER_ROLES, "[]");

        List<String> roles;
        try {
            final JSONArray rolesJsonArray = new JSONArray(
                    rolesJsonStrinng);
            roles = new ArrayList<String>(rolesJsonArray.length());
            for (int i = 0; i < rolesJsonArray.length(); i++) {
                roles.add(rolesJsonArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.e(context, TAG, "Error parsing auth permission", e);
            roles = Collections.emptyList();
        }

        return roles;
    }

    /**
     * Gets the current access token.
     *
     * @return the token
     */
    public static String getToken(Context context, String pid) {
        // Returns an empty string when no token is stored, so callers must test for emptiness or
        // use containsToken.
        return getPreference(context, pid).get(
                PREF_TOKEN, "");
    }

    public static String getToken(Context context) {
        return getToken(context, "");
    }

    /**
     * Checks only whether the key is present, so a token saved with an empty value still counts as
     * present.
     */
    public static boolean containsToken(Context context) {
        return getPreference(context, "").contains(
                PREF_TOKEN);
    }

    /**
     * Gets the date when the token will expire.
     *
     * @return the token expire
     */
    public static long getTokenExpire(Context context, String pid) {
        // The 0L default means a missing expiry is always in the past. The run methods compare it
        // with System.currentTimeMillis() and therefore treat a missing expiry as expired.
        return getPreference(context, pid).get(
                PREF_TOKEN_EXPIRES, 0L);
    }

    public static long getTokenExpire(Context context) {
        return getTokenExpire(context, "");
    }

    public static String getRefreshToken(Context context, String pid) {
        return getPreference(context, pid).get(
                PREF_REFRESH_TOKEN, "");
    }

    /**
     * Whether a token is stored
     *
     * @return true if a token exists
     */
    public static boolean containsToken(Context context, String pid) {
        return getPreference(context, pid).contains(
                PREF_TOKEN);
    }

    // USER ID PREF
    /**
     * Gets the user id.
     *
     * @return the user id
     */
    public static long getUserId(Context context, String pid) {
        // Returns INVALID_USER_ID (-1) when no id has been stored for this store.
        return getPreference(context, pid).get(PREF_USER_ID,
                INVALID_USER_ID);
    }

    public static boolean hasProfileCreated(Context context, String pid) {
        // False until setProfileCreated runs; no method here sets the flag back to false.
        return getPreference(context, pid).get(PREF_USER_PROFILE_EXISTS,
                false);
    }

    public static void setProfileCreated(Context context, String pid) {
        getPreference(context, pid).put(PREF_USER_PROFILE_EXISTS, true);
    }

    /**
     * Always uses the "" store, so the flag is not tied to a pid.
     */
    public static boolean isShareMyScheduleEnabled(Context context) {
        return getPreference(context, "").get(
                PREF_USER_SHARE_MY_SCHED_ENABLED, false);
    }

    public static void setShareMyScheduleEnabled(Context context,
            boolean isEnabled) {
        getPreference(context, "").put(PREF_USER_SHARE_MY_SCHED_ENABLED,
                isEnabled);
    }

    // PREFERENCES
    public static SharedPreferences getSharedPrefs(Context context, String pid) {
        return getPreference(context, pid).getSharedPrefs();
    }

    /**
     * Always returns true; the result says nothing about whether the write took effect.
     */
    public static boolean setUserId(Context context, String pid, long userId) {
        getPreference(context, pid).put(PREF_USER_ID, userId);
        return true;
    }

    public static Preference getPreference(Context context, String pid) {
        // Read from resources on every call. With the flag false, getToken(ctx, "A") and
        // getToken(ctx, "B") read the same PrefsGlobal store.
        boolean multi = context.getResources().getBoolean(
                R.bool.CONFIG_attendee_multi_profile);
        Preference pref = multi ? Prefs.getInstance(context, pid)
                : PrefsGlobal.getInstance(context);
        return pref;
    }

    public static void onLogout(Context context) {
        // The per-pid Prefs are cleared and reset before the global store is wiped.
        Prefs.clear();
        Prefs.reset();

        // The pid is captured before the global store is cleared and written back afterwards, so
        // the current pid is kept even though the global store is emptied.
        String pid = Model.getPid(context);
        PrefsGlobal.getInstance(context).getSharedPrefs().edit().clear()
                .commit();
        // The singleton is reset only after the clear has been committed, so the next getInstance
        // starts from the emptied preferences.
        PrefsGlobal.resetInstance();
        Model.setPid(context, pid);

    }
}
