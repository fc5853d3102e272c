package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.ViewUtil;

/**
 * Show the reminder dialog in which the user can select a reminder
 * 
 */
public class ReminderDialog_F extends AzimovListDialog_F {
	/**
	 * Argument key for the serial of the event
	 */
	public static final String KEY_EVENT_SERIAL = "event_serial";
	/**
	 * The value to make transparent view
	 */
	public static final int ALPHA = 40;

	/**
	 * The event object associated to the reminder
	 */
	public Event mEvent;

	/**
	 * The selected reminder
	 */
	public int mSelectedReminder;
	/**
	 * The configuration wide default reminder (the reminder for most events)
	 */
	protected int mDefaultReminder;
	/**
	 * String values for each reminder option
	 */
	protected String[] mReminderStrings;
	/**
	 * Int values for each reminder option
	 */
	protected int[] mReminderValues;

	/**
	 * Reference to the Dont Add to Calendar item (as it needs to be updated
	 * later)
	 */
	protected View mDontAddToCalendar;
	/**
	 * Reference to the Add Calendar item (as it needs to be updated later)
	 */
	protected View mAddToCalendar;
	/**
	 * Reference to the link that shows added to calendar "calendarname". Made a
	 * hyperlink to open the calendar
	 */
	protected View mCalendarLink;
	/**
	 * Reference to the separator for the calendar link row
	 */
	protected View mCalendarLinkSeparator;

	/**
	 * Indicates whether the item is added to the calendar
	 */
	protected boolean mIsAddedToCalendar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the returned view is the inflated layout itself.
		View view = inflater.inflate(R.layout.fragment_reminder, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// setPadding takes raw pixels, not dp.
		getListView().setPadding(10, 10, 10, 10);
		// Hide the clear button
		getView().findViewById(R.id.clear_btn).setVisibility(View.GONE);

		// remove the separator (color with zero alpha)
		getView().findViewById(R.id.separator).setBackgroundColor(8);

		// confirm button
		Button applyBtn = (Button) getView().findViewById(R.id.apply_btn);
		applyBtn.setText(R.string.done);

		applyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		getDialog().setTitle(R.string.reminders);

		// Initialize the mergeAdapter that contains our datasets
		MergeAdapter mergeAdapter = new MergeAdapter();

		// get extras
		int eventSerial = getArguments().getInt(KEY_EVENT_SERIAL, 0);
		// A missing argument falls back to serial 0.
		mEvent = new Event(eventSerial);

		// Initialize the reminders view
		initReminders(mergeAdapter);

		// Initialize the calendar options
		initCalendar(mergeAdapter);

		// empty item at the end of the list
		View emptyView = ViewUtil.makeEmptyListViewItem(getActivity(), 100);
		// Added last so it stays below both sections.
		mergeAdapter.addView(emptyView);

		// Set listview dataset
		setListAdapter(mergeAdapter);
	}

	/**
	 * Initialize the reminder section for this event. Reminders indicate how
	 * long before the session the user will be notified
	 * 
	 * @param mergeAdapter
	 *            The merge adapter to which this section is added
	 */
	protected void initReminders(MergeAdapter mergeAdapter) {
		// Section title
		View title = ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.session_reminder).getView();
		mergeAdapter.addView(title);

		// get the saved reminder
		mSelectedReminder = EventFavorites.getReminder(getActivity(), mEvent.serial());
		mDefaultReminder = EventFavorites.getDefaultReminder(getActivity());

		// Get the titles from resources
		mReminderStrings = getActivity().getResources().getStringArray(R.array.reminder_strings);
		mReminderValues = getActivity().getResources().getIntArray(R.array.reminder_values);

		// Position indexes both reminder_strings and reminder_values, so the two arrays must have
		// the same length and order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_title_checkmark, R.id.title, mReminderStrings) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// convertView may be reused, so a row can carry the checkmark state of an earlier
				// position.
				View view = super.getView(position, convertView, parent);

