package com.selbero.azimov.fragments;

/**
 * All behaviour is inherited from Schedule_Activity_Fragment. This type only gives it a separate
 * name.
 */
public class Events_ListToday_Activity_Fragment extends Schedule_Activity_Fragment {
}
