/*
 * Hosts one friend's shared schedule. getInstance stores the Friend as a parcelable under
 * KEY_FRIEND in the arguments. displayFavoritesTabs places a single MyFriendSchedule_F child in
 * R.id.layout in place of the favorites tabs, and the bottom bar is suppressed.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.R;
import com.selbero.azimov.services.ShareMySchedule;

public class MyFriendSchedule_Activity_Fragment extends Favorites_Activity_Fragment {

    /**
     * MyFriendSchedule_F reads the Friend back from its arguments with this same key.
     */
    public static final String KEY_FRIEND = "key_friend";

    @Override
    protected void displayFavoritesTabs() {
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();

        // The child gets this bundle as its arguments, so the bundle has to carry KEY_FRIEND or
        // the child finds no Friend.
        final Bundle bundle = getFragmentArgsBundle();

        MyFriendSchedule_F fragment = new MyFriendSchedule_F();
        fragment.setArguments(bundle);

        transaction.add(R.id.layout, fragment);
        transaction.commit();
    }

    public static Fragment getInstance(ShareMySchedule.Friend friend) {
        Fragment fragment = new MyFriendSchedule_Activity_Fragment();
        final Bundle args = new Bundle();
        args.putParcelable(KEY_FRIEND, friend);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty so that no bottom bar is shown for a friend's schedule.
     */
    @Override
    protected void displayBottomBar() {
    }

}
