/*
 * Exposes two permission name strings as compile-time constants, grouped in the nested permission
 * class, with no other behaviour.
 */
package com.astuetz.viewpager.extensions;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE=
                "com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
