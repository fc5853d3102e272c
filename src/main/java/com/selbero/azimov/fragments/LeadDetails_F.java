/*
 * Shows and edits the details of one lead, building a Lead from a serial stored in the fragment
 * arguments. On creation, if the lead has a badge id and its additional info is not yet synced, it
 * fetches attendee info from the server behind a progress dialog. It then merges that info into
 * the lead's data extensions, keeping differing local values and appending the server's values to
 * the notes. After that it marks the lead synced and relaunches the first section. In edit mode,
 * saveProfile compares each displayed field with the stored value, writes only the changed ones
 * through Lead.updateOrCreateLead, and closes edit mode. Outside edit mode, the options menu
 * deletes or exports this single lead.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Editable details fragment for a lead.
 * 
 * The lead is identified by the lead serial argument.
 * 
 */
public class LeadDetails_F extends EditableDetails_F {

	/**
	 * Get the lead Serial from the fragment arguments
	 */
	@Override
	public Long getSerial() {
		// Stays null when there are no arguments or the key is absent, so callers must check for
		// null before building a Lead.
		Long serial = null;
		Bundle args = getArguments();
		if (args != null && args.containsKey("com.selbero.azimov.model.userData.Lead.KEY_SERIAL")) {
			serial = args.getLong("com.selbero.azimov.model.userData.Lead.KEY_SERIAL");
		}
		return serial;
	}

