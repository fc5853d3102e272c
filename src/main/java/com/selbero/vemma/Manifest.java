/*
 * Exposes two permission name strings as constants inside a nested permission class.
 */
package com.selbero.vemma;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
