/*
 * Binds each event row from a cursor into a list row. bindView reads every needed column and
 * applies the access restriction and section headers on the calling thread. It then starts a new
 * thread for the rest of the row: image, time, name, subtitle, registration, Eventbrite,
 * favorites, distance, highlight, reminders, quick play, tickets and friends count. A token map
 * keyed by holder lets only the newest bind of a recycled row fill it, and locking on the holder
 * stops two tasks for one row from running together. Flags set through the public setters before
 * binding decide which parts appear, and newInstance can swap in a configured subclass.
 */
package com.selbero.azimov.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.EventbriteApi.TicketAvailability;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.RegistrationSession.RegistrationStatus;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.Restrictions.EventRestrictionStatus;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.ViewUtil.MakeSectionHeaderItem;
import com.selbero.azimov.view.ViewHolder;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row adapter for events; a subclass chosen through newInstance must keep the four-argument public
 * constructor.
 */
public class EventAdapter extends RowAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "EventAdapter";

	/**
	 * Host fragment, passed to favorite status lookups and to venue navigation from the Eventbrite
	 * rush dialog.
	 */
	protected Fragment mFragment;
	/**
	 * Analytics page path, stored as a tag on each favorite button.
	 */
	protected String mGAPageUri;
	/**
	 * When true, rows show date and time through Event.getDateTimeFormatted; otherwise they use
	 * Event.getTimeFormatted.
	 */
	protected boolean mUseDateTimeFormat = false;
	protected boolean mShowDaySectionHeader = false; // check setShowDaySectionHeader method
	/**
	 * Only used when the day header flag is false, since setHeader tests the day flag first and
	 * treats the two as if/else.
	 */
	protected boolean mShowNameIndexSectionHeader = false; // check setShowNameIndexSectionHeader method
	protected boolean mShowMainHeader = false; // check setShowMainHeader method
	protected boolean mShowReminders = false; // check setShowReminders method
	protected boolean mShowFriendsCount = true; // check setShowFriendsCount method
	/**
	 * In time-and-place mode the name and date views swap contents and the thumbnail, registration
	 * text and event subtitle are dropped. Eventbrite shows as a button instead of status text.
	 */
	protected boolean mTimeAndPlace = false; // check setTimeAndPlace method
	protected boolean mShowFavorites = true; // check setShowFavorites method

	/**
	 * Null or empty makes the main header use the configured search header title, falling back to
	 * the WhatsOn string.
	 */
	protected String mMainHeaderTitle = null; // check setMainHeaderTitle method

	// Latest bind token per row holder; only the matching background task may populate the row.
	private final Map<ViewHolder, Object> mBindTokens = Collections.synchronizedMap(new WeakHashMap<ViewHolder, Object>());

	/**
	 * Uses the class named by the CONFIG_event_adapter_class setting, or this class when that
	 * setting is empty.
	 */
	public static EventAdapter newInstance(Fragment fragment, Cursor cursor, OnClickListener itemClickListener, String GAPageUri) {

		EventAdapter adaptor = null;
		try {

			String customEventAdapterClass = Settings.getString("CONFIG_event_adapter_class", null);
			if (TextUtils.isEmpty(customEventAdapterClass)) {
				adaptor = new EventAdapter(fragment, cursor, itemClickListener, GAPageUri);
			}
			else {
				// The configured class must have a public constructor taking exactly Fragment,
				// Cursor, OnClickListener and String, in that order, or getConstructor throws.
				Class<?> eventAdapterClass = Util.getClassFromString(customEventAdapterClass);
				Constructor<?> eventAdapterConstructor = eventAdapterClass.getConstructor(new Class[] { Fragment.class, Cursor.class, OnClickListener.class,
						String.class });
				// A configured class that is not an EventAdapter fails this cast and, like any
				// other exception here, ends up in the fallback below.
				adaptor = (EventAdapter) eventAdapterConstructor.newInstance(new Object[] { fragment, cursor, itemClickListener, GAPageUri });
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			// error... instantiate the default instance instead
			adaptor = new EventAdapter(fragment, cursor, itemClickListener, GAPageUri);
		}

		// Never null: every path builds either the configured adapter or the default one.
		return adaptor;

	}

	/**
	 * The fragment must already be attached, since its activity is used for the base adapter and
	 * for dialogs and navigation started from rows.
	 */
	public EventAdapter(Fragment fragment, Cursor cursor, OnClickListener itemClickListener, String GAPageUri) {
		super(fragment.getActivity(), cursor, itemClickListener);
		mActivity = fragment.getActivity();
		mFragment = fragment;
		mGAPageUri = GAPageUri;
	}

	/**
	 * Sets the reminders to visible
	 */
	public void setShowReminders() {
		mShowReminders = true;
	}

	/**
	 * Sets the reminders to hidden
	 */
	public void setHideReminders() {
		mShowReminders = false;
	}

	/**
	 * Sets the friends count to visible
	 */
	public void setShowFriendsCount() {
		mShowFriendsCount = true;
	}

	/**
	 * Sets the friends count to hidden
	 */
	public void setHideFriendsCount() {
		mShowFriendsCount = false;
	}

	/**
	 * Sets the day section header
	 * 
	 * @param show
	 */
	public void setShowDaySectionHeader(boolean show) {
		mShowDaySectionHeader = show;
	}

	/**
	 * Sets the nameIndex section header
	 * 
	 * @param show
	 */
	public void setShowNameIndexSectionHeader(boolean show) {
		mShowNameIndexSectionHeader = show;
	}

	/**
	 * Sets the main header
	 * 
	 * @param show
	 */
	public void setShowMainHeader(boolean show) {
		mShowMainHeader = show;
	}

	/**
	 * Sets the time and place mode of the row
	 * 
	 * @param timeAndPlace
	 */
	public void setTimeAndPlace(boolean timeAndPlace) {
		mTimeAndPlace = timeAndPlace;
	}

	/**
	 * Sets the main header title
	 * 
	 * @param title
	 */
	public void setMainHeaderTitle(String title) {
		mMainHeaderTitle = title;
	}

	/**
	 * Every row uses the same layout whatever the cursor holds; a subclass can override this to
	 * vary it.
	 */
	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.event_row;
	}

	/**
	 * Gets the event
	 * 
	 * @param view
	 * @return
	 */
	public static Event getEventFromViewTag(View view) {
		// An Integer tag becomes a new Event built from that serial, and an Event tag is returned
		// as is. A Long tag or no tag gives null, though getEventSerialFromViewTag accepts Long.
		Event event = null;
		Object tag = view.getTag();
		if (tag != null) {
			if (tag instanceof Integer) {
				event = new Event((Integer) tag);
			}
			else if (tag instanceof Event) {
				event = (Event) tag;
			}
		}
		return event;
	}

	/**
	 * Gets the event serial
	 * 
	 * @param view
	 * @return
	 */
	public static long getEventSerialFromViewTag(View view) {
		// Stays 0 when the view has no tag or a tag of another type, so callers get 0 for "no
		// event".
		long event_serial = 0;
		Object tag = view.getTag();
		if (tag != null) {
			if (tag instanceof Integer) {
				event_serial = (Integer) tag;
			}
			else if (tag instanceof Long) {
				event_serial = (Long) tag;
			}
			else if (tag instanceof Event) {
				event_serial = ((Event) tag).serial();
			}
		}
		return event_serial;
	}

	/**
	 * All columns are read here, while the cursor sits on this row; the background task below gets
	 * only copied values, not the cursor.
	 */
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// The holder lives under its own tag key, apart from the plain tag that the static serial
		// and event getters read.
		final ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_view_holder_id);
		final int eventSerial = cursor.getInt(Event.getProjectionEvents().index("_id"));
		final String eventName = cursor.getString(Event.getProjectionEvents().index("event.name"));
		final String eventTimeStart = cursor.getString(Event.getProjectionEvents().index("event.time_start"));
		final String eventTimeStop = cursor.getString(Event.getProjectionEvents().index("event.time_stop"));
		final String eventTimeDisplay = cursor.getString(Event.getProjectionEvents().index("event.time_display"));
		// A column value of 1 reads as true; any other value, including 0, reads as false.
		boolean eventShowWhatson = cursor.getInt(Event.getProjectionEvents().index("event.show_whatson")) == 1;
		final String eventPictureUrl = cursor.getString(Event.getProjectionEvents().index("event.picture_url"));
		final String eventSubtitle = cursor.getString(Event.getProjectionEvents().index("event.subtitle"));
		final String eventAccessRestriction = cursor.getString(Event.getProjectionEvents().index("event.access_restriction"));
		final String eventAccessEffect = cursor.getString(Event.getProjectionEvents().index("event.access_effect"));
		final String eventRegistrationRequirement = cursor.getString(Event.getProjectionEvents().index("event.registration_requirement"));
		final String eventOriginalSerial = cursor.getString(Event.getProjectionEvents().index("event.original_serial"));
		boolean isHighlighted = cursor.getInt(Event.getProjectionEvents().index("event.display_style")) == 1;

		// The projection index is checked first because these link columns may be absent; a
		// negative index leaves the link null.
		final int musicLinkIndex = Event.getProjectionEvents().index("music_link");
		final String musicLink = musicLinkIndex > -1 ? cursor.getString(musicLinkIndex) : null;
		final int videoLinkIndex = Event.getProjectionEvents().index("video_link");
		final String videoLink = videoLinkIndex > -1 ? cursor.getString(videoLinkIndex) : null;

		final String ticketsUrl = cursor.getString(Event.getProjectionEvents().index("event.tickets_url"));

		// -------------------------------------------------------------
		// Get background color value
		// -------------------------------------------------------------
		final String[] eventCategoryBgColor = new String[] { null };
		// The one-element array lets the try blocks assign the color while the reference stays
		// final for the background task. Both column names are tried: a second read that succeeds
		// overwrites the first, and a read that throws keeps the earlier value.
		if (Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false)) {

			try {
				eventCategoryBgColor[0] = cursor.getString(Event.getProjectionEvents().index(
						"main_event_category__background_color"));
			}
			catch (Exception e) {
			}

			try {
				eventCategoryBgColor[0] = cursor.getString(Event.getProjectionEvents().index(
						"main_event_category.background_color"));
			}
			catch (Exception e) {
			}

		}

		// -------------------------------------------------------------
		// Get the venue label name
		// -------------------------------------------------------------
		final long eventVenueSerial = cursor.getLong(Event.getProjectionEvents().index("venue.serial"));
		final String eventVenueAddress = cursor.getString(Event.getProjectionEvents().index("venue.address_street"));
		final Double eventVenueGpsLat = cursor.getDouble(Event.getProjectionEvents().index("venue.gps_lat"));
		final Double eventVenueGpsLon = cursor.getDouble(Event.getProjectionEvents().index("venue.gps_long"));

		String venueName = cursor.getString(Event.getProjectionEvents().index("venue.name"));
		final String mainVenueName = cursor.getString(Event.getProjectionEvents().index("main_parent.name"));
		final String eventVenueName;

		// Example: venue "Hall" with parent "Center" gives "Hall - Center". An empty venue name
		// gives the VenueTBA string even when a parent name exists.
		if (TextUtils.isEmpty(venueName)) {
			eventVenueName = context.getString(R.string.VenueTBA);
		}
		else if (TextUtils.isEmpty(mainVenueName)) {
			eventVenueName = venueName;
		}
		else {
			eventVenueName = venueName + " - " + mainVenueName;
		}

		// -------------------------------------------------------------
		// Get the eventbrite id
		// -------------------------------------------------------------
		final String eventbriteId;
		// The Eventbrite column is read only when the feature is on; otherwise the id is null and
		// the background task skips Eventbrite.
		if (EventbriteApi.isEnabled()) {
			eventbriteId = cursor.getString(Event.getProjectionEvents().index("event.eventbrite_id"));
		}
		else {
			eventbriteId = null;
		}

		// -------------------------------------------------------------

		// set view tag
		setViewTag(view, eventSerial);

		// use restriction algorithm
		final EventRestrictionStatus restrictionStatus = setEventRestrictionStatus(view, context, holder, eventAccessRestriction, eventAccessEffect);

		// row header
		setHeader(view, cursor);

		// prepare views and data in a separate thread
		final boolean showWhatson = eventShowWhatson;
		// These final copies let the anonymous Runnable capture values that start as non-final
		// locals, such as the whatson and highlight flags.
		final String venueNameForSubtitle = eventVenueName;
		final String eventbriteIdForTickets = eventbriteId;
		final boolean highlighted = isHighlighted;
		final String musicLinkForPlay = musicLink;
		final String videoLinkForPlay = videoLink;

		// A fresh token replaces any earlier one for this holder. A task queued for the row's
		// previous cursor position then finds a mismatch and does nothing.
		final Object bindToken = new Object();
		mBindTokens.put(holder, bindToken);
		final Runnable bindTask = new Runnable() {

			@Override
			public void run() {

				// Set the event image
				setThumbnail(context, holder, eventPictureUrl);

				// Set the event date and time
				setDatetime(context, eventTimeStart, eventTimeStop, showWhatson, eventTimeDisplay, holder);

				// Set the event name
				setEventName(holder, eventName);

				// Set the subtitle, or the venue name
				setSubtitle(restrictionStatus, holder, context, eventSubtitle, venueNameForSubtitle);

				// Registration runs before Eventbrite because both write to the same registration
				// view, so the later Eventbrite step sets that view's final state in list mode.
				// The returned status also feeds the favorite button's registration state.
				RegistrationStatus registrationSessionStatus = setRegistrationStatus(holder, eventRegistrationRequirement, context, eventOriginalSerial);

				// Set the eventbrite button if eventbrite feature is enabled
				if (EventbriteApi.isEnabled()) {
					setEventbrite(holder, eventbriteIdForTickets, eventTimeStart, eventVenueSerial);
				}

				// Set favorites
				setFavorite(registrationSessionStatus, holder, restrictionStatus, eventSerial, eventCategoryBgColor[0]);

				// Set distance if available
				setDistance(eventVenueGpsLat, eventVenueGpsLon, eventVenueAddress, context, holder);

				// Highlight the event row if the event is marked as highlighted
				setHighlightedEvent(holder, highlighted);

				// Set the reminders
				setReminders(holder, eventTimeStart, eventSerial, context);

				// Set quick play
				setQuickPlay(context, holder, musicLinkForPlay, videoLinkForPlay, eventName);

				// Set the tickets link
				setTickets(ticketsUrl, holder, context);

				// Set friends count
				int friendsCount = 0;
				// Friend counts are looked up only when schedule sharing is enabled; otherwise the
				// count stays zero and is hidden.
				if (ShareMySchedule.isEnabled(context)) {
					friendsCount = ShareMySchedule.getInstance(context).getFriendsCountByEvent(eventSerial);
				}
				setFriendsCount(holder, friendsCount);

			}

		};
		// Each bind starts its own thread, so image, Eventbrite and friend lookups do not run
		// inside the binding call.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// One task at a time per row; a task superseded by a newer bind of the row is skipped.
				synchronized (holder) {
					// The identity check runs inside the lock. A stale task is skipped, and a
					// newer task for the same row waits until a running one ends and then
					// overwrites its results.
					if (mBindTokens.get(holder) == bindToken) {
						bindTask.run();
					}
				}
			}

		}).start();

	}

	/**
	 * Sets the event restriction status of the event row
	 * 
	 * @param view
	 * @param context
	 * @param holder
	 * @param eventAccessRestriction
	 * @param eventAccessEffect
	 * @return
	 */
	protected EventRestrictionStatus setEventRestrictionStatus(View view, Context context, ViewHolder holder, String eventAccessRestriction,
			String eventAccessEffect) {
		// The status comes from the row's access restriction and access effect columns.
		EventRestrictionStatus restrictionStatus = Restrictions.getEventRestrictionStatus(context, eventAccessRestriction, eventAccessEffect);
		// These layout params are edited in place in each case below.
		ViewGroup.LayoutParams layoutParams = holder.getView(R.id.content_layout).getLayoutParams();
		switch (restrictionStatus) {
			// Normal rows hide the disabled overlay, take the regular click listener and wrap
			// their content height.
			case NORMAL:
				holder.getView(R.id.layer_disable).setVisibility(View.GONE);
				getContentLayout(view).setOnClickListener(mItemClickListener);
				view.setVisibility(View.VISIBLE);
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				break;
			// Hidden rows are gone with zero height so they take no space; their overlay and click
			// listener are left as a previous bind set them.
			case HIDDEN:
				view.setVisibility(View.GONE);
				layoutParams.height = 0;
				break;
			// Disabled rows show the overlay, send clicks to mItemClickListenerDisabled and fill
			// the parent's height.
			case DISABLED:
				holder.getView(R.id.layer_disable).setVisibility(View.VISIBLE);
				getContentLayout(view).setOnClickListener(mItemClickListenerDisabled);
				view.setVisibility(View.VISIBLE);
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				break;
		}
		// Returned so the subtitle and favorite steps can show the restricted state.
		return restrictionStatus;
	}

	/**
	 * Creates the main header or section header
	 * 
	 * @param view
	 * @param cursor
	 */
	protected void setHeader(View view, Cursor cursor) {
		// The header container is optional in the layout; a row without it gets no headers.
		LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.event_row_header_layout);
		if (headerLayout != null) {

			// Cleared on every bind because a recycled row may still hold headers from an earlier
			// position.
			headerLayout.setVisibility(View.GONE);
			headerLayout.removeAllViews();

			// The main header goes only on the first row (position 0 or less), above any section
			// header added below in the same container.
			if (mShowMainHeader && cursor.getPosition() <= 0) {

				// get main title
				String headerTitle;
				if (TextUtils.isEmpty(mMainHeaderTitle)) {
					headerTitle = Settings.getString("SEMANTICS_search_event_header_M", mContext.getString(R.string.WhatsOn));
				}
				else {
					headerTitle = mMainHeaderTitle;
				}

				MakeSectionHeaderItem makeSectionHeaderItem = MakeSectionHeaderItem.with(mContext, headerTitle);
				makeSectionHeaderItem.sidePadding(mSideMargin);

				// Rows using the details theme pass the details_ prefix to the header builder.
				if (mUseDetailsTheme) {
					makeSectionHeaderItem.prefix("details_");
				}

				View sectionHeader = makeSectionHeaderItem.getView();
				headerLayout.addView(sectionHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				headerLayout.setVisibility(View.VISIBLE);

			}

			// show event sticky per day
			if (mShowDaySectionHeader) {

				final int curPos = cursor.getPosition();
				final String curTimeStart = cursor.getString(Event.getProjectionEvents().index("event.time_start"));
				boolean show = false;

				if (curPos <= 0) {
					show = true;
				}
				else {
					// The cursor is moved to the previous row for comparison and then back to
					// curPos, so it is left where the adapter placed it.
					cursor.moveToPosition(curPos - 1);
					String prevTimeStart = cursor.getString(Event.getProjectionEvents().index("event.time_start"));
					// A missing start time on either row sets the header decision to true, but a
					// header is only added if this row has a start time.
					if (TextUtils.isEmpty(curTimeStart) || TextUtils.isEmpty(prevTimeStart)) {
						show = true;
					}
					else {
						// Days are compared as yyyy.MM.dd strings in the festival time zone.
						// Example: rows starting at 23:30 and 00:30 festival time give different
						// day strings, so the second row gets a header though they are an hour
						// apart.
						String curDay = getEventDay(DateUtil.datetime_from_iso(curTimeStart));
						String prevDay = getEventDay(DateUtil.datetime_from_iso(prevTimeStart));
						if (!prevDay.equalsIgnoreCase(curDay)) {
							show = true;
						}
					}
					cursor.moveToPosition(curPos);
				}

				if (show && !TextUtils.isEmpty(curTimeStart)) {
					// The visible label uses the configurable display pattern, not the comparison
					// format.
					String curDay = getFavoritesEventsDayHeader(DateUtil.datetime_from_iso(curTimeStart));
					headerLayout.addView(MakeSectionHeaderItem.with(mContext, curDay).sidePadding(mSideMargin).getView(), new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					headerLayout.setVisibility(View.VISIBLE);
				}

			}
			// show event sticky header by name index
			else if (mShowNameIndexSectionHeader) {

				final int curPos = cursor.getPosition();
				final String curNameIndex = cursor.getString(Event.getProjectionEvents().index("event.name_index"));
				boolean show = false;

				if (curPos <= 0) {
					show = true;
				}
				else {
					cursor.moveToPosition(curPos - 1);
					String prevNameIndex = cursor.getString(Event.getProjectionEvents().index("event.name_index"));
					// After the first row, a header needs both indexes non-empty and different,
					// ignoring case. Example: "a" after "A" adds nothing, while "B" after "A" adds
					// a "B" header.
					if (!TextUtils.isEmpty(prevNameIndex) && !TextUtils.isEmpty(curNameIndex) && !prevNameIndex.equalsIgnoreCase(curNameIndex)) {
						show = true;
					}
					cursor.moveToPosition(curPos);
				}

				// An empty index gives no header even on the first row.
				if (show && !TextUtils.isEmpty(curNameIndex)) {
					headerLayout.addView(MakeSectionHeaderItem.with(mContext, curNameIndex).sidePadding(mSideMargin).getView(), new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					headerLayout.setVisibility(View.VISIBLE);
				}

			}

		}
	}

	/**
	 * Sets the thumbnail image
	 * 
	 * @param context
	 * @param holder
	 * @param eventPictureUrl
	 */
	protected void setThumbnail(Context context, ViewHolder holder, String eventPictureUrl) {
		// The thumbnail shows only when the setting is on (default true) and the row is not in
		// time-and-place mode; otherwise its whole layout is hidden.
		if (Settings.getBoolean("CONFIG_show_event_row_thumbnail", true) && !mTimeAndPlace) {
			populateImageView(context, (ImageView) holder.getView(R.id.thumbnail), eventPictureUrl, ViewUtil
					.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EVENT));
		}
		else {
			populateVisibleView(holder.getView(R.id.thumbnail_layout), false);
		}
	}

	/**
	 * Set quick play for event row is enabled
	 * 
	 * @param context
	 * @param holder
	 * @param musicLink
	 * @param videoLink
	 * @param name
	 */
	protected void setQuickPlay(final Context context, ViewHolder holder, final String musicLink, final String videoLink, final String name) {
		// Quick play needs at least one non-empty music or video link.
		boolean canPlay = true;
		if (TextUtils.isEmpty(musicLink) && TextUtils.isEmpty(videoLink)) {
			canPlay = false;
		}

		if (!canPlay) {
			populateVisibleView(holder.getView(R.id.thumbnail_quick_play), false);
			// The thumbnail listener is removed so a recycled row that played an earlier event's
			// link stops doing so.
			holder.getView(R.id.thumbnail).setOnClickListener(null);
			return;
		}
		else {
			populateVisibleView(holder.getView(R.id.thumbnail_quick_play), true);
		}

		// The play badge appears whenever a link exists, but the thumbnail becomes clickable only
		// when this setting is on.
		if (Settings.getBoolean("CONFIG_enable_quick_play_schedule_list_play", false)) {
			holder.getView(R.id.thumbnail).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Video wins over music. Music plays only when the context is Azimov_Activity;
					// otherwise the click does nothing.
					if (!TextUtils.isEmpty(videoLink)) {
						Index.quickPlayVideo(mActivity, videoLink);
					}
					else if (context instanceof Azimov_Activity) {
						((Azimov_Activity) context).quickPlayMusic(musicLink, name, null);
					}
				}

			});
		}
	}

	/**
	 * Sets the date time
	 * 
	 * @param context
	 * @param eventTimeStart
	 * @param eventTimeStop
	 * @param eventShowWhatson
	 * @param eventTimeDisplay
	 * @param holder
	 */
	protected void setDatetime(Context context, String eventTimeStart, String eventTimeStop, boolean eventShowWhatson, String eventTimeDisplay,
			ViewHolder holder) {

		String timeFormatted;
		if (mUseDateTimeFormat) {
			timeFormatted = Event.getDateTimeFormatted(context, eventTimeStart, eventTimeStop, eventShowWhatson, eventTimeDisplay);
		}
		else {
			timeFormatted = Event.getTimeFormatted(context, eventTimeStart, eventTimeStop, eventShowWhatson, eventTimeDisplay);
		}
		// In time-and-place mode the formatted time goes into the name view, mirroring
		// setEventName, which puts the name into the date view.
		populateTextView(((TextView) holder.getView(mTimeAndPlace ? R.id.name : R.id.date)), timeFormatted);

	}

	/**
	 * Sets the event name
	 * 
	 * @param holder
	 * @param eventName
	 */
	protected void setEventName(ViewHolder holder, String eventName) {
		populateTextView((((TextView) holder.getView(mTimeAndPlace ? R.id.date : R.id.name))), eventName);
	}

	/**
	 * Sets the subtitle
	 * 
	 * @param restrictionStatus
	 * @param holder
	 * @param context
	 * @param eventSubtitle
	 * @param venueNameForSubtitle
	 */
	protected void setSubtitle(EventRestrictionStatus restrictionStatus, ViewHolder holder, Context context, String eventSubtitle,
			String venueNameForSubtitle) {
		// Any non-normal status, hidden included, shows the access restriction message instead of
		// a subtitle or venue.
		if (restrictionStatus != EventRestrictionStatus.NORMAL) {
			// disabled event
			populateTextView(((TextView) holder.getView(R.id.subtitle)), context.getString(R.string.access_restriction_msg));
		}
		else if (!mTimeAndPlace && !TextUtils.isEmpty(eventSubtitle)) {
			// Outside time-and-place mode a non-empty subtitle wins. Otherwise the venue label
			// from bindView fills the line, including in time-and-place mode.
			populateTextView(((TextView) holder.getView(R.id.subtitle)), eventSubtitle);
		}
		else {
			populateTextView(((TextView) holder.getView(R.id.subtitle)), venueNameForSubtitle);
		}
	}

	/**
	 * Sets the registration status
	 * 
	 * @param holder
	 * @param eventRegistrationRequirement
	 * @param context
	 * @param eventOriginalSerial
	 * @return the registration status of the event
	 */
	protected RegistrationStatus setRegistrationStatus(ViewHolder holder, String eventRegistrationRequirement, Context context, String eventOriginalSerial) {
		RegistrationStatus registrationSessionStatus = null;
		TextView registrationTV = (TextView) holder.getView(R.id.event_registration);
		// Only the exact string "1" marks registration as required.
		if (eventRegistrationRequirement != null && eventRegistrationRequirement.equals("1")) {
			if (!mTimeAndPlace) {
				registrationSessionStatus = RegistrationSession.getRegistrationStatus(context, eventOriginalSerial);
				if (registrationSessionStatus != null) {
					populateVisibleView(registrationTV, true);
					String text = registrationSessionStatus.text;
					int color = registrationSessionStatus.color;
					Drawable leftDrawable = registrationSessionStatus.leftDrawable;
					populateTextView(registrationTV, text, color, leftDrawable);
				}
				else {
					populateVisibleView(registrationTV, false);
				}
			}
			else {
				populateVisibleView(registrationTV, false);
			}
		}
		else {
			populateVisibleView(registrationTV, false);
		}
		// Null unless registration is required, the row is not in time-and-place mode and the
		// session returns a status; setFavorite treats null as STATE.NONE.
		return registrationSessionStatus;
	}

	private void setEventbrite(ViewHolder holder, String eventbriteId, String eventTimeStart, final long eventVenueSerial) {

		// Time-and-place rows get a button; list rows get status text in the registration view.
		if (mTimeAndPlace) {
			setEventbriteButton(holder, eventbriteId, eventTimeStart, eventVenueSerial);
		}
		else {
			setEventbriteStatus(holder, eventbriteId, eventTimeStart);
		}

	}

	private void setEventbriteButton(ViewHolder holder, final String eventbriteId, String eventTimeStart, final long eventVenueSerial) {
		Button eventbriteBtn = (Button) holder.getView(R.id.eventbrite_btn);
		// When the start is within the configured window or already past, the button shows the
		// passed text on the disabled background. No new listener is set here.
		if (isEventbriteTicketOpen(eventTimeStart)) {
			populateVisibleView(eventbriteBtn, true);
			populateBackgroundView(eventbriteBtn, R.drawable.btn_eventbrite_buytickets_default_normal_disable);
			populateTextView(eventbriteBtn, mContext.getString(R.string.eventbrite_passed));
			return;
		}
		TicketAvailability ticketAvailability = EventbriteApi.getInstance().getTicketAvailability(eventbriteId);
		// An id with no known availability hides the button.
		if (ticketAvailability == null) {
			populateVisibleView(eventbriteBtn, false);
			return;
		}
		int textResId = -1;
		int btnResId = -1;
		OnClickListener onClickListener = null;
		switch (ticketAvailability) {
			case RUSH:
				textResId = R.string.eventbrite_rush;
				btnResId = R.drawable.btn_eventbrite_rush_default;
				onClickListener = new OnClickListener() {

					@Override
					public void onClick(View view) {
						// The rush dialog offers close, a jump to the venue's details page, and an
						// external info page taken from settings.
						new AlertDialog.Builder(mActivity).setTitle(
								Settings.getString("SEMANTICS_eventbrite_rush_title", R.string.eventbrite_rush_message_title)).setMessage(
								Settings.getString("SEMANTICS_eventbrite_rush_message", R.string.eventbrite_rush_message)).setNegativeButton(R.string.close,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).setNeutralButton(R.string.eventbrite_rush_view_venue, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Venue.launchDetailsPageFromVenueSerial(mFragment, eventVenueSerial);
							}

						}).setPositiveButton(R.string.eventbrite_rush_more_info, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Util.OpenWebSite.with(mActivity, Settings.getString("CONFIG_eventbrite_rush_website")).open();
							}

						}).create().show();
					}

				};
				break;
			case BUY:
				textResId = R.string.eventbrite_buy;
				btnResId = R.drawable.btn_eventbrite_buytickets_default;
				onClickListener = new OnClickListener() {

					@Override
					public void onClick(View view) {
						String url = Settings.getString("CONFIG_eventbrite_buy_website", "http://eventbrite.com/event/%@/xomo");
						// Every "%@" placeholder in the configured URL template is replaced by the
						// Eventbrite id.
						url = url.replace("%@", eventbriteId);
						Util.OpenWebSite.with(mActivity, url).open();
					}

				};
				break;
			default:
				break;
		}

		// Shows the button with the background, text and listener chosen by the availability case
		// above.
		populateVisibleView(eventbriteBtn, true);
		populateBackgroundView(eventbriteBtn, btnResId);
		populateTextView(eventbriteBtn, mContext.getString(textResId));
		eventbriteBtn.setOnClickListener(onClickListener);
	}

	private boolean isEventbriteTicketOpen(String eventTimeStart) {
		int timeStartMin = Settings.getInt("CONFIG_eventbrite_tickets_disable_timestart_min", 15);
		// True when the start is less than the configured minutes (default 15) away, past starts
		// included, and false for a null start. Example with 15: a start 10 minutes away gives
		// 600000 ms, below 900000, so true; 20 minutes away gives 1200000, so false.
		return eventTimeStart != null && ((DateUtil.datetime_from_iso(eventTimeStart).getTime() - System.currentTimeMillis()) < (timeStartMin * 60 * 1000));
	}

	private void setEventbriteStatus(ViewHolder holder, String eventbriteId, String eventTimeStart) {
		TextView eventbriteStatusTV = (TextView) holder.getView(R.id.event_registration);
		
		// Once the start is inside that window, list rows hide the status text.
		if (isEventbriteTicketOpen(eventTimeStart)) {
			populateVisibleView(eventbriteStatusTV, false);
			return;
		}

		TicketAvailability ticketAvailability = EventbriteApi.getInstance().getTicketAvailability(eventbriteId);
		if (ticketAvailability == null) {
			populateVisibleView(eventbriteStatusTV, false);
			return;
		}
		int textResId = -1;
		int colorResId = -1;
		// Rush and buy availability each pick a matching string and color for the status text.
		switch (ticketAvailability) {
			case RUSH:
				textResId = R.string.eventbrite_rush;
				colorResId = R.color.eventbrite_rush;
				break;
			case BUY:
				textResId = R.string.eventbrite_buy;
				colorResId = R.color.eventbrite_buy;
				break;
			default:
				break;
		}

		populateVisibleView(eventbriteStatusTV, true);
		populateTextView(eventbriteStatusTV, mContext.getString(textResId), mContext.getResources().getColor(colorResId), null);
	}

	/**
	 * Sets the favorite
	 * 
	 * @param registrationSessionStatus
	 * @param holder
	 * @param restrictionStatus
	 * @param eventSerial
	 * @param eventCategoryBgColor
	 */
	protected void setFavorite(RegistrationStatus registrationSessionStatus, ViewHolder holder, EventRestrictionStatus restrictionStatus, int eventSerial,
			String eventCategoryBgColor) {

		// set favorites
		ImageButton favoriteBtn = (ImageButton) holder.getView(R.id.favorite);
		// Three outcomes: hidden when favorites are off, shown but disabled for restricted events,
		// and full setup otherwise.
		if (!mShowFavorites) {
			populateVisibleView(favoriteBtn, false);
		}
		else if (restrictionStatus != EventRestrictionStatus.NORMAL) {
			populateEnabledView(favoriteBtn, false);
		}
		else {
			favoriteBtn.setTag(R.id.tag_GA_page_uri, mGAPageUri);

			// Defaults to NONE when no registration status came back.
			RegistrationSession.STATE registrationState = RegistrationSession.STATE.NONE;
			if (registrationSessionStatus != null) {
				registrationState = registrationSessionStatus.registrationState;
			}

			View favoriteSeparator = holder.getView(R.id.favorite_separator);
			View favoriteSeparator2 = holder.getView(R.id.favorite_separator2);
			View favoriteSeparator3 = holder.getView(R.id.favorite_separator3);

			if (!TextUtils.isEmpty(eventCategoryBgColor)) {
				// Comma-separated category colors fill up to three separators. Example: "a,b"
				// colors the first separator with a, colors the second with b only when the
				// multiple-colors setting is on, and hides the third. A fourth color or later is
				// ignored.
				String[] colors = eventCategoryBgColor.split(",");
				final int colorsLength = colors.length;
				for (int i = 0; i < colorsLength; i++) {
					View favoriteSeparatorColorView = null;
					switch (i) {
						case 0:
							favoriteSeparatorColorView = favoriteSeparator;
							break;
						case 1:
							favoriteSeparatorColorView = favoriteSeparator2;
							break;
						case 2:
							favoriteSeparatorColorView = favoriteSeparator3;
							break;
					}
					if (favoriteSeparatorColorView != null
							&& (i == 0 || Settings.getBoolean("CONFIG_enable_multiple_category_color_in_schedule", false))) {
						String color = colors[i];
						colorView(favoriteSeparatorColorView, ViewUtil.parseHexaColor(color));
						// Each colored separator is set to 3 dp wide.
						setViewWidth(favoriteSeparatorColorView, Util.dpToPixel(mContext, 3));
					}
				}
				// Separators past the color count are hidden; with one color both extra separators
				// hide.
				if (colorsLength < 3) {
					populateVisibleView(favoriteSeparator3, false);
					if (colorsLength < 2) {
						populateVisibleView(favoriteSeparator2, false);
					}
				}
			}
			else {
				// Without category colors only the first separator is recolored, using the details
				// color in time-and-place mode; the extra separators' visibility is left
				// unchanged.
				colorView(favoriteSeparator, mContext.getResources().getColor(mTimeAndPlace ? R.color.details_row_separator_color : R.color.row_separator_color));
			}

			// A null status from ViewUtil hides the button. Otherwise the status drives its look,
			// and the button is enabled again, undoing a disable from a restricted bind.
			Integer favoriteStatus = ViewUtil.getFavoriteStatus(favoriteBtn, "event", eventSerial, mFragment, registrationState);
			if (favoriteStatus != null) {
				populateFavorite(favoriteBtn, favoriteSeparator, favoriteStatus);
				populateEnabledView(favoriteBtn, true);
			}
			else {
				populateVisibleView(favoriteBtn, false);
			}
		}

	}

	/**
	 * Sets the distance
	 * 
	 * @param eventVenueGpsLat
	 * @param eventVenueGpsLon
	 * @param eventVenueAddress
	 * @param context
	 * @param holder
	 */
	protected void setDistance(Double eventVenueGpsLat, Double eventVenueGpsLon, String eventVenueAddress, Context context, ViewHolder holder) {
		// Distance shows only when the venue has usable directions data. The text comes from
		// LocationUtil for the venue's coordinates.
		if (Venue.isDirectionsAvailable(eventVenueGpsLat, eventVenueGpsLon, eventVenueAddress)) {
			String venueDistance = LocationUtil.distance(context, Venue.location(eventVenueGpsLat, eventVenueGpsLon));
			populateVisibleView(holder.getView(R.id.event_distance), true);
			populateTextView(((TextView) holder.getView(R.id.event_distance)), venueDistance);
		}
		else {
			populateVisibleView(holder.getView(R.id.event_distance), false);
		}
	}

	/**
	 * Highlights the row
	 * 
	 * @param holder
	 * @param highlighted
	 */
	protected void setHighlightedEvent(ViewHolder holder, boolean highlighted) {
		final View bgView = holder.getView(R.id.event_row);
		// The background is set in both branches so a recycled row loses a previous highlight.
		if (highlighted) {
			populateBackgroundView(bgView, R.color.event_row_highlight);
		}
		else {
			populateBackgroundView(bgView, R.drawable.list_item_bg);
		}
	}

	/**
	 * Sets the reminders
	 * 
	 * @param holder
	 * @param eventTimeStart
	 * @param eventSerial
	 * @param context
	 */
	protected void setReminders(ViewHolder holder, String eventTimeStart, int eventSerial, Context context) {
		final View reminder = holder.getView(R.id.reminder);
		final View reminderSeparator = holder.getView(R.id.reminder_separator);
		// Reminders need the adapter flag, the reminders setting (default true), and a start time
		// after now.
		if (mShowReminders) {

			// check if the event is still valid
			Date timeStart = null;
			if (eventTimeStart != null) {
				timeStart = DateUtil.datetime_from_iso(eventTimeStart);
			}

			if (Settings.getBoolean("CONFIG_enable_reminders", true) && timeStart != null && timeStart.after(new Date())) {
				populateVisibleView(reminder, true);
				populateVisibleView(reminderSeparator, true);
				reminder.setOnClickListener(OnReminderClickListener(eventSerial));
				// The reminder shows selected when the stored reminder value is positive; zero or
				// negative means none is set.
				populateSelectedView(reminder, EventFavorites.getReminder(context, eventSerial) <= 0 ? false : true);
			}
			else {
				populateVisibleView(reminder, false);
				populateVisibleView(reminderSeparator, false);
			}
		}
		else {
			populateVisibleView(reminder, false);
			populateVisibleView(reminderSeparator, false);
		}
	}

	/**
	 * The reminder click listener
	 * 
	 * @param eventSerial
	 * @return
	 */
	protected OnClickListener OnReminderClickListener(final int eventSerial) {
		// Each click opens a new reminder dialog that gets the serial under the "event_serial"
		// argument.
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				ReminderDialog_F dialog = new ReminderDialog_F();
				Bundle args = new Bundle();
				args.putInt("event_serial", eventSerial);
				dialog.setArguments(args);
				dialog.show(mActivity.getSupportFragmentManager(), "dialog");
			}

		};
	}

	/**
	 * Sets the friends count
	 * 
	 * @param holder
	 * @param friendsCount
	 */
	protected void setFriendsCount(ViewHolder holder, int friendsCount) {

		// A zero or negative count hides the view even when the flag is on.
		boolean showCount = mShowFriendsCount && friendsCount > 0;

		populateVisibleView(holder.getView(R.id.event_friends_count), showCount);
		if (showCount) {
			populateTextView((TextView) holder.getView(R.id.event_friends_count_number), Integer.toString(friendsCount));
		}

	}

	/**
	 * Sets the tickets
	 * 
	 * @param ticketsUrl
	 * @param holder
	 * @param context
	 */
	protected void setTickets(final String ticketsUrl, ViewHolder holder, final Context context) {
		Button ticketBtn = (Button) holder.getView(R.id.ticket);
		if (!TextUtils.isEmpty(ticketsUrl)) {
			populateVisibleView(ticketBtn, true);
			ticketBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(ticketsUrl)) {
						// The click is tracked in analytics before the browser opens.
						AnalyticsUtils.getInstance(context).trackEvent("Get Ticket", "", "", 0);
						Util.browser_intent(context, ticketsUrl, context.getString(R.string.get_tickets) + "...");
					}
				}

			});
		}
		else {
			populateVisibleView(ticketBtn, false);
		}
	}

	/**
	 * Forces the event adaptor to use the date time format for showing event info.
	 */
	public void setUseDateTimeFormat(boolean value) {
		mUseDateTimeFormat = value;
	}

	/**
	 * Gets the favorites events day header
	 * 
	 * @param date
	 * @return
	 */
	protected String getFavoritesEventsDayHeader(Date date) {
		// The pattern comes from settings, by default abbreviated weekday, full month name and
		// day. It is formatted in the festival time zone so the label matches getEventDay's
		// grouping.
		SimpleDateFormat sdf = new SimpleDateFormat(Settings.getString("CONFIG_favorites_events_day_header", "EE MMMM d"));
		sdf.setTimeZone(DateUtil.getFestivalTimeZone());
		return sdf.format(date);
	}

	protected String getEventDay(Date date) {
		// A fixed numeric pattern used only to compare two rows' days, never shown.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		sdf.setTimeZone(DateUtil.getFestivalTimeZone());
		return sdf.format(date);
	}

	/**
	 * Sets the favorites button to visible
	 * 
	 * @param show
	 */
	public void setShowFavorites(boolean show) {
		mShowFavorites = show;
	}

	/**
	 * Click handler for disabled rows, set in setEventRestrictionStatus. Registered users get a
	 * notice; others get an offer to open a registration link.
	 */
	public View.OnClickListener mItemClickListenerDisabled = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context context = v.getContext();
			if (PidDetails_F.isRegistered(context)) {

				new AlertDialog.Builder(context).setTitle(R.string.schedule_event_disabled_alert_title).setMessage(R.string.schedule_event_disabled_alert_message)
						.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// do nothing
							}
						}).create().show();

			}
			else {

				new AlertDialog.Builder(context).setTitle(R.string.schedule_event_disabled_unregistered_alert_title)
						.setMessage(context.getString(R.string.schedule_event_disabled_unregistered_alert_message_x, ""))
						.setNegativeButton(R.string.schedule_event_disabled_unregistered_negative_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// do Nothing
							}
						}).setPositiveButton(R.string.schedule_event_disabled_unregistered_positive_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The link is looked up from the current pid; when none is found
								// the dialog closes without opening anything.
								String registration_url = CachePidTable.getInstance(context).getRegistrationLinkFromPid(Model.getPid(context));
								if (!TextUtils.isEmpty(registration_url)) {
									Util.browser_intent(context, registration_url, context.getString(R.string.open_in_browser_question), false);
								}
							}
						}).create().show();

			}
		}

	};

}
