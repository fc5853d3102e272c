package org.raltanix.rss;

public final class Manifest {
    public static final class permission {
        /**
         * The names use the com.selbero.vemma prefix, matching the app's other Manifest
         * classes.
         */
        public static final String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
