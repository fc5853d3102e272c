/*
 * Wraps one row of the event table and the static queries that list, search and format events.
 * Instance accessors call hydrate() before reading cached fields, and HYDRATE_QUERY fills those
 * fields once per object from the event row joined to its event type. The static builders produce
 * SqlQuery or SqlCursorLoader objects that share the column layout of getProjectionEvents(), so
 * callers can read list cursors by projection index. The formatting helpers turn start and stop
 * dates into display text in the festival time zone, with optional device-time and zone
 * annotations driven by Settings flags. The first and last schedule days come from resource arrays
 * or the event table and are cached in PrefsCache, and favorite operations go to EventFavorites.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Instance state is split between fields set by HYDRATE_QUERY.onRow and values read on demand
 * through db_* and getString calls, so read hydrated fields through their accessors, which call
 * hydrate() first.
 */
public class Event extends EventObj implements Serializable
{
	private static final String TAG = "Event";
       
	/**
	 * Returned by getType(); TYPE_SHORT is returned by getTypeShort().
	 */
	public static final String TYPE = "event";
	
    public static final String TYPE_SHORT = "e";
		
    /**
     * Passed to the EventObj constructor and concatenated into several SQL strings, so it must
     * match the real table name.
     */
    public static final String TABLE_NAME = "event";

    /**
     * Bundle key under which the event serial travels to the detail fragment.
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Event.KEY_SERIAL";

    /**
     * Builds the arguments bundle that launchDetailsDialogFragment attaches to the content
     * fragment.
     */
    static public Bundle getEventDetailBundle(long eventSerial)
    {
        final Bundle args = new Bundle();
        args.putLong(KEY_SERIAL, eventSerial);
        return args;
    }

