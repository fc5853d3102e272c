package com.selbero.azimov;

public final class Manifest {
    /**
     * The permission values use the com.selbero.vemma prefix, not this class's package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
