/*
 * Looks up a registration status by reflection: the class named by CONFIG_registration_class, by
 * default this one, must declare getRegistrationStatusReflect(Context, String). Any lookup or
 * invocation failure is printed and yields null, and this class's own method also returns null.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Method;

/**
 * Resolves the registration status through a configurable class
 */
public class RegistrationSession {

    /**
     * An event object carrying the new registration state.
     */
    public static class OnRegistrationStateChanged {
        public STATE newRegistrationState;
        public OnRegistrationStateChanged(STATE state) {
            newRegistrationState = state;
        };
    }

    public enum STATE {
        NONE(),
        REGISTERED(),
        UNREGISTERED(),
        PENDING(),
        ;
    };

    public static RegistrationStatus getRegistrationStatus(Context context, String originalSerial) {
        RegistrationStatus status = null;

        try {
            final String className = Settings.getString("CONFIG_registration_class", RegistrationSession.class.getName());
            Class cls = Util.getClassFromString(className);
            // The method is invoked with a null receiver, so it must be static.
            Method method = cls.getDeclaredMethod("getRegistrationStatusReflect", Context.class, String.class);
            status = (RegistrationStatus)method.invoke(null, context, originalSerial);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Looked up by reflection on the configured registration class
     */
    private static RegistrationStatus getRegistrationStatusReflect(Context context, String serial) {
        return null;
    }

    private static int getRegistrationColor(String registrationText) {
        return 0;
    }

    /**
     * A result holder whose state defaults to NONE and whose drawable defaults to null.
     */
    public static class RegistrationStatus {
        public String text;
        public int color;
        public Drawable leftDrawable = null;
        public STATE registrationState = STATE.NONE;

    }
}