				//show the checkmark for the current selected reminder.
				ImageView checkmark = (ImageView) view.findViewById(R.id.checkmark);
				checkmark.setAlpha(255);
				// Show checkmark next to the current reminder
				if (mReminderValues[position] == mDefaultReminder) {
					checkmark.setVisibility(View.VISIBLE);

					// if the default value is selected, we use a different
					// logo. If not, we grey it.
					checkmark.setImageResource(R.drawable.checkmark_applyall);
					// With default 15 and selected 30, the 15 row shows a faded apply-all mark and
					// the 30 row a regular mark. ALPHA 40 of 255 is about 16% opacity.
					if (mSelectedReminder != mDefaultReminder) {
						checkmark.setAlpha(ALPHA);
					}
				} else {
					if (mReminderValues[position] == mSelectedReminder) {
						checkmark.setVisibility(View.VISIBLE);
						checkmark.setImageResource(R.drawable.checkmark_regular);
					} else {
						checkmark.setVisibility(View.INVISIBLE);
					}
				}

				// set the click listener
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onReminderSelected(position);
					}
				});
				return view;
			}
		};

		mergeAdapter.addAdapter(adapter);
	}

	protected void onReminderSelected(final int position) {
		// open confirm dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(mReminderStrings[position]);
		alert.setMessage(R.string.apply_to_all_message);
		alert.setCancelable(true);
		alert.create();
		// Positive applies to all events, neutral to this event only. Cancelling changes nothing.
		alert.setPositiveButton(R.string.all_events, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setReminder(position, true);
			}
		});
		alert.setNeutralButton(R.string.only_this_event, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setReminder(position, false);
			}
		});
		alert.show();
	}

	protected void setReminder(int position, boolean allEvents) {

		GATrackEvent("Set Reminder", null, 0);

		mSelectedReminder = mReminderValues[position];
		if (allEvents) {
			EventFavorites.setReminderToAllActiveEvents(getActivity(), mSelectedReminder, new EventFavorites.OnRemindersSetListener() {
				@Override
				public void onRemindersSet() {
					refreshFavoritesList();
				}
			});
			// Set right away rather than in onRemindersSet, so the redraw after this already shows
			// the new default.
			mDefaultReminder = mSelectedReminder;
		} else {
			EventFavorites.setReminder(getActivity(), mEvent, mSelectedReminder);
			// A single-event change refreshes at once; the all-events path refreshes only when its
			// callback runs.
			refreshFavoritesList();
		}

		((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Post a favorite changed event on the bus so that favorites lists get
	 * refreshed.
	 */
	protected void refreshFavoritesList() {
		BusProvider.getInstance().post(new UserData.OnFavoriteChanged("event", 0, 1, this));
	}

	/**
	 * Initialize the calendar section for this event. The user can add the
	 * event to the phone calendar
	 * 
	 * @param mergeAdapter
	 *            The merge adapter to which this section is added
	 */
	protected void initCalendar(MergeAdapter mergeAdapter) {

		// Section title
		View title = ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.add_to_calendar).getView();
		mergeAdapter.addView(title);

		// Add to calendar
		mIsAddedToCalendar = EventFavorites.isAddedToCalendar(getActivity(), mEvent);
		mDontAddToCalendar = View.inflate(getActivity(), R.layout.row_title_checkmark, null);
		TextView dontAddTitle = (TextView) mDontAddToCalendar.findViewById(R.id.title);
		dontAddTitle.setText(R.string.no_entry_in_calendar);

		mDontAddToCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddToCalendarChanged(false);
			}
		});
		
		

		
		mAddToCalendar = View.inflate(getActivity(), R.layout.row_title_checkmark, null);
		TextView addTitle = (TextView) mAddToCalendar.findViewById(R.id.title);
		addTitle.setText(R.string.add_this_to_calendar);
		mAddToCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddToCalendarChanged(true);
			}
		});

		mCalendarLink = View.inflate(getActivity(), R.layout.row_calendar_link, null);
		mCalendarLinkSeparator = ViewUtil.makeListSeparatorItem(getActivity());
		// Needs mCalendarLink and mCalendarLinkSeparator already created. It sets their initial
		// visibility before they are added to the adapter.
		updateCalendarInfo();

		// add the items
		mergeAdapter.addView(mDontAddToCalendar);
		mergeAdapter.addView(ViewUtil.makeListSeparatorItem(getActivity()));
		mergeAdapter.addView(mAddToCalendar);
		
		// The link rows are always added; updateCalendarInfo only toggles their visibility.
		mergeAdapter.addView(mCalendarLinkSeparator);
		mergeAdapter.addView(mCalendarLink);
	}

	protected void onAddToCalendarChanged(final boolean addToCalendar) {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if (addToCalendar) {
			alert.setTitle(R.string.add_this_to_calendar);
			alert.setMessage(R.string.add_all_to_calendar);
		} else {
			alert.setTitle(R.string.no_entry_in_calendar);
			alert.setMessage(R.string.remove_all_from_calendar);
		}
		alert.setCancelable(true);
		alert.create();
		alert.setPositiveButton(R.string.all_events, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setAddToCalendar(addToCalendar, true);
			}
		});
		alert.setNeutralButton(R.string.only_this_event, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setAddToCalendar(addToCalendar, false);
			}
		});
		alert.show();
	}

	/**
	 * mIsAddedToCalendar changes only inside the callbacks, so the rows keep the old state until
	 * the calendar operation reports back.
	 */
	protected void setAddToCalendar(boolean addToCalendar, boolean allEvents) {

		GATrackEvent("Add to calendar", null, 0);

		if (addToCalendar) {
			if (allEvents) {
				EventFavorites.OnEventsAddedToCalendarListener listener = new EventFavorites.OnEventsAddedToCalendarListener() {

					@Override
					public void onEventsAddedToCalendar() {
						mIsAddedToCalendar = true;
						// Only the all-events choices store a default; single-event changes leave
						// it as it was.
						EventFavorites.setDefaultAddToCalendar(getActivity(), true);
						updateCalendarInfo();
					}
				};
				EventFavorites.addAllActiveEventsToCalendar(getActivity(), listener);
			} else {
				EventFavorites.OnEventsAddedToCalendarListener listener = new EventFavorites.OnEventsAddedToCalendarListener() {

					@Override
					public void onEventsAddedToCalendar() {
						mIsAddedToCalendar = true;
						updateCalendarInfo();
					}
				};
				EventFavorites.addEventsToCalendar(getActivity(), listener, mEvent);
			}
		} else {
			if (allEvents) {
				EventFavorites.OnEventsRemovedFromCalendarListener listener = new EventFavorites.OnEventsRemovedFromCalendarListener() {

					@Override
					public void onEventsRemovedFromCalendar() {
						mIsAddedToCalendar = false;
						EventFavorites.setDefaultAddToCalendar(getActivity(), false);
						updateCalendarInfo();
					}
				};
				EventFavorites.removeAllActiveEventsFromCalendar(getActivity(), listener);
			} else {
				EventFavorites.OnEventsRemovedFromCalendarListener listener = new EventFavorites.OnEventsRemovedFromCalendarListener() {

					@Override
					public void onEventsRemovedFromCalendar() {
						mIsAddedToCalendar = false;
						updateCalendarInfo();
					}
				};
				EventFavorites.removeEventFromCalendar(getActivity(), listener, mEvent);
			}
		}
	}

	/**
	 * Update the text / checkmarks for the calendar
	 */
	protected void updateCalendarInfo() {

		// Check / uncheck
		ImageView dontAddCheckmark = (ImageView) mDontAddToCalendar.findViewById(R.id.checkmark);
		ImageView addCheckmark = (ImageView) mAddToCalendar.findViewById(R.id.checkmark);

		// We have to check the default setting for adding to calendar. If the
		// current setting is
		// different (so the default was changed by the current action, we must
		// diff the
		// checkmark (not default but selected).
		Boolean defaultAddToCalendar = EventFavorites.getDefaultAddToCalendar(getActivity());
		// A null default means none is stored, so the chosen row gets a regular mark rather than
		// apply-all.
		if (defaultAddToCalendar != null) {

			// different. Highlight the user selection (act as the default so
			// cross is dark)
			if (defaultAddToCalendar && !mIsAddedToCalendar) {
				toggleCheckmarksDefaultSelectedDiff(addCheckmark, dontAddCheckmark);
			} else if (!defaultAddToCalendar && mIsAddedToCalendar) {
				toggleCheckmarksDefaultSelectedDiff(dontAddCheckmark, addCheckmark);
			} else {
				if (defaultAddToCalendar) {
					toggleCheckmarks(addCheckmark, dontAddCheckmark, true);
				} else {
					toggleCheckmarks(dontAddCheckmark, addCheckmark, true);
				}
			}
		} else {
			if (mIsAddedToCalendar) {
				toggleCheckmarks(addCheckmark, dontAddCheckmark, false);
			} else {
				toggleCheckmarks(dontAddCheckmark, addCheckmark, false);
			}
		}

		// handle the link to the calendar (display if the event is in the
		// calendar) make it
		// a link that opens the calendar in the date of the event
		if (mIsAddedToCalendar) {
			String calName = EventFavorites.getCalendarName(getActivity(), mEvent);
			TextView calendarName = (TextView) mCalendarLink.findViewById(R.id.title);
			calendarName.setText(getString(R.string.added_to_calendar, calName));
			// The click target is reset on each update and always opens the event in the calendar.
			mCalendarLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventFavorites.openEventInCalendar(getActivity(), mEvent);
				}
			});

			mCalendarLink.setVisibility(View.VISIBLE);
			mCalendarLinkSeparator.setVisibility(View.VISIBLE);
		} else {
			mCalendarLink.setVisibility(View.GONE);
			mCalendarLinkSeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggle checkmarks. To show or hide the checkbox and set the opacity. Set
	 * custom icon checkmark (applyall) if it's same as the default.
	 * 
	 * @param checkmarkToShow
	 * @param checkmarkToHide
	 * @param applyAll
	 *            is a boolean which describes if the checkmark applies to all
	 *            items, or to just this item
	 */
	protected void toggleCheckmarks(ImageView checkmarkToShow, ImageView checkmarkToHide, boolean applyAll) {
		checkmarkToShow.setVisibility(View.VISIBLE);
		if (applyAll) {
			checkmarkToShow.setImageResource(R.drawable.checkmark_applyall);
		} else {
			checkmarkToShow.setImageResource(R.drawable.checkmark_regular);
		}
		// Restores full opacity, since toggleCheckmarksDefaultSelectedDiff may have faded this
		// same view to ALPHA.
		checkmarkToShow.setAlpha(255);
		checkmarkToHide.setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggle checkmarks when different. It shows a greyed custom checkmark for
	 * default (always applyall), and bright regular checkmark for selected.
	 * 
	 * @param checkmarkDefault
	 * @param checkMarkSelected
	 */
	protected void toggleCheckmarksDefaultSelectedDiff(ImageView checkmarkDefault, ImageView checkMarkSelected) {

		// current selected
		checkMarkSelected.setVisibility(View.VISIBLE);
		checkMarkSelected.setImageResource(R.drawable.checkmark_regular);

		// show default as grey
		checkmarkDefault.setVisibility(View.VISIBLE);
		// In this mode both marks stay visible, unlike toggleCheckmarks, which hides one.
		checkmarkDefault.setImageResource(R.drawable.checkmark_applyall);
		checkmarkDefault.setAlpha(ALPHA);
	}

	@Override
	protected void initGA() {
		mGAPageUri = Model.getPid(getActivity()) + "/Reminder Picker";
		mGATrackPage = true;
	}

}
