/*
 * Shows one attendee's details page on top of EditableDetails_F and lets the attendee who is
 * signed in edit their own profile. onCreate reads the serial from the fragment arguments and
 * builds the Attendee model before the superclass sets up its sections. getAdapterForStyle adds a
 * category section and a messaging section. On the signed-in attendee's own page the messaging
 * section is a pair of opt-in checkboxes. On anyone else's page it is replaced by bottom-bar
 * actions for email and direct messages. saveProfile compares each edited field with the stored
 * value, sends only the changed ones to AttendeeApi.updateAttendeeProfile, and closes edit mode
 * when there is nothing to save or the save succeeds.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lifecycle, section building and saving all read the shared mDataObj, mAdapters and
 * mDisplayedStyles from the superclass.
 */
public class AttendeeDetails_F extends EditableDetails_F {

	
	@Override
	public Long getSerial() {
		// Stays null when there are no arguments or the serial key is absent; onCreate checks for
		// that before building the model.
		Long serial = null;

		Bundle args = getArguments();
		if (args != null && args.containsKey("com.selbero.azimov.model.Attendee.KEY_SERIAL")) {
			serial = args.getLong("com.selbero.azimov.model.Attendee.KEY_SERIAL");
		}

		return serial;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// attach the DB in the activity
		AttendeeApi.getInstance().attachDB(getActivity(), true);
		
		// initialize the data object from the serial
		Long serial = getSerial();
		if (serial != null) {
			mDataObj = new Attendee(serial.intValue());
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void launchFirstSection() {
		// attach the DB in the activity
		if (AttendeeApi.getInstance().attachDB(getActivity(), true)) {
            super.launchFirstSection();
        }
	}
	
	@Subscribe
	@Override
	public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
		super.onFavoriteChanged(event);
	}
	
	@Override
	protected boolean isEditable() {
		// Editing needs two things: this must be the signed-in attendee's own profile, and the
		// setting must allow it. The setting defaults to true when it is missing.
		return isCurrentAttendee() && Settings.getBoolean("CONFIG_attendees_enable_profile_editing", true);
	}
	
	@Override
	protected View getNotesView() {
		// On one's own profile the notes view is hidden by returning null; other attendees get the
		// superclass notes view.
		return !isCurrentAttendee() ? super.getNotesView() : null;
	}
	
	private boolean isCurrentAttendee() {
		// Compares this page's serial with the id AttendeeApi reports for the signed-in attendee;
		// editing, notes, favorites and messaging all branch on this result.
		return getSerial().longValue() == AttendeeApi.getInstance().getCurrentAttendeeId(getActivity()); 	
	}

	@Override
	protected ViewUtil.PLACEHOLDER_TYPE getHeaderPicturePlaceholder() {
		return ViewUtil.PLACEHOLDER_TYPE.ATTENDEE;
	}

	@Override
	protected boolean isAddFavoriteEnabled() {
		// An attendee cannot add their own profile to favorites.
		return !isCurrentAttendee();
	}
	
	@Override
	protected CursorAdapter getAdapterForStyle(int pageId, String pageName, String pageLayout, DetailsDisplay.IStyle style, JSONObject styleObj) {
		
		// Both attendee-specific styles build a ViewAdapter with an optional section header first
		// and the content view last. saveProfile relies on that order when it reads the view at
		// getCountViews() - 1.
		CursorAdapter mAdapter = null;
		ViewAdapter viewAdapter = null;
		// inflate specific views for categories and/or messaging
		if (style.equals(DetailsDisplay.EStyle.ATTENDEE_CATEGORIES)) {
			mAdapter = viewAdapter = new ViewAdapter(getActivity());
			if (!TextUtils.isEmpty(pageLayout)) {
				viewAdapter.addLayoutView(getSectionHeaderView(pageLayout));
			}
			viewAdapter.addLayoutView(getCategoryView());
		}
		else if (style.equals(DetailsDisplay.EStyle.ATTENDEE_MESSAGING)) {
			mAdapter = viewAdapter = new ViewAdapter(getActivity());
			if (!TextUtils.isEmpty(pageLayout)) {
				viewAdapter.addLayoutView(getSectionHeaderView(pageLayout));
			}
			viewAdapter.addLayoutView(getMessagingView());
		}
		else {
			mAdapter = super.getAdapterForStyle(pageId, pageName, pageLayout, style, styleObj);
		}
					
		return mAdapter;
	}
	
	private View getCategoryView() {
		// Edit mode inflates a layout with a category spinner; read-only mode uses a plain
		// two-line row. The thumbnail is hidden in both.
		View v = View.inflate(getActivity(), isEditMode() ? R.layout.edit_attendee_category : R.layout.row_2lines_inverted, null);
		v.findViewById(R.id.thumbnail).setVisibility(View.GONE);
		String subtitle = Settings.getString("SEMANTICS_detail_attendee_cell_subtitle_categories", R.string.attendee_profile_categories);
		((TextView) v.findViewById(R.id.subtitle)).setText(subtitle);
		
		// May be null when the attendee has no category; each branch below handles that.
		AttendeeCategory attCat = ((Attendee) mDataObj).getCategory(getActivity());
		
		if (isEditMode()) {
			List<AttendeeCategory> allAttCat = AttendeeCategory.getAllCategories(getActivity());
			Spinner categorySpinner = (Spinner) v.findViewById(R.id.spinner);
			ArrayAdapter<AttendeeCategory> adapter = new ArrayAdapter<AttendeeCategory>(
					getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, allAttCat);
			categorySpinner.setAdapter(adapter);			
			
			if (attCat != null) {
				// indexOf finds the current category by AttendeeCategory equality, so the spinner
				// opens on the stored value.
				categorySpinner.setSelection(allAttCat.indexOf(attCat));				
			}
			
		}
		else {
			((TextView) v.findViewById(R.id.title)).setText(attCat != null ? attCat.name() : getString(R.string.attendee_profile_no_category));					
		}
		
		applyTheme(v);
		
		return v;
	}
	
	private View getMessagingView() {
		// On one's own profile the section shows the opt-in checkboxes. On another attendee's
		// profile the bottom-bar actions are added instead, and null is returned as the section
		// view.
		View messagingView = null;
		
		if (isCurrentAttendee()) {
			messagingView = getMessagingAllowCheckboxes();
			applyTheme(messagingView);
		}
		else {
			addMessagingButtons();
		}
		
		return messagingView;
	}
	
	private View getMessagingAllowCheckboxes() {
		Context context = getApplicationContext();
		// When the blurred background is on, the layout is inflated through a themed wrapper so
		// the app theme applies to it.
		View v = View.inflate(isBlurredBackgroundEnabled() ? new ContextThemeWrapper(getActivity(), R.style.Theme_AzimovTheme) : getActivity(), R.layout.attendee_messaging_allow, null);
		boolean isEditable = isEditMode();
		
		LinearLayout headerLayout = (LinearLayout) v.findViewById(R.id.header_layout);
		headerLayout.addView(getSectionHeaderView(getString(R.string.attendee_profile_messaging)));
		
		CheckBox allowEmailCB = (CheckBox) v.findViewById(R.id.allow_email);
		allowEmailCB.setText(getString(R.string.attendee_email_allow));
		allowEmailCB.setChecked(AttendeeMessagingApi.hasAllowedEmailMessages(context, (Attendee)mDataObj));
		allowEmailCB.setEnabled(isEditable);
		// Turning off state saving stops Android from restoring a stale checked state when the
		// view is recreated, so the state always comes from AttendeeMessagingApi.
		allowEmailCB.setSaveEnabled(false);
		setTitleTextColor(allowEmailCB, context);
		
		// In read-only mode, an allowed option shows a checkmark and a disallowed one shows no box
		// at all, so the disabled checkbox reads as a plain label.
		if (!isEditable) {
			if (allowEmailCB.isChecked()) {
				allowEmailCB.setButtonDrawable(Theme.DrawableBuilder.with(context).res(R.drawable.checkmark_regular).build());
			}
			else {
				allowEmailCB.setButtonDrawable(null);
			}
		}
		
		CheckBox directMessageCB = (CheckBox) v.findViewById(R.id.allow_direct_message);
		directMessageCB.setText(getString(R.string.attendee_direct_message_allow));
		directMessageCB.setChecked(AttendeeMessagingApi.hasAllowedDirectMessages(context, (Attendee)mDataObj));
		// Same handling as the email checkbox, applied to the direct-message opt-in.
		directMessageCB.setEnabled(isEditable);
		directMessageCB.setSaveEnabled(false);
		setTitleTextColor(directMessageCB, context);
		
		if (!isEditable) {
			if (directMessageCB.isChecked()) {
				directMessageCB.setButtonDrawable(Theme.DrawableBuilder.with(context).res(R.drawable.checkmark_regular).build());
			}
			else {
				directMessageCB.setButtonDrawable(null);
			}
		}
		
		return v;
	}
	
	private void addMessagingButtons() {
		// The bar appears if the signed-in attendee holds at least one of the two permissions.
		// Each button therefore checks its own permission again when clicked.
		if (AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(getApplicationContext()) 
				|| AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(getApplicationContext())) {
			
			showBottomBar();
			LinearLayout barLayout = (LinearLayout) getView().findViewById(R.id.lin_bottom_bar);
			// Clearing the bar first keeps repeated calls from stacking duplicate buttons.
			barLayout.removeAllViews();
			BottomBarUtil.styleBottomBar(barLayout);
			
			String barText;
			BarItem.BarItemBuilder barBuilder;
			BarItem.BarItemBuilder item;
			
			barText = getString(R.string.email);
			barBuilder = new BarItem.BarItemBuilder(barText, null).onClickListener(new Runnable() {
				
				@Override
				public void run() {
					
					// The checks run in this order: sender permission, then whether the sender has
					// an email, then whether the receiver has an email, then the receiver's
					// opt-in. Only when all pass does the compose popup open.
					if (!AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(getApplicationContext())) {
						ViewUtil.showCroutonAlert(getActivity(), getString(R.string.attendee_email_no_permission));
					}
					else if (!AttendeeMessagingApi.getInstance().hasCurrentAttendeeEmail(getApplicationContext())) {
						// This case gets a dialog instead of a crouton, because the sender can fix
						// it by editing their own profile.
						final AlertDialog dialog =  new AlertDialog.Builder(getActivity())
								.setMessage(getString(R.string.attendee_email_sender_no_email))
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.attendee_edit_profile, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Opens the signed-in attendee's own details, passing
										// whether this fragment, or an ancestor, is shown as a
										// dialog.
										Attendee.launchDetailsActivity(getActivity(), AttendeeApi.getInstance().getCurrentAttendeeId(getApplicationContext()), Util.isFragmentOrAncestorShownAsDialog(AttendeeDetails_F.this));
									}
								}).create();

						dialog.show();
					}
					else if (!AttendeeMessagingApi.hasAttendeeEmail(getApplicationContext(), (Attendee)mDataObj)) {
						ViewUtil.showCroutonAlert(getActivity(), getString(R.string.attendee_email_receiver_no_email, mDataObj.name()));
					}
					else if (!AttendeeMessagingApi.hasAllowedEmailMessages(getApplicationContext(), (Attendee)mDataObj)) {
						ViewUtil.showCroutonAlert(getActivity(), getString(R.string.attendee_email_receiver_opted_out, mDataObj.name()));
					}
					else {
						// show the email popup and send the email
						showEmailPopup();
					}
				}
			});
			// addToBar returns a builder, and build must be called to finish the item.
			item = barBuilder.addToBar(barLayout);
			
