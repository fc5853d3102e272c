/*
 * Builds one venue's column of a day calendar grid. The venue is picked by its position in the
 * day's venue list, and the column shows the venue name header, a background with a line per hour,
 * one clickable cell per event, and a red line at the current time while the day is in progress.
 * refreshGridView clears the column and starts a worker thread that queries the events and builds
 * the views, then hands each view to the UI thread with a generation number so that views from an
 * older refresh are dropped. Vertical scroll offsets travel over the event bus: this column posts
 * its own offset and follows offsets posted by other senders, and a saved offset is restored after
 * a rebuild. The bus registration lasts from onResume to onPause, and the hour range and first
 * event time are read from static fields of GridViewCalendarPager_F.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovScrollView;

import java.util.Calendar;

/**
 * Each instance is one venue column, and its hashCode tags the scroll and favorite events it sends
 * so it can recognise its own events when they come back.
 */
@SuppressWarnings("unused")
public class GridViewCalendarDayVenue_F extends Azimov_F {

	/**
	 * Argument key for the zero-based row of this venue in the day's venue cursor, which is
	 * ordered by sort order then name, and is passed to moveToPosition.
	 */
	public static final String KEY_VENUE_INDEX = "index";

	private AzimovScrollView mDayScrollView;
	/**
	 * Pixel width of one venue column, set once in onActivityCreated; buildEventCell compares it
	 * with a cell's height to choose the featured layout and to place the text.
	 */
	private int mLayoutWidth;

	/**
	 * Scroll offset waiting to be restored after a rebuild, where 0 means nothing is pending;
	 * onVerticalScroll scrolls to it and then resets it to 0.
	 */
	private int mScrollYSaved = 0;
	private Handler mHandler = new Handler();
	/**
	 * Incremented on every refresh; UI runnables posted by a worker compare their captured value
	 * with it and do nothing once a newer refresh has started.
	 */
	private int mRefreshGeneration = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_dayvenue, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Initiate width
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		float timeAxisWidth = getResources().getDimension(R.dimen.gridview_time_axis_width);
		float nbPages = GridViewCalendar.getNbPages(getActivity());
		// Screen width minus the time axis, shared evenly between the visible pages; for example
		// (1080 - 120) / 3 = 320 px. nbPages is a float, so a fractional page count is allowed.
		mLayoutWidth = (int) ((screenWidth - timeAxisWidth) / nbPages);

		refreshGridView();

