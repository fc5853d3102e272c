package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the logic and support toolkit for handling privileges and
 * code for each user and if a specific user is allowed or not to perform a
 * specific task or view/access an area.
 * 
 */
public class Restrictions {

    /**
     * Preference key name; not read anywhere in this class.
     */
    public static final String PREF_USER_PERMISSIONS = "UserPermissions";

    /** Calculates the restriction status of an event. */
    public static EventRestrictionStatus getEventRestrictionStatus(Context c,
        String jsonRestrictions, String accessEffect) {
        EventRestrictionStatus status;
        try {
            // The class that computes the status comes from settings, so a subclass can take over
            // by declaring its own static getEventRestrictionStatusReflect.
            String className = Settings.getString("CONFIG_restriction_class",
                "com.selbero.azimov.services.Restrictions");
            Class<?> className2 = Util.getClassFromString(className);
            // getDeclaredMethod looks only at the named class itself and not at superclasses, so
            // the configured class must declare the method with exactly these three parameter
            // types.
            Method m = className2.getDeclaredMethod(
                "getEventRestrictionStatusReflect", new Class[] { Context.class,
                    String.class, String.class });
            // The null receiver means the method must be static.
            status = (EventRestrictionStatus) m.invoke(null,
                new Object[] { c, jsonRestrictions, accessEffect });
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure falls back to NORMAL, so nothing is hidden or disabled when the
            // configured class or method is missing or throws.
            status = EventRestrictionStatus.NORMAL;
        }
        return status;
    }

    /**
     * Gets the restriction status by reflection.
     *
     * @param c the c
     * @param jsonRestrictions the json restrictions
     * @param accessEffect the access effect
     * @return the event restriction status reflect
     */
    private static EventRestrictionStatus getEventRestrictionStatusReflect(
        Context c, String jsonRestrictions, String accessEffect) {
        // no restriction status support
        return EventRestrictionStatus.NORMAL;
    }

    /**
     * Checks if is not permitted.
     * 
     * @param requiredPermissions the required json permissions
     * @param currentUserPermissions the current permissions
     * @return <code>true</code> if the task is not permitted
     */
    protected static boolean isNotPermitted(String requiredPermissions,
        String currentUserPermissions) {
        // Check if we have a permissions string
        if (!TextUtils.isEmpty(requiredPermissions)) {
            // Check for case-insensitive equality
            if (!requiredPermissions
                .equalsIgnoreCase(currentUserPermissions)) {
                // No match. No same string. This task is not allowed.
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the current user is allowed the specified privileges. If the
     * privileges specified are empty, then <code>true</code> is returned.
     *
     * @param context the c
     * @param jsonRestrictions the json restrictions
     * @return <code>true</code> if the user is allowed the specified privileges
     */
    public static boolean isAllowed(Context context, String jsonRestrictions) {
        // Null or empty restrictions mean no requirement.
        if (TextUtils.isEmpty(jsonRestrictions)) return true;

        try {
            JSONObject json = new JSONObject(jsonRestrictions);
            // JSON that fails to parse is treated the same as no restrictions, so the result is
            // true.
            return isAllowed(context, json);
        } catch (JSONException e) {
            // ignore
        }
        // not required
        return true;
    }

    /**
     * Checks if is allowed.
     *
     * @param context the context
     * @param jsonRestrictions the json restrictions
     * @return true, if is allowed
     */
    public static boolean isAllowed(Context context, JSONObject jsonRestrictions) {
        boolean isAllowed = true;

        if (jsonRestrictions != null) {
            // examine each key
            Iterator<String> iter = jsonRestrictions.keys();
            while (iter.hasNext()) {
                String keyStr = iter.next();
                // optInt gives 0 for a non-numeric value and turns the string "1" into 1. That
                // lets MakeJsonRestrictions store "1" as a string and still count as required.
                int value = jsonRestrictions.optInt(keyStr);
                // Keys with any value other than 1 are ignored. The first required key the user
                // lacks ends the loop with false.
                if (value == 1) {
                    // this is set to true, note restriction of any in json
                    if (!Sync.getPermissions(context).contains(keyStr)) {
                        isAllowed = false;
                        break;
                    }
                }
            }
        }

        return isAllowed; // permission allowed by default
    }

    /**
     *
     * @param permission the permission to check
     * @return true of this permission is allowed
     */
    public static boolean isAllowed(Context context, Permission permission) {
        // The enum name becomes a dotted key, so attendee_stream is checked as "attendee.stream".
        return isAllowed(context, MakeJsonRestrictions.with(permission).getJson());
    }

    /**
     * The Enum EventRestrictionStatus.
     */
    public static enum EventRestrictionStatus {

        /** The hidden. */
        HIDDEN,
        /** The disabled. */
        DISABLED,
        /** The normal. */
        NORMAL,
    };

    /**
     * The type of permission
     */
    public static enum Permission {
        attendee_list, attendee_messaging_instant, exhibitor_leadgen, attendee_messaging_email, attendee_stream, attendee_polls, media_video
    }

    /**
     * Class used to build up a list of restrictions for json rendering
     */
    public static class MakeJsonRestrictions {

        JSONObject mJSONObject = new JSONObject();

        /**
         * Helper constructor
         *
         * @param permission the permission to add
         * @return the make JSON restrictions
         */
        public static MakeJsonRestrictions with(Permission permission) {
            MakeJsonRestrictions jsonRestriction = new MakeJsonRestrictions();
            jsonRestriction.add(permission);
            return jsonRestriction;
        }

        /**
         * Helper constructor
         *
         * @param permission the permission to add
         * @return the make JSON restrictions
         */
        public static MakeJsonRestrictions with(String permission) {
            MakeJsonRestrictions jsonRestriction = new MakeJsonRestrictions();
            jsonRestriction.add(permission);
            return jsonRestriction;
        }

        /**
         * Adds another permission
         *
         * @param permission    the permission to add
         * @return this
         */
        public MakeJsonRestrictions add(Permission permission) {
            // Every underscore is replaced, so attendee_messaging_instant becomes
            // "attendee.messaging.instant".
            add(permission.toString().replaceAll("_", "."));
            return this;
        }

        /**
         * Adds another permission
         *
         * @param permission    the permission to add
         * @return this
         */
        public MakeJsonRestrictions add(String permission) {
            try {
                // Adding the same permission twice overwrites the key, so duplicates collapse into
                // one entry.
                mJSONObject.put(permission, "1");
            } catch (JSONException e) {
                //this will not happen since we create an object and we put only string objects in it.
            }
            return this;
        }

        /**
         * Gets the current JSON
         * @return the JSON
         */
        public JSONObject getJson () {
            return mJSONObject;
        }
    }
}
