/*
 * Deprecated screen that reuses the Favorites_Activity setup to show MyFriendSchedule_F for one
 * friend. launchActivity stores the friend under "key_friend", and onCreateActivity passes all
 * intent extras to the fragment as its arguments. The options menu is suppressed.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.selbero.azimov.fragments.MyFriendSchedule_F;
import com.selbero.azimov.services.ShareMySchedule;

/**
 * MyFriendSchedule_Activity
 */
@Deprecated
public class MyFriendSchedule_Activity extends Favorites_Activity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateActivity(Bundle savedInstanaceState) {
        super.onCreateActivity(savedInstanaceState);
        // The fragment is added only on first creation, because a recreated activity already has
        // it restored.
        if (savedInstanaceState == null) {
            FragmentTransaction ft = getFragmentTransaction();
            Bundle bundle = getIntent().getExtras();
            MyFriendSchedule_F fragment = new MyFriendSchedule_F();
            fragment.setArguments(bundle);
            ft.add(R.id.layout, fragment);
            ft.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu, hiding any items the parent screen would add.
        return false;
    }

    /**
     * Launches the MyFriendSchedule Activity with the specified friend
     *
     * @param context
     * @param friend
     */
    public static void launchActivity(Context context, ShareMySchedule.Friend friend) {
        Intent intent = new Intent(context, MyFriendSchedule_Activity.class);
        // The friend is read by the fragment from its arguments under this key, since the whole
        // extras bundle becomes those arguments.
        intent.putExtra("key_friend", friend);
        context.startActivity(intent);
    }
}
