/*
 * Mirrors com.selbero.vemma.Manifest's two permission constants in this package, and the values
 * keep that app's prefix.
 */
package de.keyboardsurfer.mobile.app.android.widget.crouton;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selbero.vemma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.selbero.vemma.permission.MAPS_RECEIVE";
    }
}
