/*
 * Shows the friends list for one event. launchActivity stores the event serial under
 * KEY_EVENT_SERIAL, and onCreateActivity passes all intent extras unchanged as the FriendsList_F
 * arguments, only on first creation.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.FriendsList_F;

public class EventFriendsList_Activity extends Azimov_Activity {

    public static final String KEY_EVENT_SERIAL = "key_event_serial";

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getFragmentTransaction();

            final Bundle extras = getIntent().getExtras();
            final FriendsList_F f = new FriendsList_F();
            f.setArguments(extras);

            ft.add(R.id.layout, f);

            ft.commit();
        }
    }

    public static void launchActivity(Context ctx, int eventSerial) {
        final Intent intent = new Intent(ctx, EventFriendsList_Activity.class);
        intent.putExtra(KEY_EVENT_SERIAL, eventSerial);
        ctx.startActivity(intent);
    }


}