		// Mirror scrolling
		mDayScrollView = (AzimovScrollView) getView().findViewById(R.id.gridview_calendar_day_scrollview);
		mDayScrollView.setScrollViewListener(new AzimovScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(AzimovScrollView scrollView, int x, int y, int oldx, int oldy) {
				// Tagging the event with this fragment's hashCode lets onVerticalScroll ignore the
				// column's own scroll when the bus delivers it back.
				GridViewCalendar.ScrolledEvent event = new GridViewCalendar.ScrolledEvent(GridViewCalendarDayVenue_F.this.hashCode(), y);
				BusProvider.getInstance().post(event);
			}
		});

	}

	@Subscribe
	public void onRefreshListToday(Schedule_Activity.RefreshListToday refreshListToday) {
		// Full rebuild; mScrollYSaved is left as it is, so the rebuild's final scroll step
		// reapplies any saved offset.
		refreshGridView();
	}

	@Subscribe
	public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
		// Did it come from another fragment?
		if (hashCode() != onFavoriteChanged.fragmentHashCode) {
			// Is it an event?
			if (onFavoriteChanged.objectType.equals("event") && onFavoriteChanged.objectSerial != 0) {
				// Does this venue have that event ?
				long venueSerialFavoriteChanged = new Event(onFavoriteChanged.objectSerial).venueSerial();

				// The day range is recomputed so the venue shown in this column can be looked up
				// again, in the same query and order that refreshGridView uses.
				Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo(getActivity(), true).invoke();

				if (calendarFromTo.isValid()) {
					Cursor venueCursor = getDayVenueEventsCursor(calendarFromTo);
					// false when the stored index is past the last venue of the day, and then no
					// refresh happens.
					boolean venueExists = venueCursor.moveToPosition(getArguments().getInt(KEY_VENUE_INDEX));
					if (venueExists) {
						long venueSerial = venueCursor.getLong(venueCursor.getColumnIndex("venue_serial"));
						// Only a change to an event of this column's own venue causes a rebuild.
						// Saving the scroll first lets the rebuild return to where the user was.
						if (venueSerialFavoriteChanged == venueSerial) {
							// Refresh grid view
							mScrollYSaved = mDayScrollView.getScrollY();
							refreshGridView();
						}
					}
					// The cursor is closed whether or not the venue was found.
					venueCursor.close();
				}
			}
		}

	}


	/**
	 * Must run on the UI thread with the view created, because it reads getView() and removes
	 * children directly. Querying and view building then move to a worker thread, and every change
	 * to the layout is posted back to the UI thread.
	 */
	protected void refreshGridView() {

		// Find Views
		final TextView venueTV = (TextView) getView().findViewById(R.id.gridview_calendar_day_venue);
		final View venueBg = getView().findViewById(R.id.gridview_calendar_day_venue_bg);
		final View venueSeparator = getView().findViewById(R.id.gridview_calendar_day_venue_separator);
		final RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.gridview_calendar_day_relativelayout);

		// Old cells are cleared here; cells still posted by an earlier worker are dropped by the
		// generation check.
		relativeLayout.removeAllViews();
		// The value is captured for the runnables below, so that a second refresh started while
		// this worker is still posting makes this worker's cells be discarded.
		final int generation = ++mRefreshGeneration;

		// CalendarFromTo
		Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo(getActivity(), true).invoke();

		if (calendarFromTo.isValid()) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Venue name cursor
					Cursor venueCursor = getDayVenueEventsCursor(calendarFromTo);
					// Takes the else branch when the venue index does not exist for this day.
					boolean venueExists = venueCursor.moveToPosition(getArguments().getInt(KEY_VENUE_INDEX));

					// The hour bounds are static values from the pager and stay null until it has
					// set them; without them no grid can be drawn.
					if (venueExists && getHourStart() != null && getHourEnd() != null) {

						// get venue name
						int venueSerial = venueCursor.getInt(venueCursor.getColumnIndex("venue_serial"));
						final String venueName = venueCursor.getString(venueCursor.getColumnIndex("venue_name"));

						// Closed early because only the serial and the name are needed from this
						// row.
						venueCursor.close();

						// Display venue name

						Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
							@Override
							public void run() {
								venueTV.setText(venueName);

								Reflect.setViewBackgroundDrawable(venueBg, Theme.DrawableBuilder.with(getActivity()).res(R.color.gridView_axis_bgColor).build());
								venueTV.setTextColor(Theme.getColor(getActivity(), R.color.gridView_axis_textColor));
								venueSeparator.setVisibility(View.VISIBLE);
							}
						});


						// Display background grid
						final LinearLayout linearLayout = getBackgroundGridLayout();
						View separator = new View(getActivity());
						int topPadding = getTopPadding(getApplicationContext());
						// For example, with hourStart 10, counterHourEnd 18, a one-hour height of
						// 120 px and a top padding of 20 px, the vertical separator is 8 × 120 +
						// 20 = 980 px tall, matching the background grid.
						int nbHours = getCounterHourEnd() - getHourStart();
						separator.setLayoutParams(new
								RelativeLayout.LayoutParams(1, GridViewCalendar.getOneHourHeight(getActivity()) * nbHours + topPadding));
						separator.setBackgroundResource(R.color.light_grey);

						Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
							@Override
							public void run() {
								// Stale work is dropped, so layouts from two refreshes are never
								// mixed in one column.
								if (generation != mRefreshGeneration) {
									return;
								}
								relativeLayout.addView(linearLayout);
								relativeLayout.addView(separator);
							}
						});


						// Loop on the venue events
						Cursor events = getDayVenueEventsCursor(venueSerial, calendarFromTo);
						// Cells are added in cursor order, and RelativeLayout draws later children
						// on top, so overlapping events stack in that order.
						while (events.moveToNext()) {
							long serial = events.getLong(events.getColumnIndex("serial"));
							String name = events.getString(events.getColumnIndex("name"));
							String timeStart = events.getString(events.getColumnIndex("time_start"));
							String timeStop = events.getString(events.getColumnIndex("time_stop"));
							String pictureUrl = events.getString(events.getColumnIndex("picture_url"));
							String pictureBigUrl = events.getString(events.getColumnIndex("picture_big_url"));
							EventObj.HeaderType headerType = Event.getHeaderType(events.getString(events.getColumnIndex("tbl_header_type")));

							// get event cell view
							final View eventCellView = buildEventCell(getLineSeparatorHeight(),
									calendarFromTo.getFromCal(), serial, name, timeStart, timeStop, pictureUrl, pictureBigUrl, headerType);
							eventCellView.setTag(serial);

							Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
								@Override
								public void run() {
									if (generation != mRefreshGeneration) {
										return;
									}
									relativeLayout.addView(eventCellView);
								}
							});
						}

						events.close();

						// Red line to indicate NOW
						Calendar currentCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
						// The now line is drawn only when the current time lies strictly between
						// the start and end of the displayed range.
						if (calendarFromTo.getFromCal().before(currentCal)
								&& calendarFromTo.getToCal().after(currentCal)) {
							Long firstEventTimeInMillis = getFirstEventTimeInMillis();
							// The offset is measured from the first event hour, like the cells,
							// and without the 40 dp minimum, so the line sits at the exact time.
							int height = getHeightFromMs(getActivity(), currentCal.getTimeInMillis() - firstEventTimeInMillis, false);
							int topMargin = height + topPadding;
							final View line = new View(getActivity());
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									Util.dpToPixel(getActivity(), 2));
							params.setMargins(0, topMargin, 0, 0);
							line.setLayoutParams(params);
							line.setBackgroundResource(R.color.red);

							Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
								@Override
								public void run() {
									if (generation != mRefreshGeneration) {
										return;
									}
									relativeLayout.addView(line);
								}
							});
						}

						// Scroll to position
						Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
							@Override
							public void run() {
								// The saved offset is replayed through the normal bus handler, so
								// a restore and a followed scroll share the same code in
								// onVerticalScroll.
								onScroll(new GridViewCalendar.ScrolledEvent(0, mScrollYSaved));
							}
						});

					} else {
						// Venue missing or hours unknown: the cursor is closed, the header is
						// blanked and its separator hidden, and the layout stays empty after
						// removeAllViews.
						venueCursor.close();
						Util.runOnUiThread(GridViewCalendarDayVenue_F.this, new Runnable() {
							@Override
							public void run() {
								venueTV.setText(null);
								Reflect.setViewBackgroundDrawable(venueBg, null);
								venueSeparator.setVisibility(View.GONE);
							}
						});
					}
				}
			}

			).start();
		}
	}

	/**
	 * Pixel offset above the first hour line. The background margin, the separator height, the
	 * cell top margins and the now line all add it, so they stay aligned.
	 */
	public static int getTopPadding(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.gridview_time_axis_top_padding);
	}

	protected Integer getHourEnd() {
		// Shared static value from the pager; it may be null, which refreshGridView checks.
		return GridViewCalendarPager_F.sHourEnd;
	}

	/**
	 * Events of one venue within the displayed day range.
	 */
	protected Cursor getDayVenueEventsCursor(int venueSerial, Schedule_F.CalendarFromTo calendarFromTo) {
		return GridViewCalendar.getDayVenueEventsCursor(getActivity(), calendarFromTo, venueSerial, null);
	}

	/**
	 * One row per venue of the day, ordered by sort order and then name; the row position is what
	 * KEY_VENUE_INDEX selects.
	 */
	protected Cursor getDayVenueEventsCursor(Schedule_F.CalendarFromTo calendarFromTo) {
		return GridViewCalendar.getDayVenueEventsCursor(getActivity(), calendarFromTo, null, "v.sort_order, v.name", "v.name", null);
	}

	/**
	 * Each hour is a 1 px line followed by a spacer of the one-hour height minus that line, so
	 * each hour takes exactly one hour height. Only the first line gets the top padding margin.
	 */
	protected LinearLayout getBackgroundGridLayout() {
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundResource(R.color.white);


		// counterHourEnd is an exclusive bound, so the grid has counterHourEnd - hourStart hours,
		// the same count used for the separator height.
		for (int i = getHourStart(); i < getCounterHourEnd(); i++) {
			View lineView = new View(getActivity());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getLineSeparatorHeight());

			if (i == getHourStart()) {
				int topPadding = getTopPadding(getApplicationContext());
				params.setMargins(0, topPadding, 0, 0);
			}

			lineView.setLayoutParams(params);
			lineView.setBackgroundResource(R.color.light_grey);
			linearLayout.addView(lineView);

			// Hour space

			View hourView = new View(getActivity());
			int hourHeight  = GridViewCalendar.getOneHourHeight(getActivity()) - getLineSeparatorHeight();
			hourView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					hourHeight));
			linearLayout.addView(hourView);

		}

		return linearLayout;
	}

	protected int getCounterHourEnd() {
		return GridViewCalendarPager_F.sCounterHourEnd;
	}

	protected Integer getHourStart() {
		return GridViewCalendarPager_F.sHourStart;
	}

	/**
	 * The 1 px hour line is subtracted from the hour spacers and the cell heights and added to the
	 * cell top margins, so cells start just below a line and do not cover it.
	 */
	public static int getLineSeparatorHeight() {
		return 1;
	}

	// Get event view
	protected View buildEventCell(int lineSeparatorHeight, Calendar fromCal, final long eventSerial, String name, String timeStart, String timeStop, String pictureUrl, String pictureBigUrl, EventObj.HeaderType headerType) {

		// getEventHeight already applies a 40 dp floor, and the separator height is then taken off
		// that result.
		int eventHeight = getEventHeight(getActivity(), timeStart, timeStop) - lineSeparatorHeight;

		View eventCell;
		int cellTextColor;
		int cellBgColor;
		// At least one line and show nothing else
		if (eventHeight < Util.dpToPixel(getActivity(), 80)) {
			// Cells under 80 dp use the short layout, which has no thumbnail to set.
			eventCell = View.inflate(getActivity(), R.layout.gridview_calendar_eventcell_short, null);
			cellTextColor = Theme.getColor(getActivity(), R.color.gridView_cell_textColor);
			cellBgColor = Theme.getColor(getActivity(), R.color.gridView_cell_bgColor);
		}
		// If wide
		else if (headerType == EventObj.HeaderType.WIDE && (((float) mLayoutWidth) / eventHeight) < getWideRatio()) {
			// Featured only for WIDE headers whose cell is taller, relative to its width, than the
			// picture ratio. For example, with a 16:9 ratio (1.78), a 320 px wide and 200 px tall
			// cell gives 1.6 < 1.78, so it is featured.
			eventCell = View.inflate(getActivity(), R.layout.gridview_calendar_eventcell_featured, null);
			cellTextColor = Theme.getColor(getActivity(), R.color.gridView_cell_featured_textColor);
			cellBgColor = Theme.getColor(getActivity(), R.color.gridView_cell_featured_bgColor);

			ImageView thumb = (ImageView) eventCell.findViewById(R.id.thumbnail);
			// A settings flag hides the thumbnails and skips image loading.
			if (Settings.getBoolean("CONFIG_gridview_hide_image", false)) {
				thumb.setVisibility(View.GONE);
			} else {
				thumb.setVisibility(View.VISIBLE);
				ImageUtil.PopulateImageView.with(getActivity(), thumb, pictureBigUrl).run();
			}

			// Span text below image is space available or wrap text to bottom
			TextView textView = (TextView) eventCell.findViewById(R.id.gridview_calendar_eventcell_text);
			RelativeLayout.LayoutParams layoutParams;
			// A cell taller than it is wide puts the text below the picture; otherwise the text is
			// limited to two lines and aligned with the picture's bottom edge, overlaying it.
			if (((float) mLayoutWidth) / eventHeight < 1) {
				layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				layoutParams.addRule(RelativeLayout.BELOW, R.id.thumbnail);
			} else {
				textView.setMaxLines(2);
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.thumbnail);
			}

			textView.setLayoutParams(layoutParams);

		}
		// If not wide, but shows image
		else {
			eventCell = View.inflate(getActivity(), R.layout.gridview_calendar_eventcell, null);
			cellTextColor = Theme.getColor(getActivity(), R.color.gridView_cell_textColor);
			cellBgColor = Theme.getColor(getActivity(), R.color.gridView_cell_bgColor);

			ImageView thumb = (ImageView) eventCell.findViewById(R.id.thumbnail);
			if (Settings.getBoolean("CONFIG_gridview_hide_image", false)) {
				thumb.setVisibility(View.GONE);
			} else {
				thumb.setVisibility(View.VISIBLE);
				ImageUtil.PopulateImageView.with(getActivity(), thumb, pictureUrl).run();
			}

		}

		eventCell.setBackgroundColor(cellBgColor);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, eventHeight);
		// The separator height is added so the cell starts just below the hour line it lines up
		// with.
		int topMargin = getEventTopMargin(fromCal, timeStart) + lineSeparatorHeight;
		// A 1 dp margin on each side keeps cells clear of the column edges and the vertical
		// separator.
		int sidePadding = Util.dpToPixel(getActivity(), 1);
		params.setMargins(sidePadding, topMargin, sidePadding, 0);
		eventCell.setLayoutParams(params);

		eventCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the details dialog for this event's serial.
				EventObj.launchDetailsDialogFragment(getActivity(), eventSerial);
			}
		});


		TextView textView = (TextView) eventCell.findViewById(R.id.gridview_calendar_eventcell_text);
		textView.setTextColor(cellTextColor);
		textView.setText(name);

		ViewUtil.configureFavButton(eventCell, new Event(eventSerial), this, "btn_gridview_calendar_eventcell_favorite");

		return eventCell;
	}

	/**
	 * Parses the wide_pictures_fixed_ratio string as width:height, for example "16:9" gives 1.78.
	 * An empty value, or one that does not match digits:digits, leaves the default of 1.
	 */
	private float getWideRatio() {

		float wideRatio = 1;

		CharSequence wide_pictures_fixed_ratio = getString(R.string.wide_pictures_fixed_ratio);
		if (!TextUtils.isEmpty(wide_pictures_fixed_ratio)) {
			if (wide_pictures_fixed_ratio.toString().matches("\\d+:\\d+")) {
				String[] wh = wide_pictures_fixed_ratio.toString().split(":");
				int width = Integer.parseInt(wh[0]);
				int height = Integer.parseInt(wh[1]);

				wideRatio = ((float) width) / height;
			}
		}

		return wideRatio;
	}

	/**
	 * Height of the start-to-stop duration, with the 40 dp minimum from the two-argument
	 * getHeightFromMs.
	 */
	public static int getEventHeight(Context context, String start, String stop) {

		// Start
		Calendar startCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
		startCal.setTime(DateUtil.datetime_from_iso(start));

		// Stop
		Calendar stopCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
		stopCal.setTime(DateUtil.datetime_from_iso(stop));

		long differenceInMs = stopCal.getTimeInMillis() - startCal.getTimeInMillis();

		int eventHeight = getHeightFromMs(context, differenceInMs);

		return eventHeight;

	}

	@SuppressWarnings("ConstantConditions")
	private int getEventTopMargin(Calendar defaultStartDayCal, String timeStart) {

		// Start
		Calendar startCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
		startCal.setTime(DateUtil.datetime_from_iso(timeStart));

		long timeInMillis;
		if (getFirstEventTimeInMillis() != null) {
			timeInMillis = getFirstEventTimeInMillis();
		} else {
			timeInMillis = defaultStartDayCal.getTimeInMillis();
		}
		long timeStartSinceMidnightInMs = startCal.getTimeInMillis() - timeInMillis;

		int topMargin = getHeightFromMs(getActivity(), timeStartSinceMidnightInMs, false);
		int topPadding = getTopPadding(getApplicationContext());
		return topMargin + topPadding;

	}

	/**
	 * Shared static value from the pager; it can be null, which getEventTopMargin handles by using
	 * the start of the range.
	 */
	protected Long getFirstEventTimeInMillis() {
		return GridViewCalendarPager_F.sFirstEventHourTimeInMillis;
	}

	/**
	 * Event heights use this form, so very short events still get a 40 dp cell.
	 */
	public static int getHeightFromMs(Context context, long timeInMilliseconds) {
		return getHeightFromMs(context, timeInMilliseconds, true);
	}

	/**
	 * Splits the duration into whole hours (wrapped modulo 24) and whole minutes and drops the
	 * seconds. For example, 5,430,000 ms is 90 minutes, which is 1.5 hours, or 180 px with a 120
	 * px hour height; 25 hours wraps to 1 hour. With useMinSize the height is raised to at least
	 * 40 dp.
	 */
	public static int getHeightFromMs(Context context, long timeInMilliseconds, boolean useMinSize) {

		long x = timeInMilliseconds / 1000;
		long seconds = x % 60;
		x /= 60;
		long minutes = x % 60;
		long hours = (x / 60) % 24;

		float timeInHours = hours + ((float) minutes) / 60;
		int cellHeight = (int) (GridViewCalendar.getOneHourHeight(context) * timeInHours);
		if (useMinSize) {
			cellHeight = Math.max(cellHeight, Util.dpToPixel(context, 40));
		}

		return cellHeight;
	}

	@Subscribe
	public void onScroll(GridViewCalendar.ScrolledEvent event) {
		// Receives offsets from the bus and is also called directly by refreshGridView.
		onVerticalScroll(event);
	}

	protected void onVerticalScroll(GridViewCalendar.ScrolledEvent event) {

		if (event == null) {
			return;
		}

		// Events with the produced flag only record the offset to restore later, and no scroll
		// happens.
		if (event.produced) {

			mScrollYSaved = event.y;

		} else {

			// The column's own events are ignored, and so is an offset it already has, which stops
			// an echo loop between columns.
			if (event.sendingFragmentId != hashCode() && mDayScrollView.getScrollY() != event.y) {

				// Restore the saved position once the view is laid out
				if (mScrollYSaved != 0) {
					// A pending saved offset takes priority over event.y. It is posted to the view
					// so the scroll runs after the rebuilt cells are laid out, and it is then
					// cleared so later events scroll normally.
					mDayScrollView.post(new Runnable() {
						@Override
						public void run() {
							mDayScrollView.scrollTo(0, mScrollYSaved);
							mScrollYSaved = 0;
						}
					});
				}
				// Normal scroll
				else {
					mDayScrollView.scrollTo(0, event.y);
				}

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// While paused the fragment is off the bus, so refresh, favorite and scroll events are not
		// received until onResume.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		try {
			BusProvider.getInstance().unregister(this);
		} catch (IllegalArgumentException ignored) {
			// Not registered
		}
		super.onPause();
	}
}