	/**
	 * This onCreate fetches the additional attendee info from the server for
	 * this badge id
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mDataObj is replaced only when a serial exists; otherwise the cast below uses whatever
		// mDataObj already held.
		Long serial = getSerial();
		if (serial != null) {
			mDataObj = new Lead(serial);
		}
		final Lead lead = (Lead) mDataObj;

		// The null check short-circuits before lead is touched. Serial -1 and leads already marked
		// synced skip the request, and a lead is marked synced only after a successful fetch whose
		// names match, so a mismatch leads to a new attempt on the next creation.
		if (serial != null && serial != -1 && !lead.isAdditionalInfoSynced()) {
			final Context context = getApplicationContext();
			String badgeId = lead.getBadgeIdClear(context);
			// Without a badge id no request is made and no dialog is shown.
			if (!TextUtils.isEmpty(badgeId)) {
				final ProgressDialog progressDialog = ViewUtil
						.showLoadingProgressDialog(getActivity());
				progressDialog
						.setMessage(getString(R.string.lead_gen_loading_additional_info));

				AttendeeApi.getInstance().getAdditionalAttendeeInfoFromBadgeId(
						context, badgeId,
						new OnFinishResultListener<Map<String, String>>() {

							@Override
							public void onFinish(Boolean success,
									Map<String, String> response) {
								// success is a boxed Boolean, so it is null-checked before
								// unboxing; on failure nothing is written, but the dialog is still
								// hidden below.
								if (success != null && success && response != null) {

									int leadSerial = lead.serial();
									String leadName = lead.name();
									// Builds the server name as first name, a space, then last
									// name, e.g. "Ann" and "Lee" give "Ann Lee".
									String nameFromServer = response
											.get("first_name")
											+ " "
											+ response
													.get("last_name");
									// The comparison ignores case, so a local "ann lee" matches
									// "Ann Lee"; on a mismatch nothing is written and the lead is
									// not marked synced.
									if (!leadName
											.equalsIgnoreCase(nameFromServer)) {
										// Safety check : warn if the names are
										// different
										Logger.e("DynamicDetails_F", "Names don't match. Lead Name="
												+ leadName
												+ ". Server name="
												+ nameFromServer);
									} else {
										// Here we do not override local (user)
										// data
										// that already exists
										Map<String, String> allDataExtensionsMap = lead
												.getAllDataExtensionsMap(context);

										// Existing local notes become the base that conflicting
										// server values are appended to.
										String notes = allDataExtensionsMap
												.get("notes");
										if (TextUtils.isEmpty(notes)) {
											notes = "";
										}
										// Only keys already present locally are checked for
										// conflicts; any other server keys stay in response and
										// are written as they are.
										for (String key : allDataExtensionsMap
												.keySet()) {
											String resultValue = response
													.get(key);
											if (!TextUtils.isEmpty(resultValue)) {
												String localValue = allDataExtensionsMap
														.get(key);
												// A conflict is a non-empty local value that differs
												// from a non-empty server value. For example, local
												// city "Paris" and server city "Lyon" appends
												// "\nadditionnal city: Lyon" to notes and removes
												// city from response, so "Paris" survives. An empty
												// local value is simply filled from the server.
												if (!TextUtils.isEmpty(localValue)
														&& !localValue
														.equals(resultValue)) {
													notes += "\nadditionnal "
															+ key
															+ ": "
															+ resultValue;
													response.remove(key);
												}
											}
										}
										// Puts notes back into response even if "notes" was
										// removed in the loop; when notes stays empty, any notes
										// value from the server is left as it came.
										if (!TextUtils.isEmpty(notes)) {
											response.put("notes", notes);
										}

										// Writing first and then marking synced means a lead is
										// only flagged once its data has been stored.
										Lead.updateLeadDataExtensions(context,
												leadSerial, response);
										Lead.setAdditionalInfoSynced(context,
												leadSerial);
										// launchFirstSection rebuilds the views, so it is posted
										// to the UI thread rather than run directly in the
										// callback.
										Util.runOnUiThread(
												LeadDetails_F.this,
												new Runnable() {

													@Override
													public void run() {
														launchFirstSection();
													}
												});
									}
								}

								// hide the progress dialog, activity may have
								// finished by now
								ViewUtil.hideProgressDialogOnUiThread(
										getActivity(), progressDialog);
							}
						});
			}
		}
		// mDataObj is set and the fetch started before this call, so the base onCreate works with
		// the Lead built above.
		super.onCreate(savedInstanceState);
	}

	/**
	 * The new Lead is built after super.onViewCreated, so anything the base class builds there
	 * reads the instance from onCreate.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Refresh mDataObj in case the serial argument changed since onCreate
		super.onViewCreated(view, savedInstanceState);
		Long serial = getSerial();
		if (serial != null) {
			mDataObj = new Lead(serial);
		}
	}

	@Override
	protected ViewUtil.PLACEHOLDER_TYPE getHeaderPicturePlaceholder() {
		return ViewUtil.PLACEHOLDER_TYPE.ATTENDEE;
	}

	@Override
	protected Cursor getDetailsDisplaysForDataObjCursor() {
		// Use the lg style tag - check isEditMode for edit or details display
		return DetailsDisplay.getDetailsDisplaysForTypeCursor(
				getApplicationContext(), "lg",
				isEditMode());
	}

	@Override
	public void launchEditMode() {
		// Relaunch the details page in edit mode
		GATrackEvent("Edit", "LeadDetails", 0);
		Lead.launchDetailsPageFromLeadSerial(this, getSerial(), true);
	}

	/**
	 * The "met on" label is added before super adds the edit button, so it sits above it. The date
	 * pattern comes from Settings key CONFIG_lead_gen_details_met_on_format.
	 */
	@Override
	protected void addEditButton(LinearLayout linearLayout) {
		Lead lead = (Lead) mDataObj;
		Date timestamp = lead.getTimestamp();
		SimpleDateFormat sdf = new SimpleDateFormat(
				Settings.getString("CONFIG_lead_gen_details_met_on_format"));
		String timestampString = sdf.format(timestamp);
		String metOn = getString(R.string.lead_gen_details_met_on,
				timestampString);

		Context context = getApplicationContext();
		AzimovTextView metOnTV = new AzimovTextView(context);
		metOnTV.setText(metOn);
		metOnTV.setTextColor(Theme.GetColor.with(context)
				.res(R.color.detail_header_textColor).getColor());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 10 dp is converted to pixels for the device density and used as the margin on all four
		// sides.
		int margin = Util.dpToPixel(getActivity(), 10);
		layoutParams.setMargins(margin, margin, margin, margin);
		linearLayout.addView(metOnTV, layoutParams);
		super.addEditButton(linearLayout);
	}

