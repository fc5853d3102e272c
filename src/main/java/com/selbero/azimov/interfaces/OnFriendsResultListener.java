package com.selbero.azimov.interfaces;

import java.util.List;

import com.selbero.azimov.services.ShareMySchedule.Friend;

/**
 * Friends list loaded from a social network.
 */
public interface OnFriendsResultListener {

	public void onFriendsResultLoad(List<Friend> result);

	public void onFriendsResultFail(String error);

}
