/*
 * Changes the friends list so it shows only friends who do not share their schedule, and tapping a
 * row sends that friend an invitation. The list has no headers and hides the bottom bar. The empty
 * text is looked up among the resources for the chosen social network.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.FriendAdapter;
import com.selbero.azimov.services.ShareMySchedule;

/**
 * List of friends who do not share their schedule
 */
public class InviteFriends_F extends FriendsList_F {

	@Override
	protected void initAdaptater() {
		mFriendAdapter = new FriendAdapter(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each row's tag carries its Friend object, and that object is passed on to the
				// invitation call.
				final ShareMySchedule.Friend friend = (ShareMySchedule.Friend) v.getTag();
				ShareMySchedule.getInstance(getActivity()).inviteFriendToShareHisSchedule(getActivity(),
						friend);
			}
		});
	}

	@Override
	protected void addHeaders(final MergeAdapter mergeAdapter) {
		// empty
	}

	@Override
	protected String getEmptyText() {
		// The string resource is looked up by name, so each social network can supply its own
		// wording.
		final int id = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string",
				"share_my_sched_all_friends");
		return getString(id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return ShareMySchedule.getInstance(getActivity()).getFriendsWhoDontShareCursorLoader(
				getActivity());
	}

	@Override
	protected void addInviteFriendsBottomAction() {
		// hide the bottom bar
		getView().findViewById(R.id.lin_bottom_bar).setVisibility(View.GONE);
	}

}