	@Override
	protected View getEditHeaderView(JSONObject styleOptions) {

		// With a blurred background the header is inflated through a wrapper carrying
		// Theme_AzimovTheme; otherwise the activity's own theme applies.
		Context context = isBlurredBackgroundEnabled() ? new ContextThemeWrapper(
				getActivity(), R.style.Theme_AzimovTheme) : getActivity();

		View headerLayout = View.inflate(context,
				R.layout.attendee_edit_details_header, null);

		Lead lead = (Lead) mDataObj;

		EditText firstNameET = (EditText) headerLayout
				.findViewById(R.id.first_name);
		firstNameET.setText(lead.firstName());
		firstNameET.requestFocus();

		EditText lastNameET = (EditText) headerLayout
				.findViewById(R.id.last_name);
		lastNameET.setText(lead.lastName());

		Reflect.setViewBackgroundDrawable(
				headerLayout,
				Theme.DrawableBuilder.with(getActivity())
						.res(R.color.detail_header_bg).build());
		int detailHeaderTextColor = Theme.GetColor.with(getActivity())
				.res(R.color.detail_header_textColor).getColor();

		firstNameET.setTextColor(detailHeaderTextColor);
		lastNameET.setTextColor(detailHeaderTextColor);

		// A "title" header has no picture, so mHeaderPictureView is cleared and the thumbnail area
		// is removed from the layout; otherwise the thumb view is bound and loaded by
		// initHeaderImage.
		if (getHeaderType(styleOptions).equals("title")) {
			mHeaderPictureView = null;
			headerLayout.findViewById(R.id.detail_thumb_bg).setVisibility(
					View.GONE);
		} else {
			mHeaderPictureView = (ImageView) headerLayout
					.findViewById(R.id.thumb);
			initHeaderImage();
		}
		return headerLayout;
	}

