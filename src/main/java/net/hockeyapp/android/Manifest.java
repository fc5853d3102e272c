package net.hockeyapp.android;

public final class Manifest {
    public static final class permission {
        /**
         * The values equal com.selbero.vemma.Manifest's, so change all copies together.
         */
        public static final String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
