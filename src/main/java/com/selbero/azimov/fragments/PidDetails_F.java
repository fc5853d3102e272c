package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

/**
 * Detail screen for one Pid. It stacks header, action button, registration, info, website and
 * description rows into base_layout, and hands launches to the host activity.
 */
public class PidDetails_F extends Azimov_F {
	@SuppressWarnings("unused")
	private static final int MSG_IMG = 11;

	public static final String TAG = "PidDetails_F";
	public static final String EXTRA_PID_OBJ = "com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ";

	private LayoutInflater mInflater;

	private OnLaunchPidSelectedListener mListener;

	protected Pid mPid;

	/**
	 * A host that does not implement OnLaunchPidSelectedListener only gets a log entry, and
	 * mListener stays null; every launch path calls it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the OnLaunchPidSelectedListener so we can send
			// events to the host
			mListener = (OnLaunchPidSelectedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log it
			Logger.e(TAG,
					"Hosting activity needs to implement OnLaunchPidSelectedListener");
			mListener = null;

		}


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// get data
		final Bundle args = getArguments();
		// Callers must supply EXTRA_PID_OBJ, because mPid is used below without a null check.
		if (args != null && args.containsKey(EXTRA_PID_OBJ))
			mPid = (Pid) args.getSerializable(EXTRA_PID_OBJ);

		// init GA
		initGA();
		// save id
		Model.setPid(getActivity(), mPid.getId());

		// if we have to launch can do it now
		try {
			// A direct launch happens before any layout is built; when the resource is not
			// defined, the detail page is shown as usual.
			if (getResources().getBoolean(R.bool.CONFIG_direct_launch))
				launchGuide();
		} catch (Resources.NotFoundException e) {
			// nothing to do
		}

		// init layout inflator
		mInflater = LayoutInflater.from(getActivity());

		// register login broadcast receiver
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiverLogin,
						new IntentFilter("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN"));

	}

	@Override
	public void onDestroy() {
		// unregister from broadcast
		try {
			// This pairs with the registration in onCreate. The exception is caught so that a
			// receiver never registered cannot stop super.onDestroy() from running.
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mReceiverLogin);

		} catch (IllegalArgumentException e) {
			// not registered
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		// The fragment may already be detached when the dataset is built.
		if (getActivity() == null)
			return;

		// append to fragment layout
		final LinearLayout baseLayout = (LinearLayout) getView().findViewById(
				R.id.base_layout);

		// The call order sets the top-to-bottom order of the sections on screen.
		appendHeader(baseLayout);
		appendActionButton(baseLayout);
		appendRegister(baseLayout);
		appendInfo(baseLayout);
		appendWebsite(baseLayout);
		appendDescription(baseLayout);
	}

	/**
	 * Append header view
	 * 
	 * @param baseLayout
	 */
	protected void appendHeader(LinearLayout baseLayout) {
		// There are two header styles: a thumbnail row with the title, or a full-width image with
		// an optional title below it.
		if (getResources().getBoolean(
				R.bool.CONFIG_multievent_detail_header_use_thumb)) {

			// inflate list item into layout
			final View layout = ViewUtil.makeHeaderItem(getActivity());
			// set image
			final ImageView iv = (ImageView) layout.findViewById(R.id.thumb);
			ImageUtil.PopulateImageView.with(getActivity(), iv, mPid.getThumbImage())
					.placeholder(
							ViewUtil.getPlaceholderDrawable(
									getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.GENERIC))
					.fade(true).run();

			// set text
			((TextView) layout.findViewById(R.id.header_name))
					.setText(mPid.getTitle());

			// inlfater into view
			baseLayout.addView(layout);

		} else {
			// set image
			final ImageView iv = new ImageView(getActivity(), null);
			// The height follows the image's aspect ratio once the width is fixed by the parent.
			iv.setAdjustViewBounds(true);

			final Drawable placeholderMultiEventHeader = Theme.DrawableBuilder.with(
					getApplicationContext()).res(R.drawable.multievent_header)
					.build();

			ImageUtil.PopulateImageView.with(getActivity(), iv, mPid.getImage())
					.placeholder(placeholderMultiEventHeader).fade(true).run();
			baseLayout.addView(iv);

			// create title view if needed
			if (mPid.getTitle() != null) {
				// get text view
				final TextView titleTV = new AzimovTextView(getActivity());
				titleTV.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// set text
				titleTV.setText(mPid.getTitle());
				// Sizes are in sp so they scale with the user's font setting; the 10dp padding is
				// horizontal only.
				titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				final int padding = Util.dpToPixel(getActivity(), 10);
				titleTV.setPadding(padding, 0, padding, 0);

				// use style
				CustomFont.getInstance(getActivity()).applyfont(titleTV,
						1);

				baseLayout.addView(titleTV);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout params on the XML root are not applied.
		View v = inflater.inflate(R.layout.fragment_pid_details, null);
		return v;
	}

	/**
	 * "auth" + pid id in PrefsGlobal marks a passcode as accepted, so the dialog is not shown
	 * again for that pid.
	 */
	private static final String AUTH = "auth";

	/**
	 * Append action button
	 * 
	 * @param baseLayout
	 */
	protected void appendActionButton(LinearLayout baseLayout) {
		// add only if active
		if (mPid.getActive() > 1 || mPid.getActive() < 0)
			return;
		// inflate layout
		final View v = mInflater.inflate(
				R.layout.multievent_detail_launch_btn_wrapper, null, false);
		// Only active values 0 and 1 get here. 0 shows a disabled coming-soon button; 1 launches,
		// after login or a passcode when needed.
		final Button btn = (Button) v
				.findViewById(R.id.multievent_detail_launch_btn);
		// coming soon
		if (mPid.getActive() == 0) {
			btn.setText(R.string.multievent_coming_soon);
			btn.setEnabled(false);
		}
		// working on initial login/logout mode
		else if (needsLogin()) {
			btn.setEnabled(true);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// check internet connection
					if (NetworkUtil.internetConnectedOrToast(getActivity())) {
						// login
						AttendeeApi.getInstance().login(getActivity(),
								new OnFinishListener() {
									@Override
									public void onFinish(Boolean b) {
										// A null result does nothing. Only false shows the failure
										// dialog, and it is posted through Util.runOnUiThread so
										// it is built on the UI thread whichever thread delivers
										// the callback.
										if (b != null)
											if (b == true)
												// launch
												launchGuide();
											else {
												// show error on the UI thread
												Util.runOnUiThread(
														PidDetails_F.this,
														new Runnable() {
															@Override
															public void run() {
																AlertDialog.Builder builder = new AlertDialog.Builder(
																		getActivity());
																builder.setTitle(R.string.login_failed_generic_msg);
																builder.setPositiveButton(
																		R.string.ok,
																		new DialogInterface.OnClickListener() {
																			// The dialog dismisses itself on this button, so no
																			// action is needed.
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int id) {
																				// nothing
																				// to
																				// do
																				// here
																			}
																		});
																// create
																AlertDialog dialog = builder
																		.create();
																// show
																dialog.show();
															}
														});

											}
									}
								});
					}
				}
			});

		} else {
			// normal mode
			btn.setEnabled(true);
			// set click listener
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each pid may have its own passcode under "PASSCODE_<id>". A missing or empty
					// one means no gate, and so does an earlier accepted entry.
					final String passcode = Settings.getString("PASSCODE_"
							+ mPid.getId());
					if (!TextUtils.isEmpty(passcode)
							&& !PrefsGlobal
									.getInstance(getApplicationContext()).get(
											AUTH + mPid.getId(), false)) {
						// create and show dialog
						onCreatePasscodeDialog(passcode).show();
					}else {
						launchGuide();
					}

				}
			});

		}
		baseLayout.addView(v);
	}

	/**
	 * The access time is recorded before the host is asked to open the pid.
	 */
	private void launchGuide() {
		// log launch
		CachePidTable.getInstance(getActivity().getApplicationContext())
				.updatePidAccessTime(mPid.getId());
		// launch object
		mListener.onLaunchPid(mPid);
	}

	/**
	 * @return if we have to login
	 */
	private boolean needsLogin() {
		// Login is only required when global login is configured and the user is not logged in
		// yet. This also hides the registration section.
		return AttendeeApi.getInstance().needGlobalLogin(getActivity())
				&& !AttendeeApi.getInstance().isLoggedIn(getActivity());
	}

	/**
	 * Create passcode dialog
	 * 
	 * @param passcodeToCheck
	 * @return
	 */
	public Dialog onCreatePasscodeDialog(final String passcodeToCheck) {

		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// inflate view
		View dialogView = inflater.inflate(R.layout.dialog_signin, null);

		// inflater view and pass dialog view in builder
		final TextView txtPasscode = (TextView) dialogView
				.findViewById(R.id.txt_passcode);
		// The empty positive listener still makes the builder create the button. Its real handler
		// is set in onShow.
		builder.setView(dialogView).setTitle(R.string.dialog_passcoce_required)
				.setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		
		//change positive button action to prevent close dialog by default
		final AlertDialog loginDialog = builder.create();
		loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				// getButton returns the button only once the dialog is shown. Replacing its
				// View.OnClickListener keeps the dialog open after a wrong passcode.
				final Button btnSignIn = loginDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnSignIn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The comparison ignores case. On a match the flag is stored before
						// launching, so later taps skip the dialog.
						final String passcodeEntered = txtPasscode.getText()
								.toString();

						// if passcode ok
						if (passcodeEntered
								.equalsIgnoreCase(passcodeToCheck)) {
							// save value
							PrefsGlobal.getInstance(getApplicationContext())
									.put(AUTH + mPid.getId(), true);

							launchGuide();
							// dismiss
							dialog.dismiss();
						} else
							// error
							txtPasscode.setError(getString(
									R.string.error_passcode));

					}
				});
				
			}
		});

		return loginDialog;
	}

	/**
	 * Append registration view
	 * 
	 * @param baseLayout
	 */
	protected void appendRegister(LinearLayout baseLayout) {
		// don't use if we don't have original            
		// id
		final String originalId = mPid.getOriginalId();
		// Registration cannot be shown without an original id, or while login is still pending.
		if(needsLogin() || TextUtils.isEmpty(originalId))
			return;
		
		// add label
		baseLayout.addView(ViewUtil.MakeSectionHeaderItem
				.with(getActivity(),
						R.string.multievent_detail_heading_registration)
				.prefix("multievent_").getView());

		final boolean isRegistered = isRegistered(getActivity(),
				originalId);

		// call to action
		View caToRegister;
		// register to attend
		if (!isRegistered) {
			// create
			caToRegister = ViewUtil
					.MakeRowItem
					.with(getApplicationContext(),
							getString(R.string.multievent_detail_register_to_attend))
					.getView();

			// set click listener
			caToRegister.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String registration_url = mPid.getRegistration_link();
					if (!TextUtils.isEmpty(registration_url))
						Util.browser_intent(getActivity(), registration_url,
								getString(R.string.open_in_browser_question),
								false);

				}
			});

		}
		// already registered, don't do much
		else {
			// create
			caToRegister = ViewUtil
					.MakeRowItem
					.with(getApplicationContext(),
							getString(R.string.multievent_detail_registered_to_attend))
					.getView();
		}

		// append
		baseLayout.addView(caToRegister);

	}

	/**
	 * Check is we are registered
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isRegistered(Context c) {
		// get pid
		String pidID = Model.getPid(c);
		String originalPidId = CachePidTable.getInstance(c)
				.getOriginalIdFromPid(pidID);
		// With no original id in the cache, the literal "test" is looked up instead.
		if (originalPidId == null)
			originalPidId = "test";
		// The overload below reads PREF_CACHE_MY_EVENTS stored as "(12,34)". It strips the
		// parentheses and splits on commas into "12" and "34", with no trimming, so " 34" would
		// not match. Without that preference it returns false.
		return isRegistered(c, originalPidId);
	}

	/**
	 * Check it we are registered
	 * 
	 * @param c
	 * @param originalPidId
	 * @return
	 */
	public static boolean isRegistered(Context c, String originalPidId) {
		// we haven't any id
		boolean to_return = false;
		// get the cached events prefs
		if (PrefsGlobal.getInstance(c).contains(
				"PREF_CACHE_MY_EVENTS")) {
			// get prefs only once
			final String[] events_id = PrefsGlobal
					.getInstance(c)
					.get("PREF_CACHE_MY_EVENTS", "()")
					.replace("(", "").replace(")", "").split(",");
			// exec
			for (String layerId : events_id)
				if (originalPidId.equals(layerId))
					to_return = true;
		}

		// value
		return to_return;
	}

	/**
	 * Append info on top like locations, dates etc.
	 * 
	 * @param baseLayout
	 */
	protected void appendInfo(LinearLayout baseLayout) {
		// Lines are joined with "\n" only after the first non-empty one. Dates are expected as
		// "yyyy-MM-dd HH:mm:ss" and are shown as "MMMM dd, yyyy".
		String info = "";

		// start date
		if (!TextUtils.isEmpty(mPid.getStart_date())) {
			// append, use new line
			info += (TextUtils.isEmpty(info) ? "" : "\n");
			// get date
			final String startDate = DateUtil.convertFormat(
					mPid.getStart_date(), "yyyy-MM-dd HH:mm:ss",
					"MMMM dd, yyyy");
			// append
			info += getString(R.string.multievent_detail_start_date_x,
					startDate);
		}

		// end date
		if (!TextUtils.isEmpty(mPid.getEnd_date())) {
			// append, use new line
			info += (TextUtils.isEmpty(info) ? "" : "\n");
			// get date
			final String endDate = DateUtil.convertFormat(mPid.getEnd_date(),
					"yyyy-MM-dd HH:mm:ss", "MMMM dd, yyyy");
			// append
			info += getString(R.string.multievent_detail_end_date_x, endDate);
		}

		// venue
		if (!TextUtils.isEmpty(mPid.getVenue())) {
			// append, use new line
			info += (TextUtils.isEmpty(info) ? "" : "\n");
			// append
			info += getString(R.string.venue) + ": " + mPid.getVenue();
		}

		// city
		if (!TextUtils.isEmpty(mPid.getCity())) {
			// append, use new line
			info += (TextUtils.isEmpty(info) ? "" : "\n");
			// append
			info += getString(R.string.multievent_detail_location_x,
					mPid.getCity());
		}

		// no info
		if (TextUtils.isEmpty(info))
			return;

		// location info
		baseLayout.addView(ViewUtil.MakeSectionHeaderItem
				.with(getApplicationContext(),
						R.string.multievent_detail_heading_about)
				.prefix("multievent_").getView());

		// add description view
		baseLayout.addView(ViewUtil.makeDescriptionShowMoreView(
				getApplicationContext(), info, 10));

	}

	/**
	 * Append row in base layout
	 * 
	 * @param baseLayout
	 */
	protected void appendWebsite(LinearLayout baseLayout) {
		// add website if any
		final String website = mPid.getWebsite();
		// The header and row are both skipped when there is no website.
		if (!TextUtils.isEmpty(website)) {
			// about page
			baseLayout.addView(ViewUtil.MakeSectionHeaderItem
					.with(getApplicationContext(),
							R.string.multievent_detail_heading_website)
					.prefix("multievent_").getView());
			baseLayout.addView(ViewUtil.MakeRowItem
					.with(getApplicationContext(),
							R.string.multievent_detail_heading_visitwebsite)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Util.browser_intent(
									getActivity(),
									website,
									getString(R.string.open_in_browser_title));
						}
					}).getView());
		}

	}

	/**
	 * Append description
	 * 
	 * @param baseLayout
	 */
	protected void appendDescription(LinearLayout baseLayout) {
		// description
		final String description = mPid.getDescription();
		// The section header is only added together with a non-empty description.
		if (!TextUtils.isEmpty(description)) {
			baseLayout.addView(ViewUtil.MakeSectionHeaderItem
					.with(getApplicationContext(),
							R.string.multievent_detail_heading_description)
					.prefix("multievent_").getView());

			// add description view
			baseLayout.addView(ViewUtil.makeDescriptionShowMoreView(
					getApplicationContext(), description, 300));
		}
	}

	@Override
	protected void initGA() {
		// use the title as GA uri
		mGAPageUri = "Multi-Event Picker/" + mPid.getTitle();
		mGATrackPage = true;
	}

	// Container Activity must implement this interface
	public interface OnLaunchPidSelectedListener {
		public void onLaunchPid(Pid pid);
	}

	/**
	 * Broadcast receiver for login callbacks, launches the selected pid.
	 */
	private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {

		// This opens the pid straight through the listener, so no access time is recorded, unlike
		// launchGuide. It stays registered from onCreate until onDestroy.
		@Override
		public void onReceive(Context context, Intent intent) {
			// launch content
			mListener.onLaunchPid(mPid);
		}

	};

}
