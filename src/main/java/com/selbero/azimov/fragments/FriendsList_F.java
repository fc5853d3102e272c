/*
 * Shows a list of friends in a MergeAdapter: by default those from the friends-who-share loader,
 * or, when the arguments carry a positive "key_event_serial", those from the event loader for that
 * serial. initDataset stacks the header views, a section title, the cursor-backed friend adapter
 * and an empty-message adapter. It then hides the list behind a progress view, starts the cursor
 * loader and asks ShareMySchedule to sync, restarting the loader if the sync succeeds.
 * onLoadFinished swaps the cursor in, toggles the empty message and reveals the list. A bottom-bar
 * action invites friends, and a header button turns sharing off and posts the status change on the
 * event bus.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.FriendAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Displays the list of friends and adds a click listener to display their
 * schedule.
 */
public class FriendsList_F extends AzimovList_F {

	/**
	 * Event filter taken from the arguments, set to -1 when absent. Any value not above zero,
	 * including an explicit 0, makes onCreateLoader use the friends-who-share loader.
	 */
	private int mEventSerial;
	protected FriendAdapter mFriendAdapter;

	private EmptyViewAdapter mEmptyViewAdapter;

	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bottom_bar_list, null);
	}

	@Override
	public void onDestroyView() {
		// The IllegalArgumentException from unregister is swallowed so that super.onDestroyView
		// still runs when this fragment is not registered at that moment.
		try {
			BusProvider.getInstance().unregister(this);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("key_event_serial")) {
			mEventSerial = getArguments().getInt("key_event_serial");
		} else {
			mEventSerial = -1;
		}
	}

	/**
	 * Swaps the list for the progress view; showList reverses it in onLoadFinished. Both read
	 * getView(), so they must only run once the view exists.
	 */
	private void hideList() {
		((ListView) getView().findViewById(android.R.id.list)).setVisibility(View.GONE);
		getView().findViewById(R.id.empty_progress).setVisibility(View.VISIBLE);
	}

	private void showList() {
		((ListView) getView().findViewById(android.R.id.list)).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.empty_progress).setVisibility(View.GONE);
	}

	@Override
	protected void initDataset() {

		initGA();

		final MergeAdapter mergeAdapter = new MergeAdapter();

		// initAdaptater must run before mFriendAdapter is added below, or a null adapter would be
		// merged.
		addInviteFriendsBottomAction();

		initAdaptater();

		// The order of the addView and addAdapter calls fixes the row order: headers, the section
		// title, the friends, then the empty message.
		addHeaders(mergeAdapter);

		mergeAdapter.addView(ViewUtil.makeSectionHeaderItem(getActivity(),
				ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string",
						"share_my_sched_friends")));

		mergeAdapter.addAdapter(mFriendAdapter);

		mEmptyViewAdapter = new EmptyViewAdapter(getEmptyText());
		// Hidden until the first cursor arrives, so the no-friend text does not flash while
		// loading; toggleEmptyView decides afterwards.
		mEmptyViewAdapter.hide();

		mergeAdapter.addAdapter(mEmptyViewAdapter);

		setListAdapter(mergeAdapter);

		hideList();

		launchLoader();

		// sync
		ShareMySchedule.getInstance(getActivity()).sync(getActivity(), new OnFinishListener() {
			@Override
			public void onFinish(Boolean success) {
				// reload
				if (success != null && success) {
					Util.runOnUiThread(getActivity(), new Runnable() {
						@Override
						public void run() {
							launchLoader();
						}
					});

				}
			}
		});
	}

	protected void addInviteFriendsBottomAction() {

		LinearLayout bottomBar = (LinearLayout) getView().findViewById(R.id.lin_bottom_bar);
		BottomBarUtil.styleBottomBar(bottomBar);

		String bottomBarLabel = getString(R.string.bottom_invite_friends);
		BarItem.BarItemBuilder builder = new BarItem.BarItemBuilder(bottomBarLabel, null).onClickListener(new Runnable() {
			@Override
			public void run() {
				// Facebook uses its own invite flow; every other network opens
				// InviteFriends_Activity_Fragment.
				switch (ShareMySchedule.getChosenSocialNetwork()) {
				case FACEBOOK:
					FacebookApi.getInstance().inviteFriends(getActivity(), null);
					break;
				default:
					Navigation_Activity.addFragment(getActivity(), new InviteFriends_Activity_Fragment());
					break;
				}
			}
		});
		builder.addToBar(bottomBar).build();
	}

	/**
	 * Add header views to the merge adapter. Override to add custom headers.
	 * 
	 * @param mergeAdapter
	 */
	protected void addHeaders(MergeAdapter mergeAdapter) {
		// The default headers are the sharing toggle followed by a separator; subclasses override
		// this to replace both.
		mergeAdapter.addView(getDisableToggleView());
		// separator between the share toggle and the friend list
		mergeAdapter.addView(ViewUtil.makeListSeparatorItem(getActivity()));
	}

	protected View getDisableToggleView() {
		// The layout is looked up by name for the chosen social network, so each network can
		// supply its own toggle layout.
		final View disableToggleView = getLayoutInflater(getArguments()).inflate(
				ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "layout",
						"share_my_sched_toggle"),
				null);

		final Button switchOffBtn = (Button) disableToggleView.findViewById(R.id.share_my_sched_toggle_btn);
		switchOffBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When this check returns false, the tap does nothing further.
				if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
					// will be used to hide progress
					final ProgressDialog progressDialog = new ProgressDialog(getActivity());

					// show progress
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.loading));
					// The dialog is not cancelable, so it stays up until the disable callback
					// dismisses it, which happens on both outcomes.
					progressDialog.setCancelable(false);
					progressDialog.show();

					// disable share my sched for current user
					ShareMySchedule.getInstance(getActivity()).disable(getActivity(), new OnFinishListener() {
						@Override
						public void onFinish(Boolean success) {
							// hide progress
							progressDialog.dismiss();

							// A null result is treated like false and shows the generic error.
							if (success != null && success) {
								onShareMyScheduleDisabled();
							} else {
								ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.generic_error_msg);
							}

						}
					});
				}
			}
		});
		return disableToggleView;
	}

	private void onShareMyScheduleDisabled() {
		// The status change is posted from a UI-thread runnable with false, for bus subscribers to
		// react to.
		ViewUtil.runOnUiThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(
						new ShareMySchedule.OnShareMyScheduleStatusChanged(false));
			}
		});
	}

	/**
	 * The empty text to display when there are no results in the list. Can be
	 * overriden.
	 */
	protected String getEmptyText() {
		return getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string",
				"share_my_sched_no_friend"));
	}

	/**
	 * Init the adapter. Can also be used to register a click listener. NOTE: The clicked view's tag is the friend.
	 */
	protected void initAdaptater() {
		mFriendAdapter = new FriendAdapter(getActivity(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on FriendAdapter setting each row view's tag to its Friend; any other tag
				// type would throw ClassCastException.
				ShareMySchedule.Friend friend = (ShareMySchedule.Friend) v.getTag();

				Navigation_Activity.addFragment(getActivity(),
						MyFriendSchedule_Activity_Fragment.getInstance(friend));
			}
		});

	}

	private void launchLoader() {
		// restartLoader, unlike initLoader, drops any existing loader with id 0, so the call after
		// a sync builds a fresh one through onCreateLoader.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For example, a serial of 42 selects the friends-by-event loader for event 42, while -1
		// selects the friends-who-share loader.
		return mEventSerial > 0 ? 
				ShareMySchedule.getInstance(getActivity()).getFriendsByEventCursorLoader(getActivity(), mEventSerial) : 
				ShareMySchedule.getInstance(getActivity()).getFriendsWhoShareCursorLoader(getActivity());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		mFriendAdapter.swapCursor(data);

		toggleEmptyView(data);

		showList();
	}

	private void toggleEmptyView(Cursor data) {
		// A null cursor or a count of 0 shows the empty message. The null checks cover a load
		// finishing before initDataset has created the adapter.
		if (data != null && data.getCount() > 0) {
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.hide();
			}
		} else {
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.show();
			}
		}
	}

	@Override
	protected void initGA() {
		// The page URI is the pid, a slash and the activity title. The cast requires the host
		// activity to be an Azimov_Activity.
		mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
		mGATrackPage = true;
	}
}
