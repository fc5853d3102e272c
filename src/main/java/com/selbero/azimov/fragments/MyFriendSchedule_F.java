/*
 * Shows a friend's favorited events as a date-ordered list, reusing the favorites list with
 * reminders hidden and no scrolling to the current hour. The Friend from the arguments is used in
 * three places: the header name and picture, the favorite serials used to build the loader, and
 * the "no favorites" message. That message is added to the merge adapter when a load returns no
 * rows and only the header is present.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class MyFriendSchedule_F extends Favorites_EventsList_F {

    /* **** FIELDS **** */
    private ShareMySchedule.Friend mFriend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Friend has to be in the arguments under KEY_FRIEND, because initHeader and
        // getCursorLoader both dereference mFriend.
        super.onCreate(savedInstanceState);
        // retrieve the Friend to display schedule
        mFriend = (ShareMySchedule.Friend) getArguments().getParcelable(
                MyFriendSchedule_Activity_Fragment.KEY_FRIEND);
        // don't scroll to the current hour
        mScrollToCurrentHour = false;
    }

    @Override
    public void initDataset() {
        super.initDataset();
        // initGA is called again after the base dataset setup.
        initGA();
        ((FavoritesEventsAdapter) mAdapter).setHideReminders();
    }

    @Override
    protected void initHeader(MergeAdapter mergeAdapter) {
        // The header shows the friend's name and picture, themed with the friend-schedule colors.
        // It is added as a plain view, which is the one item the empty check in onLoadFinished
        // counts on.
        final View header = ViewUtil.makeHeaderItem(getActivity());
        final TextView name = (TextView) header.findViewById(R.id.header_name);
        name.setText(mFriend.name);
        // remove useless subtitle
        header.findViewById(R.id.subtitle).setVisibility(View.GONE);
        final ImageView thumb = (ImageView) header.findViewById(R.id.thumb);
        // A placeholder stays in place until the friend's picture loads.
        ImageUtil.populateImageView(getActivity(), thumb,
                mFriend.pictureUrl,
                ViewUtil.getPlaceholderDrawable(getApplicationContext(),
                        ViewUtil.PLACEHOLDER_TYPE.INDEX), true);
        // Both text arguments are empty strings; only the two color resources style this header.
        ViewUtil.applyThemingOnHeaderView(getApplicationContext(),
                header, "", "", R.color.my_friend_schedule_header_bgColor,
                R.color.my_friend_schedule_header_textColor);
        mergeAdapter.addView(header);
    }

    @Override
    protected SqlCursorLoader getCursorLoader() {
        // Only events whose serials the friend marked as favorites are loaded, ordered by date.
        final Integer[] friendFavoriteSerials = ShareMySchedule.getInstance(
                getActivity()).getFriendFavoriteSerials(mFriend.id);
        return Event.getEventsFromSerialsOrderByDateCursorLoader(
                getActivity(), friendFavoriteSerials);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Worked example: the first empty load sees only the header (count 1) and adds the text. A
        // later empty load sees count 2 and adds nothing, so the message appears only once.
        super.onLoadFinished(loader, cursor);
        // add a message if no favorites
        if (cursor.getCount() <= 0)
            // check if the adapter has only 1 item (the header)
            if (((MergeAdapter) getListAdapter()).getCount() == 1) {
                // The message resource is chosen per social network through a name lookup of
                // share_my_sched_no_fav.
                final TextView txtEmpty = ViewUtil.makeEmptyListTextView(
                        getActivity(), getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_no_fav")));
                ((MergeAdapter) getListAdapter()).addView(txtEmpty);
            }

    }

    /**
     * Does nothing.
     */
    protected void refresh() {
    }
}
