/*
 * Opens a direct-message conversation with one attendee, as a dialog, in the tablet's right pane,
 * or wrapped in this navigation fragment. The attendee serial is passed as an int argument under
 * the key that DirectMessageConversation_F reads. getFragment gives the wrapper's own arguments to
 * the conversation fragment it creates.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

public class DirectMessageConversation_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        final DirectMessageConversation_F fragment = new DirectMessageConversation_F();
        // The wrapper's bundle is passed on unchanged, so the attendee serial reaches the
        // conversation fragment.
        fragment.setArguments(getArguments());
        return fragment;
    }
    
    public static void launch(FragmentActivity activity, int toAttendeeSerial, boolean dialog) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.selbero.azimov.model.Attendee.KEY_SERIAL", toAttendeeSerial);

        // The dialog request is checked before the dual-pane layout, so a dialog is shown even on
        // tablets.
        if (dialog) {
            DirectMessageConversation_F fragment = new DirectMessageConversation_F();
            fragment.setArguments(bundle);
            fragment.show(activity.getSupportFragmentManager(), "dialog");
            
        } else if (Util.isTabletDualPane(activity)) {            
            Fragment fragment = new DirectMessageConversation_F();
            fragment.setArguments(bundle);
            FragmentTransaction trx = activity.getSupportFragmentManager().beginTransaction();
            trx.replace(R.id.layout_right, fragment);
            // Pressing back pops this transaction and brings back what the right pane showed
            // before.
            trx.addToBackStack(null);
            trx.commit();
            
        } else {
            DirectMessageConversation_Activity_Fragment fragment = new DirectMessageConversation_Activity_Fragment();
            fragment.setArguments(bundle);
            Navigation_Activity.addFragment(activity, fragment);
        }
    }
}
