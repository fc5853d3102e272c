/*
 * Groups permission-name string constants in a nested permission class, so code can refer to them
 * by field name.
 */
package com.dalleren.android.zxingfragmentlib;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
