/*
 * Deprecated activity adding no members to its Azimov_Activity base.
 */
package com.selbero.azimov;

@Deprecated
public class SessionLive_Activity extends Azimov_Activity {
}