	@Override
	public void saveProfile() {
		// Collects only changed values, keyed by data extension key plus "first_name" and
		// "last_name", so an untouched form writes nothing.
		Map<String, String> leadDataExtMap = new HashMap<String, String>();

		// For each adapter
		for (Map.Entry<Integer, Adapter> entry : mAdapters.entrySet()) {

			int index = entry.getKey();
			Adapter adapter = entry.getValue();
			// The style is looked up with the same index as the adapter, so both maps must share
			// indices.
			DetailsDisplay.IStyle style = mDisplayedStyles.get(index);

			if (adapter instanceof DataExtensionAdapter) {
				// Default adapters
				DataExtensionAdapter dataExtensionAdapter = (DataExtensionAdapter) adapter;
				String dataExtensionKey = dataExtensionAdapter.getKey();

				// get the current saved value
				String oldValue = mDataObj.getDataExtensionByKey(getActivity(),
						dataExtensionKey);

				// get the current displayed value
				String newValue = null;

				if (style.equals(DetailsDisplay.EStyle.QUESTION)) {
					// Questions adapter
					RadioGroup answersRadioGroup = dataExtensionAdapter
							.getRadioGroup();

					int checkedRadioButtonId = answersRadioGroup
							.getCheckedRadioButtonId();
					// -1 means no answer is checked, so newValue stays null; otherwise the checked
					// button's view id is stored as a string.
					if (checkedRadioButtonId != -1) {
						newValue = Integer.toString(answersRadioGroup
								.getCheckedRadioButtonId());
					}
				} else {
					// Find title TV
					TextView titleTV = dataExtensionAdapter.getTitleTV();
					if (titleTV != null) {
						newValue = titleTV.getText().toString().trim();
					}
				}

				if (!TextUtils.isEmpty(newValue)) {
					if (style.equals(DetailsDisplay.EStyle.ACTION_WEB)
							&& !newValue.startsWith("http://")
							&& !newValue.startsWith("https://")) {

						// fix url for hyperlinks
						newValue = "http://" + newValue;
					}
				}

				// The value is skipped when both are empty, or both are non-empty and equal; the
				// middle tests require equal emptiness, so equals is never reached with a null
				// oldValue. For example, old "" with new "x", old "x" with new "", and old "x"
				// with new "X" all go into the map, and a cleared field stores null or "".
				if ((TextUtils.isEmpty(oldValue) && TextUtils
						.isEmpty(newValue))
						|| ((TextUtils.isEmpty(oldValue) || !TextUtils
								.isEmpty(newValue))
								&& (!TextUtils.isEmpty(oldValue) || TextUtils
										.isEmpty(newValue)) && oldValue
									.equals(newValue))) {
					// The 2 values are the same or both empty : no update
				} else {
					// value has changed : update map
					leadDataExtMap.put(dataExtensionKey, newValue);
				}

			} else if (style.equals(DetailsDisplay.EStyle.HEADER)
					&& adapter instanceof ViewAdapter) {
				// Header view
				ViewAdapter editHeaderViewAdapter = (ViewAdapter) adapter;

				// The name fields are read from the header view by id, and the entered values are
				// trimmed before comparing.
				View editHeaderView = editHeaderViewAdapter
						.getFirstLayoutView();

				String oldFirstName = ((Lead) mDataObj).firstName();
				String oldLastName = ((Lead) mDataObj).lastName();
				String newFirstName = ((EditText) editHeaderView
						.findViewById(R.id.first_name)).getText().toString()
						.trim();
				String newLastName = ((EditText) editHeaderView
						.findViewById(R.id.last_name)).getText().toString()
						.trim();

				// Uses the same change rule as the data extensions, applied to the first name and
				// then the last name.
				if ((TextUtils.isEmpty(oldFirstName) && TextUtils
						.isEmpty(newFirstName))
						|| ((TextUtils.isEmpty(oldFirstName) || !TextUtils
								.isEmpty(newFirstName))
								&& (!TextUtils.isEmpty(oldFirstName) || TextUtils
										.isEmpty(newFirstName)) && oldFirstName
									.equals(newFirstName))) {
					// same value : no update
				} else {
					// update needed
					leadDataExtMap.put("first_name", newFirstName);
				}
				if ((TextUtils.isEmpty(oldLastName) && TextUtils
						.isEmpty(newLastName))
						|| ((TextUtils.isEmpty(oldLastName) || !TextUtils
								.isEmpty(newLastName))
								&& (!TextUtils.isEmpty(oldLastName) || TextUtils
										.isEmpty(newLastName)) && oldLastName
									.equals(newLastName))) {
					// same value : no update
				} else {
					// update needed
					leadDataExtMap.put("last_name", newLastName);
				}
			}
		}

		// Call the update on this update map
		if (leadDataExtMap.isEmpty()) {
			// No changes
			closeEditMode();
		} else {
			// If the lead serial is null, the lead is new, so use updateOrCreate
			// to create
			Lead.updateOrCreateLead(getApplicationContext(), getSerial(),
					leadDataExtMap);
			closeEditMode();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The delete and export menu appears only in details mode.
		if (!isEditMode()) {
			inflater.inflate(R.menu.lead_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Asks for confirmation with quantity 1; on yes the lead is deleted and the back stack is
		// popped to leave the now-missing lead's page.
		if (itemId == R.id.menu_item_delete) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.lead_gen_menu_delete)
					.setMessage(
							getResources().getQuantityString(
									R.plurals.lead_gen_delete_confirm, 1, 1))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Lead.deleteLeads(
											LeadDetails_F.this
													.getApplicationContext(),
											new long[] { getSerial() });
									getActivity()
											.getSupportFragmentManager()
											.popBackStack();
								}
							}).setNegativeButton(android.R.string.no, null)
					.create().show();
		} else {
			// Export runs here, but the return value then comes from super for every item except
			// delete.
			if (itemId == R.id.menu_item_export) {
				Lead.exportLeads(getActivity(), new long[] { getSerial() });
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