            item.build();
			
			barText = getString(R.string.bottom_direct_message);
			barBuilder = new BarItem.BarItemBuilder(barText, null).onClickListener(new Runnable() {
				
				@Override
				public void run() {
					
					// Direct messages check only the sender's permission and the receiver's
					// opt-in; no email address is needed.
					if (!AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(getApplicationContext())) {
						ViewUtil.showCroutonAlert(getActivity(), getString(R.string.attendee_direct_message_no_permission));
					}
					else if (!AttendeeMessagingApi.hasAllowedDirectMessages(getApplicationContext(), (Attendee)mDataObj)) {
						ViewUtil.showCroutonAlert(getActivity(), getString(R.string.attendee_direct_message_receiver_opted_out, mDataObj.name()));
					}
					else {
						// show the direct messaging 
						DirectMessageConversation_Activity_Fragment.launch(getActivity(), mDataObj.serial(), Util.isTablet(getActivity()));
					}					
				}
			});
			item = barBuilder.addToBar(barLayout);
			
            item.build();
		}
		
	}
	
	private void showEmailPopup() {
		final View v = View.inflate(getActivity(), R.layout.message_popup, null);
		// The positive button gets a null listener here and a real one in onShow. Replacing the
		// button's own click listener keeps AlertDialog from dismissing the popup automatically,
		// so validation errors can leave it open.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.attendee_email_popup_title, mDataObj.name()))
		.setView(v)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.message_popup_send, null)
		.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface d) {
				Button fb = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				assert fb != null;
				fb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Nothing happens while offline, apart from what
						// internetConnectedOrCrouton shows.
						if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
							
							TextView body = (TextView) v.findViewById(R.id.message_body);
							String bodyStr = body.getText().toString().trim();
							// Only the body is required; an empty subject is still sent.
							if (TextUtils.isEmpty(bodyStr)) {
								body.setError(getString(R.string.attendee_email_body_mandatory));
							}
							else {
								final ProgressDialog progressDialog = new ProgressDialog(getActivity());
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setMessage(getString(R.string.attendee_email_sending));
								// The progress dialog cannot be cancelled, so it blocks further
								// input until sendEmail reports back.
								progressDialog.setCancelable(false);
								progressDialog.show();
																
								TextView subject = (TextView) v.findViewById(R.id.message_subject);
								String subjectStr = subject.getText().toString().trim();
								
								AttendeeMessagingApi.getInstance().sendEmail(getActivity(), mDataObj.serial(), 
										subjectStr, bodyStr, new OnFinishListener() {
									
									@Override
									public void onFinish(Boolean result) {
										progressDialog.dismiss();
										
										// On success both dialogs close. On failure only the
										// progress dialog closes, so the typed message stays in
										// the popup for another attempt.
										if (result) {
											dialog.dismiss();
											
											ViewUtil.displayInfoMsgOnUI(getActivity(), R.string.attendee_email_sent_success);
										}
										else {
											ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.attendee_email_sent_failed);
										}
									}
								});
							}
						}
					}
				});
			}
		});

		dialog.show();
	}
	
	@Override
	public void launchEditMode() {
		// GA analytics
		GATrackEvent("Edit", "AttendeeDetails", 0);
		
		Attendee.launchDetailsPageFromAttendeeSerial(this, getSerial(), true);
	}
	
	@Override
	protected int getEditBtnTextResId() {
		return R.string.attendee_edit_profile;
	}

	// stuff to handle modification (if enabled)
	@Override
	protected View getEditHeaderView(JSONObject styleObj) {
		// Builds the editable header with first and last name fields. saveProfile later finds
		// these through getFirstLayoutView of the HEADER adapter.
		View headerView = View.inflate(isBlurredBackgroundEnabled() ? new ContextThemeWrapper(getActivity(), R.style.Theme_AzimovTheme) : getActivity(), R.layout.attendee_edit_details_header, null);
		
		Attendee attendee = (Attendee) mDataObj;
		
		EditText editText;
		
		editText = (EditText) headerView.findViewById(R.id.first_name);
		editText.setText(attendee.firstName());
		// Focus starts on the first-name field.
		editText.requestFocus();
		
		editText = (EditText) headerView.findViewById(R.id.last_name);
		editText.setText(attendee.lastName());
		
		Reflect.setViewBackgroundDrawable(headerView, Theme.DrawableBuilder.with(getActivity()).res(R.color.detail_header_bg).build());
		
		int titleColor = Theme.GetColor.with(getActivity()).res(R.color.detail_header_textColor).getColor();
		((EditText) headerView.findViewById(R.id.first_name)).setTextColor(titleColor);
		((EditText) headerView.findViewById(R.id.last_name)).setTextColor(titleColor);
		
		// A "title" header has no picture, so mHeaderPictureView is cleared and the thumbnail
		// frame hidden. Any other type binds the thumbnail and loads it with initHeaderImage.
		if (getHeaderType(styleObj).equals("title")) {
			mHeaderPictureView = null;
			headerView.findViewById(R.id.detail_thumb_bg).setVisibility(View.GONE);
		}
		else {
			mHeaderPictureView = (ImageView) headerView.findViewById(R.id.thumb);
			initHeaderImage();
		}
		
		return headerView;
	}
		
	@Override
	public void saveProfile() {
		
		// Collects only the changed values, keyed by field name. attendeeCategory stays null
		// unless the category changed.
		Map<String, String> attendeeDataMap = new HashMap<String, String>();
		AttendeeCategory attendeeCategory = null;
		
		for (Map.Entry<Integer, Adapter> entry : mAdapters.entrySet()) {
			int groupPos = entry.getKey();
			Adapter innerAdapter = entry.getValue();
			
			if (innerAdapter instanceof DataExtensionAdapter) {
				DataExtensionAdapter dataExtensionAdapter = (DataExtensionAdapter)innerAdapter;
				String key = dataExtensionAdapter.getKey();
				TextView tv = dataExtensionAdapter.getTitleTV();
				
				String oldValue = mDataObj.getDataExtensionByKey(getActivity(), key);
				// When the adapter has no title TextView, the stored value is kept, and the
				// comparison below sees no change.
				String newValue = oldValue;
				
				if (tv != null) {
					newValue = tv.getText().toString().trim();
					
					// for URL fields, prepend "http://", if not present yet
					if (mDisplayedStyles.get(groupPos).equals(DetailsDisplay.EStyle.ACTION_WEB)) {
						if (!newValue.startsWith("http://") && !newValue.startsWith("https://")) {
							newValue = "http://" + newValue;
						}						
					}
				}
				
				// TextUtils.isEmpty treats null and "" alike, so a null stored value with an empty
				// entry counts as unchanged. Clearing a stored value puts the empty string into
				// the map.
				if ((TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue))
						|| (!TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(newValue) && oldValue.equals(newValue))) {
					// nothing was modified
				}
				else {
					attendeeDataMap.put(key, newValue);
				}
			}
			else if (mDisplayedStyles.get(groupPos).equals(DetailsDisplay.EStyle.HEADER)
					&& innerAdapter instanceof ViewAdapter) {
				ViewAdapter viewAdapter = (ViewAdapter) innerAdapter;
				
				View layoutView = viewAdapter.getFirstLayoutView();
				
				String oldFN = mDataObj.getDataExtensionByKey(getApplicationContext(), "first_name");
				String oldLN = mDataObj.getDataExtensionByKey(getApplicationContext(), "last_name");
				String newFN = ((EditText)layoutView.findViewById(R.id.first_name)).getText().toString().trim();
				String newLN = ((EditText)layoutView.findViewById(R.id.last_name)).getText().toString().trim();
				
				// A name is sent when at least one side is non-empty and the two differ. For
				// example, old "Ann" and new "" sends "" to clear it, while null and "" sends
				// nothing. The earlier empty checks stop a null oldFN from reaching equals.
				if ((!TextUtils.isEmpty(oldFN) || !TextUtils.isEmpty(newFN)) && ((!TextUtils.isEmpty(oldFN) && TextUtils.isEmpty(newFN)) || (TextUtils.isEmpty(oldFN) && !TextUtils.isEmpty(newFN)) || !oldFN.equals(newFN))) {
					attendeeDataMap.put("first_name", newFN);
				}
				
				if ((!TextUtils.isEmpty(oldLN) || !TextUtils.isEmpty(newLN)) && ((!TextUtils.isEmpty(oldLN) && TextUtils.isEmpty(newLN)) || (TextUtils.isEmpty(oldLN) && !TextUtils.isEmpty(newLN)) || !oldLN.equals(newLN))) {
					attendeeDataMap.put("last_name", newLN);
				}														
			}
			else if (mDisplayedStyles.get(groupPos).equals(DetailsDisplay.EStyle.ATTENDEE_CATEGORIES)
					&& innerAdapter instanceof ViewAdapter) {
				ViewAdapter viewAdapter = (ViewAdapter) innerAdapter;
				
				// Reads the last view of the section, which is the category content view whether
				// or not a section header came before it.
				View layoutView = viewAdapter.getLayoutView(viewAdapter.getCountViews() - 1);
				Spinner catSpinner = ((Spinner)layoutView.findViewById(R.id.spinner));
				attendeeCategory = (AttendeeCategory) catSpinner.getSelectedItem();				
								
				// check if the category changed
				AttendeeCategory oldAttCat = ((Attendee)mDataObj).getCategory(getActivity());
				// Keeping the same serial resets the category to null, so it is not sent; with no
				// stored category, any selection is sent.
				if (oldAttCat != null && oldAttCat.serial() == attendeeCategory.serial()) {
					attendeeCategory = null;
				}				
			}
			else if (mDisplayedStyles.get(groupPos).equals(DetailsDisplay.EStyle.ATTENDEE_MESSAGING)
					&& innerAdapter instanceof ViewAdapter) {
				ViewAdapter viewAdapter = (ViewAdapter) innerAdapter;
				
				// Each opt-in is sent as "1" or "0" only when it differs from the stored value.
				// The email opt-in uses the key allow_email, and the direct-message opt-in uses
				// allow_instant.
				CheckBox checkBox = (CheckBox) viewAdapter.getLayoutView(viewAdapter.getCountViews() - 1).findViewById(R.id.allow_email);
				boolean allowEmail = checkBox.isChecked();
				boolean wasAllowedEmail = AttendeeMessagingApi.hasAllowedEmailMessages(getApplicationContext(), (Attendee)mDataObj);
				if (allowEmail != wasAllowedEmail) {
					attendeeDataMap.put("allow_email", allowEmail ? "1" : "0");
				}
				
				checkBox = (CheckBox) viewAdapter.getLayoutView(viewAdapter.getCountViews() - 1).findViewById(R.id.allow_direct_message);
				boolean allowDirectMessage = checkBox.isChecked();
				boolean wasAllowedDirectMessage = AttendeeMessagingApi.hasAllowedDirectMessages(getApplicationContext(), (Attendee)mDataObj);
				if (allowDirectMessage != wasAllowedDirectMessage) {
					attendeeDataMap.put("allow_instant", allowDirectMessage ? "1" : "0");
				}
			}
		}
		
		// With nothing changed, edit mode closes without calling the backend.
		if (attendeeDataMap.isEmpty()) {
			// no changes were made, so stop editing
			closeEditMode();
		}
		else {
			// call the backend
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.saving));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// Progress updates are ignored; only the final result matters here.
			AttendeeApi.getInstance().updateAttendeeProfile(getActivity(), attendeeDataMap, attendeeCategory, new OnProgressListener() {
				
				@Override
				public void onProgressChange(long progress, long total) {
					
				}
			}, new OnFinishListener() {
				
				@Override
				public void onFinish(Boolean result) {
					
					// Only the dismissal of the progress dialog is posted through
					// Util.runOnUiThread.
					Util.runOnUiThread(getActivity(), new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
					
					
					// On failure edit mode stays open, so the user's edits remain for another save
					// attempt.
					if (result) {
						// editing should stop
						closeEditMode();
					}
					else {					
						ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.attendee_saving_failed);
					}
				}
			});
		}
		
	}
}