    /**
     * The activity must be an Azimov_Activity, because the cast to get the support fragment
     * manager throws otherwise. The style is set to no-title while keeping the fragment's own
     * theme, and the fragment is tagged with the simple class name of DynamicDetails_F.
     */
    static public void launchDetailsDialogFragment(Activity activity, long eventSerial)
    {
        final DialogFragment fragment = Event_Activity.getContentFragmentStatic();
        final Bundle args = getEventDetailBundle(eventSerial);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, fragment.getTheme());
        fragment.show(((Azimov_Activity)activity).getSupportFragmentManager(), DynamicDetails_F.class.getSimpleName());
    }

	@Deprecated
	public Event(int serial)
	{
		// Widens the int serial and delegates exactly as the long constructor does.
		super(serial, TABLE_NAME);
	}
	
	public Event(long serial)
	{
		super(serial, TABLE_NAME);
	}	

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

    @Override
    public String getCategoryTableName() {
        return "event_category";
    }

    @Override
	public String getType()
	{
		return TYPE;
    }

	@Override
    public String getTypeShort()
	{
        return TYPE_SHORT;
    }

	/**
	 * Column order in the SELECT must match the sequential reads in onRow, so a new column has to
	 * be added at the same position in both. Column 5 uses the event's own picture_url unless it
	 * is NULL or empty, then falls back to the event type's picture_url. The LEFT JOIN keeps
	 * events without a matching type, and in that case the picture is NULL.
	 */
	private static RowQuery HYDRATE_QUERY = new RowQuery(
		"SELECT e.name"					// 0
		+ ", e.time_start"				// 1
		+ ", e.time_stop"				// 2
		+ ", e.event_type"				// 3
		+ ", e.venue"					// 4
		+ ", COALESCE( CASE e.picture_url WHEN '' THEN null ELSE e.picture_url END, et.picture_url )" // 5
		+ ", e.top_filter_ref"			// 6
		+ ", e.show_whatson"			// 7
		+ " FROM event AS e"
		+ " LEFT JOIN event_type AS et ON e.event_type = et.serial"
		+ " WHERE e.serial = ?1"
		)	
	{
		// Identifies this run of the query for the given object; for serial 42 it yields "hydrate(
		// 42 )".
		@Override
		protected String signature(DataObject object) 
		{
			return "hydrate( " + object.serial() + " )";
		}

		@Override
		protected void onRow(DataObject object, Cursor cur) throws SQLException 
		{
			// The cast holds because do_hydrate is the only place this query runs, and it always
			// passes an Event.
			final Event event = (Event) object;
			
			// Each i++ moves to the next SELECT column, from 0 to 7, in the order listed in the
			// query.
			int i = 0;
			event.mName = SqliteDB.utf8( cur, i++ );
			// An empty name is stored as null so that name() falls back to the event type's name.
			if ( event.mName != null && event.mName.equals( "" ) )
				event.mName = null;
            event.timeStart = SqliteDB.datetime( cur, i++ );
            event.timeStop = SqliteDB.datetime( cur, i++ );
			// A 0 here makes event_type_serial() look the type up in event_event_type_links
			// instead.
			event.event_type_serial_ = cur.getInt( i++ );
			event.mVenueSerial = cur.getInt( i++ );
			event.mPicture_url = SqliteDB.string( cur, i++, null );
			event.top_filter_ref = cur.getInt( i++ );
			// Only an exact 1 counts as shown on what's-on; any other value gives false.
			event.show_whatson = cur.getInt( i++ ) == 1;
			
			reset();
		}	
	};
	
	/**
	 * Base column list for every event list cursor. The first column is aliased _id, which Android
	 * cursor adapters require. The venue and main_parent columns only resolve because each list
	 * query adds the two LEFT JOINs on venue.
	 */
	protected static final Projection PROJECTION_EVENTS = new Projection(
        "event.serial _id",
        "event.name",
        "event.time_start",
        "event.time_stop",
        "event.show_whatson",
        "event.picture_url",
        "event.subtitle",
        "event.time_display",
        "event.access_restriction",
        "event.access_effect",
        "event.registration_requirement",
        "event.original_serial",
        "event.display_style",
        "event.tickets_url",
        "event.name_index",
        "venue.serial",
		"venue.address_street",
        "venue.name",
        "venue.gps_lat",
        "venue.gps_long",
        "main_parent.name"
	);

	@Override
	protected void do_hydrate() 
	{
		// Runs the single-row hydrate query against this object.
		HYDRATE_QUERY.run(this);
	}

	/**
	 * Returns false when no row matches and also when the query throws; the error is only logged.
	 */
	public static boolean exists( int event_serial )
	{
		boolean ret = false;
		
		try
		{
			SQLiteCursor c = 
				(SQLiteCursor) Database.getDB().query( "SELECT COUNT(serial) FROM event WHERE serial=" + event_serial );
			if ( c.moveToFirst() )
				ret = c.getInt( 0 ) > 0 ? true : false;
			c.close();
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.exists(" + event_serial + ")", t.toString() );
		}
		
		return ret;
	}

	int top_filter_ref;

	/**
	 * Hydrates first, so the value is the one read from column 6 of HYDRATE_QUERY.
	 */
	public int top_filter_ref()
	{
		hydrate();
		return this.top_filter_ref;
	}

    /**
     * Lists this event's children through event_event_links, in order of start time. When the
     * category-color setting is on, the inner join keeps only children that have a category with a
     * non-empty background color. GROUP BY event.serial then folds the extra rows from several
     * categories back into one row per child.
     */
    public SqlCursorLoader subeventsCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT DISTINCT " + getProjectionEvents().columnsSql());
        query.sqlAppend(" FROM " + TABLE_NAME);
        query.sqlAppend(" JOIN event_event_links ON event_event_links.event_child = "+TABLE_NAME+".serial");
        // This flag must match the one getProjectionEvents reads, same key and default, because
        // the GROUP_CONCAT column it adds refers to the main_event_category alias joined here.
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if(showCatColorInSchedule) {
            query.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = "+TABLE_NAME+".serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''");
        }
		query.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
		query.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        query.sqlAppend(" WHERE event_event_links.event_parent = ?");
        // The single ? is bound to this event's serial as a string.
        query.sqlArgsAppend(Integer.toString(serial()));
        query.sqlAppend(" GROUP BY event.serial");
        query.sqlAppend(" ORDER BY event.time_start");
        return new SqlCursorLoader(context, query);
    }

    /**
     * Same sponsor query as sponsors(), wrapped in a loader so it runs off the UI thread; ?1 is
     * bound to this serial.
     */
    public SqlCursorLoader sponsorsCursorLoader(Context context) {
        String sql =
                "SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url "+
                        " FROM sponsor_event_links as link JOIN sponsor ON link.sponsor = sponsor.serial "+
                        " WHERE link.event = ?1";

        return new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), sql, new String[]{String.valueOf(serial())});
    }

	/**
	 * Synchronous form of sponsorsCursorLoader. It returns null if the query throws, and otherwise
	 * the caller owns the cursor and must close it.
	 */
	@Deprecated
    public SQLiteCursor sponsors()
	{
		SQLiteCursor c = null;

		try
		{
			final String sql =
				"SELECT DISTINCT link.sponsor as _id, sponsor.title, sponsor.logo_url, sponsor.visit_url "+
				" FROM sponsor_event_links as link JOIN sponsor ON link.sponsor = sponsor.serial "+
				" WHERE link.event = ?1";
			c = (SQLiteCursor) Database.getDB().query( sql, new String[] { String.valueOf( serial() ) } );
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.sponsors()", t.toString() );
		}

		return c;
	}

	/**
	 * mName is null both when the column is NULL and when it was empty, because onRow turns an
	 * empty name into null. In that case the name comes from the Index built for
	 * event_type_serial().
	 */
	@Override
	public String name()
	{
		// first check for override name in event
		// then pick up default name from event_type
		// else return default placeholder name

		hydrate();
		
		String name;
		if ( mName == null )
		{
			// event_type_serial() may run an extra query on event_event_type_links when the
			// hydrated type is 0.
			final Index index = new Index(event_type_serial());
			if (index == null)
				name = Model.CONTEXT.getString( R.string.no_name );
			else
				name = index.name();
		}
		else
			name = mName;

		return name; 
	}

    public String hashtag() {
        // Empty-string default when no hashtag is found.
        return getString("hashtag", "");
    }

	public String getTimeDisplay(Context context) {
		// Checks that the column exists so that databases without time_display give "" instead of
		// querying a missing column.
		if(!SqliteDB.fieldExists(Database.getDB(context), TABLE_NAME, "time_display")) return "";
		return getString("time_display", "");
	}

	public boolean isStyled() {
		// Only a display_style of exactly 1 counts as styled; 0 is the default.
		return getInt("display_style", 0) == 1;
    }

	public Restrictions.EventRestrictionStatus getRestrictionStatus(Context context) {
		// Hands the raw access restriction and effect strings to Restrictions, which decides the
		// status.
		return Restrictions.getEventRestrictionStatus(context, getString("event.access_restriction"), getString("event.access_effect"));
	}

	public String getRegistrationRequirement() {
		return getString("event.registration_requirement");
    }

	Date timeStart;
	
	public Date timeStart()
	{
		hydrate();
	
		return this.timeStart;
	}


	Date timeStop;

	/**
	 * Filled by onRow and read directly, without an accessor, by getDateTimeFormatted().
	 */
	private boolean show_whatson;

    public String getDateTimeFormatted(Context context) {

        // Java evaluates arguments left to right, so timeStart() hydrates the object before the
        // show_whatson field is read. Passing null as timeDisplay makes formatDate build the text
        // itself.
        return getDateTimeFormatted(context, timeStart(), timeStop(), show_whatson, null);
    }

    /**
     * Formats the start with the full datetime pattern and the stop with the time-only pattern,
     * both in the festival time zone.
     */
    public static String getDateTimeFormatted(Context context, Date start, Date stop, boolean show_on_whats_on, String timeDisplay) {
        final SimpleDateFormat dfParse = DateUtil.getCustomDatetimeFormat(context, DateUtil.getFestivalTimeZone());
        final SimpleDateFormat timeParse = DateUtil.getCustomTimeFormat(context, DateUtil.getFestivalTimeZone());
        return formatDate(context, start, stop, dfParse, timeParse, show_on_whats_on, timeDisplay);
    }

    public static String getDateTimeFormatted(Context context, String start, String stop, boolean show_on_whats_on, String timeDisplay) {
        // A null string stays null, and formatDate then yields the no_time resource string.
        Date dateStart = start == null ? null : DateUtil.datetime_from_iso(start);
        Date dateStop = stop == null ? null : DateUtil.datetime_from_iso(stop);
        return getDateTimeFormatted(context, dateStart, dateStop, show_on_whats_on, timeDisplay);
    }

    public static String getDayTimeFormatted(Context context, Date start, Date stop, String timeDisplay) {
        // Fills in true for show_on_whats_on and delegates.
        return getDayTimeFormatted(context, start, stop, true, timeDisplay);
    }

    public static String getDayTimeFormatted(Context context, Date start, Date stop, boolean show_on_whats_on, String timeDisplay) {
        // Same as getDateTimeFormatted, except that the start uses the day-time pattern instead of
        // the full datetime pattern.
        final SimpleDateFormat dfParse = DateUtil.getCustomDaytimeFormat(context, DateUtil.getFestivalTimeZone());
        final SimpleDateFormat timeParse = DateUtil.getCustomTimeFormat(context, DateUtil.getFestivalTimeZone());
        return formatDate(context, start, stop, dfParse, timeParse, show_on_whats_on, timeDisplay);
    }

    public static String getDayTimeFormatted(Context context, String start, String stop, boolean show_on_whats_on, String timeDisplay) {
        Date dateStart = start == null ? null : DateUtil.datetime_from_iso(start);
        Date dateStop = stop == null ? null : DateUtil.datetime_from_iso(stop);
        return getDayTimeFormatted(context, dateStart, dateStop, show_on_whats_on, timeDisplay);
    }

    public static String getTimeFormatted(Context context, Date start, Date stop, String timeDisplay) {
        return getTimeFormatted(context, start, stop, true, timeDisplay);
    }

    public static String getTimeFormatted(Context context, Date start, Date stop, boolean show_on_whats_on, String timeDisplay) {
        // One time-only formatter serves for both the start and the stop.
        final SimpleDateFormat dfParse = DateUtil.getCustomTimeFormat(context, DateUtil.getFestivalTimeZone());
        return formatDate(context, start, stop, dfParse, dfParse, show_on_whats_on, timeDisplay);
    }

    public static String getTimeFormatted(Context context, String start, String stop, boolean show_on_whats_on, String timeDisplay) {
        Date dateStart = start == null ? null : DateUtil.datetime_from_iso(start);
        Date dateStop = stop == null ? null : DateUtil.datetime_from_iso(stop);
        return getTimeFormatted(context, dateStart, dateStop, show_on_whats_on, timeDisplay);
    }

    /**
     * A non-empty timeDisplay is returned unchanged, so precomputed text always wins over the
     * dates. Otherwise the text is built from start, an optional stop, an optional device-time or
     * zone suffix, and optional removal of ":00".
     */
    public static String formatDate(Context context, Date start, Date stop, SimpleDateFormat dfParse, SimpleDateFormat timeParse, boolean show_on_whats_on, String timeDisplay) {

        if(TextUtils.isEmpty(timeDisplay)) {
            if(start != null)
            {
                // Unless CONFIG_start_stop_time_display is true, the stop is dropped, so both the
                // main range and the device-time part show the start only.
                final Boolean showStopTime = Settings.getBoolean("CONFIG_start_stop_time_display", false);
                if(!showStopTime)
                {
                    // Strip away the stop time
                    stop = null;
                }
                // Start - Stop
                timeDisplay = dfParse.format( start );
                if(stop != null)
                {
                    // The stop uses timeParse, so a range reads as the start in dfParse's pattern,
                    // a dash, then the stop time.
                    timeDisplay += "-" + timeParse.format( stop );
                }

                // Test if festival and device times are equal
                final TimeZone tzFestival = DateUtil.getFestivalTimeZone();
                final String sFestivalDate = DateUtil.getCustomDatetimeFormat(context, tzFestival).format(start);

                final TimeZone tzDevice = DateUtil.getDefaultTimeZone();
                final String sDeviceDate = DateUtil.getCustomDatetimeFormat(context, tzDevice).format(start);

                if (!sDeviceDate.equals(sFestivalDate)) {
                	// Device time is shown when CONFIG_show_device_time is true, or when
                	// CONFIG_disable_local_time_display is explicitly false, since its default is
                	// true.
                	final Boolean showDeviceTime =  Settings.getBoolean("CONFIG_show_device_time", false) || !Settings.getBoolean("CONFIG_disable_local_time_display", true);
                    if(showDeviceTime)
                    {
                        final String sDeviceTime = DateUtil.getCustomTimeFormat(context, tzDevice).format(start);
                        // Opens the bracket and adds a day prefix from DateUtil when the calendar
                        // day differs between the two zones, then the device time, an optional
                        // device stop time, and the short device zone name.
                        timeDisplay += " (" + DateUtil.getDay2IfDifferentBetweenTimezones(context, start, tzFestival, tzDevice);
                        timeDisplay += sDeviceTime;
                        if(stop != null)
                        {
                            final String sStopDeviceTime = DateUtil.getCustomTimeFormat(context, tzDevice).format(stop);
                            timeDisplay += "-" + sStopDeviceTime;
                        }
                        timeDisplay += " " + DateUtil.getDeviceTimeZoneShort() + ")";
                    }
                    else if(!Settings.getBoolean("CONFIG_always_hide_timezone", false)) {
                        // Without device time, the festival zone's short name is appended unless
                        // CONFIG_always_hide_timezone is set.
                        timeDisplay += " " + DateUtil.getFestivalTimeZoneShort();
                    }
                }

                final Boolean hideZeroMinutes =  Settings.getBoolean("CONFIG_hide_zero_minutes", false);
                if(hideZeroMinutes) {
                    // replaceAll removes every ":00" in the built string, including inside the
                    // device-time part; for example "14:00-15:30" becomes "14-15:30".
                    timeDisplay = timeDisplay.replaceAll(":00", "" );
                }
            }
            else
            {
                // With no start, the stop is ignored and the no_time resource string is returned.
                timeDisplay = context.getString( R.string.no_time );
            }
        }
        return timeDisplay;
    }

    public String timeStartFormattedDayTimeFestival(Context context)
    {
    	return timeStartFormattedDayTimeFestival(context, timeStart());
    }

    /**
     * Only the start is formatted, with the day-time pattern in the festival zone and no
     * device-time annotation; a null start gives the no_time string.
     */
    public static String timeStartFormattedDayTimeFestival(Context context, Date timeStart)
    {        
        if(timeStart != null)
        {    
			final TimeZone tzFestival = DateUtil.getFestivalTimeZone();
			final String sFestivalDate = DateUtil.getCustomDaytimeFormat(context, tzFestival).format(timeStart);
			return sFestivalDate;
        }
        
        return context.getString(R.string.no_time);
    }

	public Date timeStop()
	{
		// Hydrates first, so this is column 2 of HYDRATE_QUERY.
		hydrate();
	
		return this.timeStop;
	}

	/**
	 * Both times must be non-null, because getTime() is called on each; a missing one throws
	 * NullPointerException.
	 */
	public long timeDurationMs()
	{
		return timeStop().getTime() - timeStart().getTime();
	}
	
	int event_type_serial_;
	
	/**
	 * When hydration leaves the type at 0, the value from event_event_type_links is stored in the
	 * field. Later calls then skip the query unless that lookup also returned 0.
	 */
	public int event_type_serial()
	{
		hydrate();
		
		if ( this.event_type_serial_ == 0 )
		{
			this.event_type_serial_ =
					db_int( "SELECT event_type FROM event_event_type_links WHERE event=" + serial(), 0 );
		}
		
		return this.event_type_serial_; 
	}

    public static long getIndexSerial(long eventSerial) {
        // Builds a temporary Event only to run its hydrate and type lookup.
        return new Event(eventSerial).event_type_serial();
    }

	int mVenueSerial;
	
	/**
	 * Widens the hydrated int venue serial to long.
	 */
	public long venueSerial()
	{
		hydrate();
		return this.mVenueSerial; 
	}

	/**
	 * Returns name to be displayed to user as venue name.
	 * Handles the special case when venue is not defined ("TBA").
	 */
	public String getVenueName(Context context)
	{
    	Venue venue = new Venue(venueSerial());
    	return getVenueName(context, venue);
	}

	/**
	 * Returns name to be displayed to user as venue name for provided venue.
	 * Handles the special case when venue is not defined ("TBA").
	 */
	public String getVenueName(Context context, Venue venue)
	{
    	return (venue.exist()) ? venue.name() : context.getString(R.string.VenueTBA);
	}

	public String price()
	{
		// Returns the price as text, or null when db_utf8 finds nothing.
		return db_utf8("SELECT price FROM event WHERE serial = " + serial(), null);
	}
	
	public String price_in_phone_currency()
	{
		// Reads price as a double and formats it with Util.currency for the phone's currency.
		return Util.currency( this.db_double("SELECT price FROM event WHERE serial = " + serial(), null ) );
	}

	public String tickets_url()
	{
		return db_utf8("SELECT tickets_url FROM event WHERE serial = " + serial(), null);
	}
	
	public boolean has_price() 
	{
		// True when db_double gives a non-null price for this serial.
		return this.db_double("SELECT price FROM event WHERE serial = " + serial(), null ) != null;
	}
	
	/**
	 * Returns the same constant string for every event and does not read the event row.
	 */
	public String map_uri()
	{
		return "http://tiles.example/map/tilemapresource.xml";
	}	

	@Override
	public boolean isFavorite(Context context) 
	{
		// Checks by the mSerial field directly rather than through serial().
		return EventFavorites.isFavorite(context, mSerial);
	}

	@Override
	public void setFavorite(Context context) 
	{
		// Adds through the object overload of EventFavorites.addEvent with 0 as the third
		// argument.
		EventFavorites.addEvent(context, this, 0);
	}

	public void setFavoriteFromSync(Context context)
	{
		// Uses the serial overload of EventFavorites.addEvent with the fixed arguments 1, 1 and
		// null, unlike setFavorite.
		EventFavorites.addEvent(context, this.serial(), 1, 1, null);
	}

	@Override
	public void removeFavorite(Context context) 
	{
		EventFavorites.deactivateEvent(context, this);
	}

	@Override
	public boolean invertFavorite(Context context) 
	{
		return EventFavorites.invertEventFavorite(context, this);
	}

	@Override
	public int moveToNextStatus(Context context, int currentStatus)
	{
		// EventFavorites decides the next status from currentStatus and returns it.
		return EventFavorites.moveToNextStatus(context, this, currentStatus);
	}	
	
	public static SqlCursorLoader favoritesCursorLoader(Context context)
	{
		// Same loader as EventFavorites.getEventsOrderByDateCursorLoader; this method only
		// forwards to it.
		return EventFavorites.getEventsOrderByDateCursorLoader(context);
	}

    public static long startOfTheClosestDayTimestamp( Context context)
    {
    	final Date started = startOfTheClosestDay( context );

    	// Returns 0 as the timestamp when no event has a usable start time.
    	return started == null ? 0 : started.getTime();
    }

	/**
	 * Finds the event start nearest to now, in the past or the future, and returns the midnight of
	 * its day. For example, a nearest start two hours ago yields midnight of that day.
	 */
	public static Date startOfTheClosestDay(Context context)
    {
		Date ret = null;

    	// strftime('%s', ...) gives Unix seconds, so diff is an absolute distance in seconds from
    	// the current time.
    	final String compare = "strftime('%s',datetime('now'))";
    	String tba = "";

		// The tba filter is added only when the column exists; NULL, '0' and empty values all
		// count as not tba.
		if (SqliteDB.fieldExists(Database.getDB(context), "event", "tba")) {
			tba += " AND (tba IS NULL OR tba = '0' OR tba = '')";
		}

    	// diff IS NOT NULL drops rows whose time_start strftime cannot parse, and ORDER BY diff
    	// LIMIT 1 keeps only the single nearest start.
    	final String sql = "SELECT DISTINCT time_start, abs(strftime('%s', time_start) - " +
		   compare + ") as diff FROM event WHERE time_start IS NOT NULL AND diff IS NOT NULL" +
		   tba + " ORDER BY diff LIMIT 1";

    	final Date start = Database.getDB(context).get_datetime( sql );

    	if ( start != null )
    	{
    		ret = DateUtil.midnight( start );
    		// When DateUtil.midnight gives a moment after start, the result comes from
    		// DateUtil.changeDay(start, false, 1) instead.
    		if ( start.before( ret ) )
    			ret = DateUtil.changeDay( start, false, 1  );
    	}

    	return ret;
    }

	/**
	 * Computes once, then serves the cached "firstDay" value from PrefsCache, so later changes to
	 * the events are not reflected while that key exists.
	 */
	public static Long firstDayLong(Context context)
	{
		Long firstDay;
		if(PrefsCache.getInstance(context).contains("firstDay"))
		{
			firstDay = PrefsCache.getInstance(context).get("firstDay", 0L);
		}else{
			long firstDayTime = firstDay(context).getTime();
			PrefsCache.getInstance(context).put("firstDay", firstDayTime);
			firstDay = firstDayTime;
		}
		return firstDay;
	}

    /**
     * When the first element of the first_day resource is 0 and events exist, the day comes from
     * the earliest time_start. Otherwise the year, month and day come from the resource, and the
     * month follows GregorianCalendar's zero-based indexing, so 0 means January.
     */
    public static Date firstDay(Context context)
    {
    	Date result;
    	
    	final int[] first_from_resource = context.getResources().getIntArray( R.array.first_day );

    	// With no events, the else branch runs even when the resource's first element is 0.
    	if ( first_from_resource[ 0 ] == 0 && numEvents() > 0)
    	{
			String start;
			
			start = PrefsCache.getInstance(context).get("firstDateStr", null);
			
			if (start == null)
			{
				// The ISO string is cached under "firstDateStr" so later calls skip the MIN query.
				start = Database.getDB().getString( "SELECT MIN(time_start) FROM event" ); 
				
				if (start != null)
	    			PrefsCache.getInstance(context).put("firstDateStr", start);				
			}
			
            // When MIN(time_start) is NULL, today's midnight is used.
            result = DateUtil.midnight(start != null ? DateUtil.datetime_from_iso(start) : new Date());
    	}
    	else
    	{
    		result = DateUtil.midnight( new GregorianCalendar( first_from_resource[0], first_from_resource[1], first_from_resource[2] ).getTime() );
    	}
    	
		return result;
    }

	/**
	 * Same caching scheme as firstDayLong, under the "lastDay" key.
	 */
	public static Long lastDayLong(Context context)
	{
		Long lastDay; 
		
		if(PrefsCache.getInstance(context).contains("lastDay"))
		{
			lastDay = PrefsCache.getInstance(context).get("lastDay", 0L);
		}else{
			long lastDayTime = lastDay(context).getTime();
			PrefsCache.getInstance(context).put("lastDay", lastDayTime);
			lastDay = lastDayTime;
		}
		
		return lastDay;	
	}
	
    /**
     * Mirrors firstDay but takes MAX(time_start), so the last day is the day of the latest start,
     * not the latest stop.
     */
    public static Date lastDay(Context context)
    {
    	Date result;
    	
    	final int[] last_from_resource = context.getResources().getIntArray( R.array.last_day );

    	if ( last_from_resource[ 0 ] == 0 && numEvents() > 0)
    	{
    		String end;
    		
    		end = PrefsCache.getInstance(context).get("lastDateStr", null);
   		
			if (end == null)
			{				
				// The result is cached under "lastDateStr" in PrefsCache.
				end = Database.getDB().getString( "SELECT MAX(time_start) FROM event" );

				if (end != null)
	    			PrefsCache.getInstance(context).put("lastDateStr", end);				
			}

    		result = DateUtil.midnight(end != null ? DateUtil.datetime_from_iso(end) : new Date());
    	}
    	else
    	{
    		result = DateUtil.midnight( new GregorianCalendar( last_from_resource[0], last_from_resource[1], last_from_resource[2] ).getTime() );
    	}

		return result;
    }

	/**
	 * mPicture_url is null only when both the event and its type lack a picture URL, thanks to the
	 * COALESCE in HYDRATE_QUERY; then the event type's Index supplies the picture. Otherwise the
	 * url passed in, not mPicture_url, goes to EventObj.picture.
	 */
	@Override
	public Bitmap picture(String url, FileCache.Listener listener)
	{
		hydrate();
		
		Bitmap ret = null;

		if ( mPicture_url == null )
		{
            Index index = new Index(event_type_serial());
			if ( index != null )
				ret = index.picture( listener );
		}
		else
			ret = super.picture( url, listener );
		
		return ret;
	}

	@Override
	public String picture_big_url()
	{
		// Same fallback as the hydrate query: the event's non-empty picture_big_url, else the
		// event type's; null when the query gives nothing.
		return db_ascii(
			"SELECT COALESCE( CASE e.picture_big_url WHEN '' THEN null ELSE e.picture_big_url END, et.picture_big_url )"
			+ " FROM event AS e"
			+ " LEFT JOIN event_type AS et ON e.event_type = et.serial"
			+ " WHERE e.serial = " + serial() 
			, null );
	}

	/**
	 * A null dateTo means 24 hours after dateFrom. The two UTC ISO strings come out in the same
	 * order as the ?1 and ?2 date bounds in eventsQuery.
	 */
	public static String[] listEventsParams(Date dateFrom, Date dateTo)
    {
        if (dateTo == null)
            dateTo = new Date(dateFrom.getTime() + DateUtils.DAY_IN_MILLIS);
        String utcDateFrom = DateUtil.getDatetimeAsUtcIsoString(dateFrom);
        String utcDateTo = DateUtil.getDatetimeAsUtcIsoString(dateTo);
        return new String[] {utcDateFrom, utcDateTo};
    }	

    public static SqlCursorLoader eventsCursorLoader(Context context, Date dateFrom, Date dateTo,
                                                     int topFilter, String topFiltersIN, String categories, Location location, double distanceKm,
                                                     Integer[] eventSerialsFilter, String sort, boolean onlyShowOnWhatsOn) {

        // Passes no time frame and onlyBottom false, so only top-level events within the date
        // range are listed.
        SqlQuery q = eventsQuery(context, null, dateFrom, dateTo, topFilter, topFiltersIN, categories, location, distanceKm, sort, onlyShowOnWhatsOn, eventSerialsFilter, null, false);
        return new SqlCursorLoader(context, q);
    }

    public static SqlCursorLoader eventsCursorLoader(Context context, Date dateFrom, Date dateTo,
                                                     int topFilter, String topFiltersIN, String categories, Location location, double distanceKm,
                                                     Integer[] eventSerialsFilter, String sort, boolean onlyShowOnWhatsOn,
                                                     String extraJoins) {

        // Same as the overload above, but extraJoins is spliced in after the standard joins.
        SqlQuery q = eventsQuery(context, null, dateFrom, dateTo, topFilter, topFiltersIN, categories, location, distanceKm, sort, onlyShowOnWhatsOn, eventSerialsFilter, extraJoins, false);
        return new SqlCursorLoader(context, q);
    }

    /**
     * Copies the static base projection so the optional columns never change PROJECTION_EVENTS.
     * The base columns stay first, so their indexes do not depend on which settings are on, and
     * getPositionOfCurrentTime relies on that.
     */
    public static Projection getProjectionEvents() {
        Projection projection = new Projection(PROJECTION_EVENTS.columnsSqlArray());
		if(Settings.getBoolean("CONFIG_enable_quick_play_schedule_list_icon", true)) {
			// Each of these adds a per-row subquery from getDataExtensionByKeyQuery, keyed on
			// event.serial.
			projection.addColumn("(" + getDataExtensionByKeyQuery("videos", "event.serial", TABLE_NAME) + ") AS video_link");
			projection.addColumn("(" + getDataExtensionByKeyQuery("music", "event.serial", TABLE_NAME) + ") AS music_link");
		}
		if(Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false)) {
			// This aggregate only makes sense together with GROUP BY event.serial and the
			// main_event_category join that every caller adds under the same setting.
			projection.addColumn("GROUP_CONCAT(main_event_category.background_color, ',') main_event_category__background_color");
		}
		if(EventbriteApi.isEnabled()) {
			// The eventbrite_id column is included only while EventbriteApi reports itself
			// enabled.
			projection.addColumn("event.eventbrite_id");
		}
        return projection;
    }

    /**
     * PAST adds no condition in eventsQuery, so it returns the same rows as having no time frame
     * but skips the date range.
     */
    public enum TimeFrame {
        PAST,
		NOW,
		FUTURE
	}

    /**
     * Builds the main event list query: joins first, then WHERE conditions chained with AND, then
     * GROUP BY and an optional ORDER BY. Positional arguments are added only for the date range,
     * so ?1 and ?2 are the only placeholders. Callers that pass raw ID lists must supply
     * comma-separated values, because those lists are inserted into the SQL text as given.
     */
    public static SqlQuery eventsQuery(Context context, TimeFrame timeFrame, Date dateFrom, Date dateTo,
                                       int topFilter, String topFiltersIN, String categories, Location location, double distanceKm,
                                       String sort, boolean onlyShowOnWhatsOn, Integer[] eventSerialsFilter, String extraJoins, boolean onlyBottom) {

        SqlQuery q = new SqlQuery();

        RectF boundingBox = null;
        // distanceKm is used only when a location is given, to build the bounding box.
        if (location != null) {
            boundingBox = LocationUtil.boundingBoxForLocation(location, distanceKm);
        }

		Projection projEvents = getProjectionEvents();
        String eventColumns = projEvents.columnsSql();

        q.sqlAppend("SELECT DISTINCT " + eventColumns + " FROM event");

        if (!TextUtils.isEmpty(categories)) {
           // These joins can return one row per category for the same event, which is why the
           // query uses DISTINCT and GROUP BY event.serial.
           q.sqlAppend(" JOIN event_event_category_links ON event.serial = event_event_category_links.event JOIN event_category ON event_category.serial = event_event_category_links.event_category");
        }
		boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
		if(showCatColorInSchedule) {
			q.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = "+TABLE_NAME+".serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category");
		}
		q.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
		q.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        // With onlyBottom, events are joined to the links where they are the parent, and the later
        // IS NULL check keeps events that have no children. Otherwise they are joined where they
        // are the child, and only events with no parent link are kept.
        if (onlyBottom) {
            q.sqlAppend(" LEFT JOIN event_event_links ON event_event_links.event_parent = event.serial");
        } else {
            q.sqlAppend(" LEFT JOIN event_event_links ON event_event_links.event_child = event.serial");
        }

        // When the event_top_filter_links table exists, the top filter is applied through a join;
        // otherwise it is applied through event.top_filter_ref further down. A topFilter of -1
        // means no filter either way.
        boolean hasMultipleTopFilters = SqliteDB.tableExists(context, Database.getDB(context), "event_top_filter_links");

        if (topFilter != -1 && hasMultipleTopFilters) {
            q.sqlAppend(" JOIN event_top_filter_links ON event_top_filter_links.event = event.serial AND event_top_filter_links.top_filter = " + topFilter);
        }

        if (!TextUtils.isEmpty(extraJoins)) {
            // extraJoins is appended as given, so it must begin with a space and a JOIN clause.
            q.sqlAppend(extraJoins);
        }

		// WHERE 1 is always true, which lets every following condition start with AND.
		q.sqlAppend(" WHERE 1");

        if (onlyShowOnWhatsOn) {
            q.sqlAppend(" AND event.show_whatson=1");
        }
		// A non-null timeFrame takes priority, and dateFrom and dateTo are then ignored.
		if (timeFrame != null) {
			switch(timeFrame){
				case PAST:
					break;
				case NOW:
					// SQLite's datetime('now') is UTC, so these text comparisons use the stored
					// times as UTC.
					q.sqlAppend(" AND event.time_start <= datetime('now') AND event.time_stop >= datetime('now')");
					break;
				case FUTURE:
					q.sqlAppend(" AND event.time_start > datetime('now')");
					break;
			}
		} else if (dateFrom != null) {
			// The range is half-open, so an event starting exactly at dateTo is excluded; with
			// dateTo null it covers the 24 hours from dateFrom.
			q.sqlAppend(" AND event.time_start >= ?1 AND event.time_start < ?2");
			q.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(dateFrom));
			q.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(dateTo == null ? new Date(dateFrom.getTime() + DateUtils.DAY_IN_MILLIS) : dateTo));
		}
		if (topFilter != -1 && !hasMultipleTopFilters)
		{
			q.sqlAppend(" AND event.top_filter_ref=" + topFilter);
		}
		if (!TextUtils.isEmpty(topFiltersIN)) {
			// topFiltersIN is a comma-separated list placed inside IN (...) as given.
			q.sqlAppend(" AND event.top_filter_ref IN (" + topFiltersIN + ")");
        }

		if (!TextUtils.isEmpty(categories)) {
            // The opening bracket here pairs with the closing one on the next line, so the OR
            // between a direct category match and a parent-category match stays inside a single
            // AND term.
            q.sqlAppend(" AND (event_event_category_links.event_category IN (" + categories + ")");
            q.sqlAppend(" OR event_category.parent_ref IN (" + categories + "))");
        }

        if(showCatColorInSchedule) {
            q.sqlAppend(" AND main_event_category.background_color IS NOT NULL");
        }

        if(location != null)
		{
			// Restrict to venues inside the bounding box around the location
			q.sqlAppend(" AND venue.gps_long >= " + (boundingBox.left < boundingBox.right ? boundingBox.left : boundingBox.right) + " AND " + "venue.gps_long" + " <= " + (boundingBox.left < boundingBox.right ? boundingBox.right : boundingBox.left) + " AND " + "venue.gps_lat" + " >= " + (boundingBox.top < boundingBox.bottom ? boundingBox.top : boundingBox.bottom) + " AND " + "venue.gps_lat" + " <= " + (boundingBox.top < boundingBox.bottom ? boundingBox.bottom : boundingBox.top));	
		}

        if (eventSerialsFilter != null) {
            // The serials are joined with commas into the IN list.
            q.sqlAppend(" AND event.serial IN (" + TextUtils.join(",", eventSerialsFilter) + ")");
        }

		if (onlyBottom) {
			q.sqlAppend(" AND event_event_links.event_parent IS NULL");
        } else {
			// Top-level events are those with parent_ref 0 or NULL that are also no one's child in
			// event_event_links.
			q.sqlAppend(" AND (event.parent_ref = 0 OR event.parent_ref IS NULL)");
			q.sqlAppend(" AND event_event_links.event_child IS NULL");
        }

        // Folds the duplicate rows from the category and link joins into one row per event, and
        // gives the GROUP_CONCAT color column its groups.
        q.sqlAppend(" GROUP BY event.serial");

        if (!TextUtils.isEmpty(sort)) {
            // sort is appended as raw ORDER BY text.
            q.sqlAppend(" ORDER BY " + sort);
        }

        return q;
    }

	/**
	 * Synchronous lookup of linked category serials, used by categorySerial. It returns null if
	 * the query throws, and otherwise the caller must close the cursor.
	 */
	@Deprecated
    @Override
    public SQLiteCursor categories()
	{
		SQLiteCursor c = null;

		try
		{
			String sql =
				"SELECT DISTINCT event_category as _id FROM event_event_category_links where event = ?1";
			c = (SQLiteCursor) Database.getDB().query( sql, new String[] { String.valueOf( serial() ) } );
		}
		catch ( Throwable t )
		{
            Logger.e( "Event.categories()", t.toString() );
        }
		
		return c;		
	}
	
	@Override
	public String related()
	{
		// The related_events column holds the list that relatedCursor places inside IN (...).
		return getString( "related_events" );
	}
	
	/**
	 * Returns the related events' serials ordered by start time, or null when the query throws.
	 */
	@Override
	public Cursor relatedCursor()
	{
		Cursor c = null;
		
		try
		{
			String sql = "SELECT serial FROM event WHERE serial IN (" + related() + ") ORDER BY time_start";
			c = Database.getDB().query( sql );			
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.relatedCursor()", t.toString() );
		}
		
		return c;		
	}

	public static SQLiteCursor dates_events_top_filter()
    {
		SQLiteCursor c = null;
		try
		{
			// Gives one row per top_filter_ref with the two-digit day of the month of its earliest
			// and latest start.
			c = (SQLiteCursor) Database.getDB().query("SELECT top_filter_ref, strftime('%d',MIN(time_start)), strftime('%d',MAX(time_start)) FROM event GROUP BY 1");
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.dates_events_top_filter()", t.toString() );
		}
	
		return c;
	}
	

	public static String[] search_format(String term)
	{
		// Wraps the term in % for a substring LIKE match; % or _ inside the term also act as
		// wildcards.
		return new String[] { "%" + term + "%" } ;
	}
	

	public static SQLiteCursor search_event(String term)
	{
		SQLiteCursor cur = null;
		
		try
		{	
			// Matches against the event's search column only, ordered by start time.
			cur = (SQLiteCursor) Database.getDB().query( "SELECT e.serial AS _id"
					+ " FROM event AS e LEFT JOIN venue AS v ON e.venue = v.serial"
					+ " WHERE e.search LIKE ?1 "
					+ " ORDER BY e.time_start"				
					,
					search_format( term ) );
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.search( " + term + " )", t.toString() );
		}
		
		return cur;
	}

	public static SQLiteCursor search_multi(String term)
	{
		SQLiteCursor cur = null;
		
		try
		{							
			// Venues get rank 1 and events rank 3, so ORDER BY 2,4 lists venues first, by name,
			// and then events, by start time. The fourth column holds a name for venues and a
			// start time for events, and UNION also removes duplicate rows.
			cur = (SQLiteCursor) Database.getDB().query( "SELECT e.serial AS _id, 3, 'event', e.time_start"
					+ " FROM event AS e LEFT JOIN venue AS v ON e.venue = v.serial"
					+ " WHERE e.search LIKE ?1 "
					+ " UNION SELECT serial AS _id, 1, 'place', name FROM venue"
					+ " WHERE name LIKE ?1 " 
					+ " ORDER BY 2,4"				
					,
					search_format( term ) );
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.search( " + term + " )", t.toString() );
		}
		
		return cur;
	}
	
	@Deprecated
	public Cursor eventTypes() 
	{
		Cursor c;
		
		try
		{
			// COLLATE NOCASE attaches only to the last ORDER BY term, et.name; every earlier key
			// compares with the default collation.
			String sql = "SELECT DISTINCT eetl.event_type as _id, etetcl.group_name FROM event_event_type_links eetl" +
					  " JOIN event_type et ON et.serial = eetl.event_type" +
					  " LEFT JOIN event_type_event_type_category_links etetcl ON etetcl.event_type = et.serial" +
					  " LEFT JOIN event_type_category etc ON etc.serial = etetcl.event_type_category" +
					  " WHERE eetl.event = ?1" +
					  " ORDER BY etc.sort_order, etetcl.group_name, et.sort_order, et.name_index, et.name_last, et.name COLLATE NOCASE";
			
			c = Database.getDB().query( sql, new String[] { String.valueOf( serial() ) } );
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.eventTypes( " + serial() + " )", t.toString() );
			c = null;
		}
		
		return c;		
	}

    /**
     * Index's projection plus the linked entity name that eventTypesCursorLoader joins in.
     */
    public static Projection getProjectionIndex() {
        Projection projection = new Projection(Index.PROJECTION_INDEX.columnsSqlArray());
        projection.addColumn("entity.name");
        return projection;
    }

    /**
     * Lists this event's types with the optional entity and category data. GROUP BY
     * event_type.serial keeps one row per type even when several links or categories match.
     */
    public SqlCursorLoader eventTypesCursorLoader(Context context)
    {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT DISTINCT " + getProjectionIndex().columnsSql() + " FROM event_type");
        query.sqlAppend(" JOIN event_event_type_links ON event_type.serial=event_event_type_links.event_type");
		query.sqlAppend(" LEFT JOIN entity ON event_event_type_links.entity_ref=entity.serial AND event_event_type_links.event_type=event_type.serial");
        query.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        query.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        query.sqlAppend(" WHERE event_event_type_links.event = ? ");
        query.sqlAppend(" GROUP BY event_type.serial");
        query.sqlAppend(" ORDER BY event_type_category.sort_order, event_type_event_type_category_links.group_name, entity.sort_order, entity.name, event_type.sort_order, event_type.name_index COLLATE NOCASE, event_type.name COLLATE NOCASE");
        // The one placeholder is bound after all the SQL is appended; binding is by position, so
        // the order of appends does not matter here.
        query.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(context, query);
	}
	
	public static int getSerial_from_originalSerial( String original_serial )
	{
		int ret = 0;
		
		// Escape quotes so the value stays inside the SQL string literal
		final String escaped = original_serial == null ? null : original_serial.replace( "'", "''" );
		// Returns 0 when no event has this original serial.
		ret = db_int( "SELECT serial FROM event WHERE original_serial = '" + escaped + "'", 0 );
		
		return ret;
	}
	
	public static String getOriginalSerial_from_serial( long serial )
	{
		// Returns null when no row matches the serial.
		return db_ascii( "SELECT original_serial FROM event WHERE serial = '" + serial + "'", null );
	}
	
	/**
	 * Prefers the event_category_ref column. When that is 0 or below, a linked category is used
	 * only if exactly one exists; with two links, for example, the result stays at its original
	 * value.
	 */
	public int categorySerial()
	{
		int result = getInt("event_category_ref", 0);

		if (result <= 0)
		{
			final SQLiteCursor category = categories();

			if (category != null)
			{
				if (category.getCount() == 1)
				{
					category.moveToFirst();
					result = category.getInt(0);
				}

				category.close();
			}
		}

		return result;
	}

	public int masterEventRef()
	{
		// Returns -1 when db_int finds no row.
		return db_int( "SELECT event_ref from event WHERE serial = " + serial(), -1 );
	}

    @Override
    public int parentRef()
    {
        // Returns the parent from event_event_links, or -1 when this event is not a child.
        return db_int( "SELECT event_parent from event_event_links WHERE event_child = " + serial(), -1 );
    }

	public String groupEvent() {
		// Returns an empty string when there is no group.
		return db_ascii("SELECT group_event from event WHERE serial = " + serial(), "");
	}

	/**
	 * Returns null when the event has no group. Otherwise it lists every event in the group, this
	 * one included, by start time; the caller closes the cursor.
	 */
	public SQLiteCursor eventsByGroupEvent() {

		String groupEvent = groupEvent();
		if(TextUtils.isEmpty(groupEvent)) return null;

		SQLiteCursor events = null;
		try
		{
			String sql = "SELECT DISTINCT serial as _id FROM event where group_event = ?1 ORDER BY time_start";
			events = (SQLiteCursor) Database.getDB().query( sql, new String[] { groupEvent } );
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.events( " + serial() + " )", t.toString() );
		}
		return events;
	}

	/**
	 * Loads this event together with the events of the same group.
	 */
	public SqlCursorLoader selfAndSiblingsCursorLoader(Context context)
	{
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT DISTINCT " + getProjectionEvents().columnsSql());
        query.sqlAppend(" FROM " + TABLE_NAME);
		query.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
		query.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");
		boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
		if(showCatColorInSchedule) {
			query.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = "+TABLE_NAME+".serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''");
		}
        // The serial is appended as the first positional argument, before the optional group
        // value, matching the order of the two ? marks.
        query.sqlAppend(" WHERE event.serial = ?");
        query.sqlArgsAppend(Integer.toString(serial()));

		String groupEvent = groupEvent();
		if(!TextUtils.isEmpty(groupEvent))
		{
			// The OR sits after the joins, so with the color setting on, the inner category-color
			// join still filters both this event and its siblings.
			query.sqlAppend(" OR event.group_event = ?");
			query.sqlArgsAppend(groupEvent);
		}

        query.sqlAppend(" GROUP BY event.serial");
        query.sqlAppend(" ORDER BY event.time_start");
        return new SqlCursorLoader(context, query);
	}

    /**
     * Returns 0 when the table is empty or when the query throws.
     */
    public static int numEvents() {

        int ret = 0;
		try {
			final String sql = "SELECT count(serial) FROM event";

			final SQLiteCursor c = (SQLiteCursor) Database.getDB().query( sql );

			if ( c != null )
			{
				if ( c.getCount() > 0 && c.moveToFirst() )
				{
					ret = c.getInt(0);
				}

				c.close();
			}
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.numEvents()", t );
		}

		return ret;
    }

	/**
	 * @param query which will be used to check if event has participants (speaker)
	 * @param eventSerial serial of the event bound to the query
	 * @return true if event has participants  (speakers)
	 */
	public static boolean hasSpeakers(String query, long eventSerial) {
		boolean hasSpeakers = false;
		try {
			SQLiteCursor c = (SQLiteCursor) Database.getDB().query(query, new String[] { Long.toString(eventSerial)});

			if (c != null)
			{
				if (c.getCount() > 0 && c.moveToFirst())
				{
					int speakersCount = c.getInt(0);
					if(speakersCount > 0) hasSpeakers = true;
				}

				c.close();
			}
		}
		catch (Throwable t)
		{
			Logger.e("Event.hasSpeakers()", t);
		}
		return hasSpeakers;
	}

    public String getDateTimeString(Context context) {
        final String time_play = getTimeDisplay(context);
        final String datetime;
        // A non-empty time_display text takes priority over the formatted start and stop times.
        if (!TextUtils.isEmpty(time_play)) {
            datetime = time_play;
        } else {
            datetime = getDateTimeFormatted(context);
        }
        return datetime;
    }

	/**
	 * Returns the color of a linked category whose background_color is not NULL, or null when
	 * there is none or the query throws. LIMIT 1 without ORDER BY leaves the choice open when
	 * several match, and an empty color is accepted here, unlike the list queries.
	 */
	public String getCategoryBgColor(Context context) {
		String sql =
				"SELECT event_category.background_color" +
						" FROM event_category" +
						" JOIN event_event_category_links ON event_category = event_category.serial" +
						" WHERE event = ?1 AND event_category.background_color IS NOT NULL" +
						" LIMIT 1";

		try {
			Cursor c = Database.getDB(context).query( sql, new String[] { String.valueOf( serial() ) } );
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				final String color = c.getString(0);
				c.close();
				return color;
			}
			c.close();

		}
		catch ( Throwable t )
		{
			Logger.e( "Event.categories()", t.toString() );
		}
		return null;
	}

	/**
	 * Same selection as getCategoryBgColor, but wraps the category serial in an EventCategory.
	 */
	public EventCategory getCategoryWithColor(Context context) {
		String sql =
				"SELECT event_category.serial" +
						" FROM event_category" +
						" JOIN event_event_category_links ON event_category = event_category.serial" +
						" WHERE event = ?1 AND event_category.background_color IS NOT NULL" +
						" LIMIT 1";
		try {
			Cursor c = Database.getDB(context).query( sql, new String[] { String.valueOf( serial() ) } );
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				final EventCategory category = new EventCategory(c.getInt(0));
				c.close();
				return category;
			}
			c.close();

		}
		catch ( Throwable t )
		{
			Logger.e( "Event.getCategoryWithColor()", t.toString() );
		}
		return null;
	}

	public static SqlCursorLoader getEventsFromSerialsOrderByDateCursorLoader(Context context, Integer[] eventSerials) {
		// The serials are joined with commas straight into the IN list.
		final String whereClause = " AND event.serial IN ("+TextUtils.join(",",eventSerials)+")";
		return getEventsOrderByDateCursorLoader(context, whereClause);
	}

	public static SqlCursorLoader getEventsFromSerialsAndTypeOrderByDateCursorLoader(Context context, Integer[] eventSerials, String[] types) {
		final String[] typeValues = inValues(types);
		// The types are bound through ? placeholders, one per value.
		final String whereClause = " AND event.serial IN ("+TextUtils.join(",",eventSerials)+") AND event.details_display_type IN ("+placeholders(typeValues.length)+")";
		return getEventsOrderByDateCursorLoader(context, whereClause, typeValues);
	}

	public static SqlCursorLoader getEventsFromSerialsOrderByDateCursorLoader(Context context, String eventSerials, String[] types) {
		final String[] typeValues = inValues(types);
		// eventSerials is a comma-separated string inserted as given.
		final String whereClause = " AND event.serial IN ("+eventSerials+") AND event.details_display_type IN ("+placeholders(typeValues.length)+")";
		return getEventsOrderByDateCursorLoader(context, whereClause, typeValues);
	}

	public static SqlCursorLoader getEventsFromOriginalSerialsOrderByDateCursorLoader(Context context, String[] eventOriginalSerials) {
		final String[] originalSerialValues = inValues(eventOriginalSerials);
		// '0' always leads the list, followed by one placeholder per value; ["A","B"] gives IN
		// ('0',?,?).
		final String whereClause = " AND event.original_serial IN ('0',"+placeholders(originalSerialValues.length)+")";
		return getEventsOrderByDateCursorLoader(context, whereClause, originalSerialValues);
	}

	/**
	 * placeholders(3) gives "?,?,?", and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	private static String[] inValues(String[] values) {
		// An empty array becomes a single "" so that placeholders() never produces an empty IN
		// list.
		return values.length == 0 ? new String[] { "" } : values;
	}

	public static SqlCursorLoader getEventsOrderByDateCursorLoader(Context context, String whereClause) {
		return getEventsOrderByDateCursorLoader(context, whereClause, null);
	}

	/**
	 * whereClause must begin with AND, since it follows WHERE 1. whereArgs are appended in order
	 * and must line up with the ? marks in the clause, and the WHERE part is skipped entirely when
	 * whereClause is empty.
	 */
	private static SqlCursorLoader getEventsOrderByDateCursorLoader(Context context, String whereClause, String[] whereArgs) {
		SqlQuery q = new SqlQuery();

		String projection = getProjectionEvents().columnsSql();
		q.sqlAppend("SELECT " + projection + " FROM event");
		q.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
		q.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");
		boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
		if(showCatColorInSchedule) {
			q.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = "+TABLE_NAME+".serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''");
		}
		if(!TextUtils.isEmpty(whereClause)){
			q.sqlAppend(" WHERE 1 ");
			q.sqlAppend(whereClause);
			if (whereArgs != null) {
				for (String arg : whereArgs) {
					q.sqlArgsAppend(arg);
				}
			}
		}
		q.sqlAppend(" GROUP BY event.serial");
		// Ties on start time are broken by name.
		q.sqlAppend(" ORDER BY event.time_start, event.name");
		return new SqlCursorLoader(context, q);
	}

	/**
	 * Returns position of the event related to the current time in the cursor.
	 * @param cursor sorted by timeStart
	 * @return position of the event related to the current time in the cursor
	 */
	public static int getPositionOfCurrentTime(Cursor cursor){

		// The cursor must follow getProjectionEvents' column layout, since the columns are looked
		// up by name in that projection.
		int colTimeStartIndex = Event.getProjectionEvents().index("event.time_start");
		int colTimeStopIndex = Event.getProjectionEvents().index("event.time_stop");

		int positionOfCurrentTime = 0;
		if(cursor != null && cursor.getCount() > 0){

			// Find first event which is running now or starts after current time
			cursor.moveToPosition(-1);
			long currentTimeMillis = System.currentTimeMillis();
			while (cursor.moveToNext()) {
				String sTimeStart = cursor.getString(colTimeStartIndex);
				Date dateStart = DateUtil.datetime_from_iso(sTimeStart);
				String sTimeStop = cursor.getString(colTimeStopIndex);
				Date dateStop = DateUtil.datetime_from_iso(sTimeStop);
				if (dateStart != null && dateStop != null){
					long dateStartMillis = dateStart.getTime();
					long dateStopMillis = dateStop.getTime();
					if (dateStartMillis <= currentTimeMillis && dateStopMillis >= currentTimeMillis) {
						long durationMillis = dateStopMillis - dateStartMillis;
						if (durationMillis < 0) continue; // Check if data is invalid
						if(durationMillis == 0) break; // stop at a zero duration event

						// Stop if more than 50% of the duration remains and less than 4 hours remain
						long timeFromStart = dateStopMillis - currentTimeMillis;
						float percentFromStart = (float) timeFromStart / (float) durationMillis;
						float hours = timeFromStart / (1000f * 60f * 60f);
						if (percentFromStart > 0.5 && hours < 4) break;
					}
					if (dateStart.getTime() >= currentTimeMillis) break;
				}
			}
			// If no row stops the scan, the cursor ends at position count, and 0 is returned
			// instead.
			positionOfCurrentTime = (cursor.getPosition() < cursor.getCount()) ? cursor.getPosition() : 0;
		}
		return positionOfCurrentTime;
	}

	/**
	 * Returns the distinct group names from the event-category links, in category sort order; a
	 * NULL group is shown as the SEMANTICS_search_event_header_M setting. The setting's quotes are
	 * doubled so it stays inside the SQL string literal. Returns null when there are no rows or
	 * the query throws.
	 */
	public static String[] groupNames(Context context){
		try {
			String sql = "SELECT IFNULL(eecl.group_name,'" + Settings.getString("SEMANTICS_search_event_header_M", "").replace("'", "''") + "') FROM event e"
					+ " LEFT JOIN event_event_category_links eecl ON eecl.event = e.serial"
					+ " LEFT JOIN event_category ec ON ec.serial = eecl.event_category"
					+ " GROUP BY eecl.group_name ORDER BY ec.sort_order, eecl.group_name";
			SQLiteCursor c = (SQLiteCursor) Database.getDB(context).query(sql, null);
			if (c != null && c.getCount() > 0) {
				String[] groups = new String[c.getCount()];
				int x = 0;
				while ( c.moveToNext() )
				{
					groups[x++] = c.getString(0);
				}
				c.close();
				return groups;
			}
			if (c != null) c.close();
		}
		catch ( Throwable t )
		{
			Logger.e( "Event.groupNames()", t.toString() );
		}
		return null;
	}
}
