/*
 * Static helpers for converting, formatting and comparing dates, built around two time zones: the
 * device default and a festival zone read from the Settings key CONFIG_default_timezone, with UTC
 * used when that key is empty. Both zones and their raw offsets are cached in static fields, and
 * refreshTimeZoneCache clears and refills them. Day boundaries come from midnight, which pins a
 * date to the resource-configured midnight hour in the festival zone; today and changeDay both go
 * through it. Most string parsers and formatters build a fresh SimpleDateFormat per call, usually
 * in UTC, and the nested DateBuilder wraps one Date with these conversions.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * The pattern ends in a literal Z, so it describes UTC only because datetimeFromIso8601 and
     * iso8601FromDateTime set their formatter to UTC explicitly.
     */
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static final int ONESECOND = 1000;

	private static final String TAG = "DateUtil";

    /**
     * Preference key for the millisecond amount that currentTimeMillisAdjusted subtracts from the
     * system clock.
     */
    public static final String PREF_DEVICE_TIME_OFFSET = "DeviceTime_Offset";

	/**
	 * Lazy caches where null means not computed yet; refreshTimeZoneCache resets all five of them.
	 */
	public static TimeZone defaultTimeZone = null;
	public static Integer defaultTimeZoneRawOffset = null;
	private static String festivalTimeZoneId = null;
	private static TimeZone festivalTimeZone = null;
	public static Integer festivalTimeZoneRawOffset = null;

	/**
	 * Shared instance in the JVM default zone. The UTC helpers only borrow its pattern and build
	 * their own copies, while datetime_to_iso, and datetime_from_iso_tz with a null zone, use this
	 * instance directly.
	 */
	public static final SimpleDateFormat ISO_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** @return The current time corrected by the stored device time offset. */
	public static long currentTimeMillisAdjusted(Context context) {
		// The stored offset defaults to 0, so with nothing saved the result equals
		// System.currentTimeMillis(). A positive offset moves the result back, e.g. an offset of
		// 5000 gives a time 5 seconds earlier.
		long offset = Prefs.getInstance(context).get(PREF_DEVICE_TIME_OFFSET, 0L);
		return System.currentTimeMillis() - offset;
	}
	
    /**
     * Logs at debug level under the caller's simple class name, with the milliseconds elapsed
     * since timeStart followed by the free-text note.
     */
    public static void time(Object theClass, String method, Date timeStart, String note) {
        Date timeNow = new Date();
        long timeDiff = timeNow.getTime() - timeStart.getTime();
        StringBuilder messBuild = new StringBuilder(method);
        messBuild.append(" Time: ");
        messBuild.append(timeDiff);
        messBuild.append(" Note: ");
        messBuild.append(note);
        Log.d(theClass.getClass().getSimpleName(), messBuild.toString());
    }

	/**
	 * Builds a new formatter on each call from a string-resource pattern and pins it to tz; the
	 * four sibling getters below follow the same shape, each with its own resource.
	 */
	public static SimpleDateFormat getCustomDateFormat(final Context context, final TimeZone tz) {
		String dateFormatPattern = context.getString(R.string.event_list_date_format);
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
		dateFormat.setTimeZone(tz);
		return dateFormat;
	}

	public static SimpleDateFormat getCustomDaytimeFormat(final Context context, final TimeZone tz) {
		String daytimeFormatPattern = context.getString(R.string.event_list_daytime_format);
		SimpleDateFormat daytimeFormat = new SimpleDateFormat(daytimeFormatPattern);
		daytimeFormat.setTimeZone(tz);
		return daytimeFormat;
	}

	public static SimpleDateFormat getCustomDayFormat(final Context context, final TimeZone tz) {
		String dayFormatPattern = context.getString(R.string.event_list_day_format);
		SimpleDateFormat dayFormat = new SimpleDateFormat(dayFormatPattern);
		dayFormat.setTimeZone(tz);
		return dayFormat;
	}

	public static SimpleDateFormat getCustomDatetimeFormat(final Context context, final TimeZone tz) {
		String datetimeFormatPattern = context.getString(R.string.event_list_datetime_format);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(datetimeFormatPattern);
		datetimeFormat.setTimeZone(tz);
		return datetimeFormat;
	}

	public static SimpleDateFormat getCustomTimeFormat(final Context context, final TimeZone tz) {
		String timeFormatPattern = context.getString(R.string.event_list_time_format);
		SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatPattern);
		timeFormat.setTimeZone(tz);
		return timeFormat;
	}

	/**
	 * Formats the same instant as a day string in both zones. When the two strings differ it
	 * returns the tz2 day followed by a space, otherwise an empty string, so callers can prepend
	 * the result directly.
	 */
	public static String getDay2IfDifferentBetweenTimezones(Context context, Date day, TimeZone tz1, TimeZone tz2) {
		String day1 = "";
		String day2 = "";

		SimpleDateFormat dfm = DateUtil.getCustomDayFormat(context, tz1);
		day1 = dfm.format(day);

		SimpleDateFormat dfm2 = DateUtil.getCustomDayFormat(context, tz2);
		day2 = dfm2.format(day);

		if (day1.equals(day2)) {
			return "";
		} else {
			return day2 + " ";
		}
	}

	/**
	 * The ID is reread from Settings on every call, and the cached TimeZone is reused only while
	 * that ID still matches, so a changed setting takes effect on the next call.
	 */
	public static TimeZone getFestivalTimeZone() {
		String timezoneIdStr = Settings.getString("CONFIG_default_timezone");
		if (TextUtils.isEmpty(timezoneIdStr)) {
			timezoneIdStr = "UTC";
		}

		if (festivalTimeZone != null && festivalTimeZoneId != null && timezoneIdStr.equals(festivalTimeZoneId)) {
			return festivalTimeZone;
		}

		festivalTimeZoneId = timezoneIdStr;
		festivalTimeZone = TimeZone.getTimeZone(timezoneIdStr);
		return festivalTimeZone;
	}

	/**
	 * Computed once from the festival zone and then held until refreshTimeZoneCache clears it.
	 */
	public static int getFestivalTimeZoneRawOffset() {
		if (festivalTimeZoneRawOffset == null) {
			festivalTimeZoneRawOffset = getFestivalTimeZone().getRawOffset();
		}
		return festivalTimeZoneRawOffset;
	}

	/**
	 * Captures TimeZone.getDefault() on the first call; a later change of the device zone is seen
	 * only after refreshTimeZoneCache.
	 */
	public static TimeZone getDefaultTimeZone() {
		if (defaultTimeZone != null) {
			return defaultTimeZone;
		}
		defaultTimeZone = TimeZone.getDefault();
		return defaultTimeZone;
	}

	public static int getDefaultTimeZoneRawOffset() {
		if (defaultTimeZoneRawOffset == null) {
			defaultTimeZoneRawOffset = getDefaultTimeZone().getRawOffset();
		}
		return defaultTimeZoneRawOffset;
	}

	/**
	 * Nulls every cache first and then calls both raw-offset getters, which reload the zones as
	 * they go, so all five caches hold fresh values on return.
	 */
	public static void refreshTimeZoneCache() {
		defaultTimeZone = null;
		defaultTimeZoneRawOffset = null;
		festivalTimeZone = null;
		festivalTimeZoneId = null;
		festivalTimeZoneRawOffset = null;

		getDefaultTimeZoneRawOffset();
		getFestivalTimeZoneRawOffset();
	}

	/**
	 * Short zone name from the 'z' pattern for the current instant in the device default zone,
	 * which can differ between standard and daylight time.
	 */
	public static String getDeviceTimeZoneShort() {
		SimpleDateFormat dfm = new SimpleDateFormat("z");
		return dfm.format(new Date());
	}

	public static String getFestivalTimeZoneShort() {
		SimpleDateFormat dfm = new SimpleDateFormat("z");
		dfm.setTimeZone(getFestivalTimeZone());
		return dfm.format(new Date());
	}

	public static String now_file_system() {
		return "";
	}

	public static String now_iso() {
		Date now = new Date();
		return datetime_to_iso(now);
	}

	/**
	 * Returns the default zone's offset from UTC in milliseconds at the instant when, including
	 * daylight saving. It does this by rebuilding the local date fields and the milliseconds into
	 * the day for TimeZone.getOffset; for 10:30 local time, millis is 10*3600000 + 30*60000 =
	 * 37800000.
	 */
	static int gmt_offset(long when) {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(new Date(when));

		int millis = cal.get(Calendar.HOUR_OF_DAY) * 3600000;
		millis += cal.get(Calendar.MINUTE) * 60000;
		millis += cal.get(Calendar.SECOND) * 1000;
		millis += cal.get(Calendar.MILLISECOND);

		return tz.getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK), millis);
	}

	/**
	 * Subtracts the local offset, so in a zone at UTC+2 the Date moves 2 hours earlier. Any
	 * failure, such as a null date, is logged and yields null.
	 */
	public static Date to_gmt(Date date) {
		Date gmt = null;

		try {
			long when = date.getTime();
			int offset = gmt_offset(when);
			gmt = new Date(when - offset);
		} catch (Throwable x) {
			Log.w("DateUtil", new StringBuffer("to_gmt( ").append(date).append(" )").toString(), x);
			gmt = null;
		}

		return gmt;
	}

	/**
	 * Reads the integer resource through the static Model.CONTEXT, so every day-boundary
	 * computation depends on that context being set.
	 */
	public static int getMidnight_hour() {
		Context ctx = Model.CONTEXT;
		return ctx.getResources().getInteger(R.integer.midnight_hour);
	}
	
	/**
	 * Keeps the calendar date of day as seen in the festival zone and sets the time to the
	 * configured midnight hour there, with zero minutes, seconds and milliseconds. With
	 * midnight_hour 5, both 02:00 and 23:00 on one festival date map to 05:00 of that date.
	 */
	public static Date midnight(Date day) {
		Calendar c = Calendar.getInstance(DateUtil.getFestivalTimeZone());
		c.setTime(day);
		int mdh = getMidnight_hour();
		c.set(Calendar.HOUR_OF_DAY, mdh);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Adds or subtracts numOfDays in the device default calendar, then snaps to the day start in
	 * the festival zone; isNext false with a count of 2 moves two days back.
	 */
	public static Date changeDay(Date anyDate, boolean isNext, int numOfDays) {
		Calendar currentC = Calendar.getInstance();
		currentC.setTime(anyDate);
		if (!isNext) {
			numOfDays = -numOfDays;
		}
		currentC.add(Calendar.DAY_OF_MONTH, numOfDays);
		
		return midnight(currentC.getTime());
	}
	
	/**
	 * Uses the device default zone, where Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for
	 * Saturday.
	 */
	public static int weekday(Date when) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(when);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Calendar.HOUR is the 12-hour field, so the result runs from 0 to 11 and 13:00 gives 1.
	 */
	public static int hour(Date when) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(when);
		return cal.get(Calendar.HOUR);
	}

	/**
	 * Integer division truncates, so 1999 ms gives 1 second.
	 */
	public static long getSecondsFromMilliseconds(long milliseconds) {
		return milliseconds / 1000L;
	}

	public static long getMinutesFromMilliseconds(long milliseconds) {
		return milliseconds / 1000L / 60;
	}

	public static long getHoursFromMilliseconds(long milliseconds) {
		return milliseconds / 1000L / 60 / 60;
	}

	public static long getDaysFromMilliseconds(long milliseconds) {
		return milliseconds / 1000L / 60 / 60 / 24;
	}

	/**
	 * Remainder after whole minutes. Together with the two helpers below it splits a duration into
	 * clock parts, e.g. 90061000 ms gives 1 hour, 1 minute and 1 second, with the whole day
	 * dropped by the modulo 24.
	 */
	public static long getTimeSecondsFromMilliseconds(long milliseconds) {
		return getSecondsFromMilliseconds(milliseconds) % 60;
	}

	public static long getTimeMinutesFromMilliseconds(long milliseconds) {
		return getMinutesFromMilliseconds(milliseconds) % 60;
	}

	public static long getTimeHoursFromMilliseconds(long milliseconds) {
		return getHoursFromMilliseconds(milliseconds) % 24;
	}

	/**
	 * A call with an int argument binds to this overload rather than to the long version above.
	 */
	public static int getHoursFromMilliseconds(int milliseconds) {
		return milliseconds / 1000 / 60 / 60;
	}

	public static int getMillisecondsFromHours(int hours) {
		return hours * 1000 * 60 * 60;
	}

	public static int getMillisecondsFromDays(int days) {
		return days * 1000 * 60 * 60 * 24;
	}

	/**
	 * Returns today's configured day start in the festival zone, which lies later than now when
	 * the current time is before the midnight hour.
	 */
	public static Date today() {
		Date date = new Date();
		return midnight(date);
	}

	/**
	 * Formats in UTC with a fresh formatter on each call; a null date returns null.
	 */
	public static String getDatetimeAsUtcIsoString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(ISO_DATETIME_FORMAT.toPattern(), Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return date == null ? null : formatter.format(date);
	}

	@Deprecated
	public static String datetime_to_iso(Date date) {
		// Formats with the shared formatter in the zone that formatter holds, not in UTC.
		return date == null ? null : ISO_DATETIME_FORMAT.format(date);
	}

	/**
	 * Parses as UTC. On any failure, including null input, it logs and returns the current time
	 * rather than null.
	 */
	public static Date datetime_from_iso(String dateUTC) {
		Date date = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT.toPattern(), Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdf.parse(dateUTC);
		} catch (Throwable x) {
			Logger.e("DateUtil.datetime_from_iso( " + dateUTC + " )", x);
			date = new Date();
		}

		return date;
	}

	/**
	 * With a zone, parses through a fresh formatter set to that zone; with null, uses the shared
	 * ISO_DATETIME_FORMAT. Failures are logged and yield the current time.
	 */
	public static Date datetime_from_iso_tz(String s, TimeZone tz) {
		Date date = null;

		try {
			SimpleDateFormat sdf = tz != null ? new SimpleDateFormat(ISO_DATETIME_FORMAT.toPattern(), Locale.US) : ISO_DATETIME_FORMAT;
			if (tz != null) sdf.setTimeZone(tz);
			date = sdf.parse(s);
		} catch (Throwable x) {
			Log.w("DateUtil", new StringBuffer("datetime_from_iso( ").append(s).append(" )").toString(), x);
			date = new Date();
		}

		return date;
	}

	/**
	 * Parses the Z-suffixed pattern in UTC and, unlike datetime_from_iso, returns null rather than
	 * the current time on failure.
	 */
	public static Date datetimeFromIso8601(String dateIso8601) {
		Date date = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = sdf.parse(dateIso8601);
		} catch (Throwable x) {
			Log.w("DateUtil", new StringBuffer("datetimeFromIso8601( ").append(dateIso8601).append(" )").toString(), x);
			date = null;
		}

		return date;
	}

	/**
	 * Formats in UTC; a null date or any other failure is logged and yields null.
	 */
	public static String iso8601FromDateTime(Date date) {
		String iso8601 = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			iso8601 = sdf.format(date);
		} catch (Throwable x) {
			Log.w("DateUtil", new StringBuffer("datetimeFromIso8601( ").append(date).append(" )").toString(), x);
			iso8601 = null;
		}

		return iso8601;
	}

	/**
	 * When the default locale's language is Arabic, hyphens in the input and in both patterns
	 * become slashes before parsing. Both formatters use the default locale.
	 */
	public static String convertFormat(String strDate, String fromFmt, String toFmt) {
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
			strDate = strDate.replace("-", "/");
			fromFmt = fromFmt.replace("-", "/");
			toFmt = toFmt.replace("-", "/");
		}

		SimpleDateFormat fromFormat = new SimpleDateFormat(fromFmt);
		SimpleDateFormat toFormat = new SimpleDateFormat(toFmt);
		return convertFormat(strDate, fromFormat, toFormat);
	}

	/**
	 * Parses with fromFormat and re-formats with toFormat. Any null argument or a parse error
	 * gives an empty string rather than null.
	 */
	public static String convertFormat(String strDate, SimpleDateFormat fromFormat, SimpleDateFormat toFormat) {

		String resultStr = "";
		if (strDate != null && fromFormat != null && toFormat != null) {

			try {
				resultStr = toFormat.format(fromFormat.parse(strDate));

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return resultStr;
	}

    /**
     * Maps a day number to its English ordinal suffix. 11, 12 and 13 take th; otherwise the last
     * digit decides, so 21 gives st, 22 nd and 23 rd.
     */
    public static String getDayOfMonthSuffix(final int n) {
        if (n<1 && n>31) return "";
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }

	/**
	 * Parses both bounds with fromFormat in the festival zone and checks that the current instant
	 * lies strictly between them, so a time equal to either bound returns false.
	 */
	public static boolean isTodayBetween(String fromDate, String toDate, String fromFormat) {
		SimpleDateFormat format1 = new SimpleDateFormat(fromFormat);
		TimeZone festivalTimeZone = DateUtil.getFestivalTimeZone();
		format1.setTimeZone(festivalTimeZone);

		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(festivalTimeZone);
		Date todayDate = new Date();
		calendar.setTime(todayDate);

		try {
			Date date1 = format1.parse(fromDate);
			Date date2 = format1.parse(toDate);

			return (calendar.getTimeInMillis() > date1.getTime() && calendar.getTimeInMillis() < date2.getTime());

		} catch (ParseException e) {
			// unparsable bounds count as "not between"
		}

		return false;

	}

	/**
	 * When the CONFIG_force_time_24_hours setting is true, it overrides the system 24-hour
	 * preference.
	 */
	public static boolean is24HourDevice(Context context){
		boolean is24HourDevice;
		if (Settings.getBoolean("CONFIG_force_time_24_hours", false)) {
			is24HourDevice = true;
		} else {
			is24HourDevice = DateFormat.is24HourFormat(context);
		}

		return is24HourDevice;
	}

	/**
	 * In 24-hour mode it shows HOUR_OF_DAY, so 13 becomes "13:00". In 12-hour mode an HOUR of 0
	 * becomes 12, so midnight reads 12 AM, noon 12 PM and 13:00 reads 1 PM.
	 */
	public static String getHourDisplay(boolean is24HourDevice, Calendar calendarHour){

		String hourDisplayed;

		if(is24HourDevice){
			hourDisplayed = ("" + calendarHour.get(Calendar.HOUR_OF_DAY) + ":00");
		}else{
			int amAndPmHour = calendarHour.get(Calendar.HOUR);
			if (amAndPmHour == 0){
				amAndPmHour = 12;
			}

			if (calendarHour.get(Calendar.AM_PM) == Calendar.AM){
				hourDisplayed = ("" + amAndPmHour + " AM");
			}else{
				hourDisplayed = ("" + amAndPmHour + " PM");
			}
		}

		return hourDisplayed;

	}

	/**
	 * Compares year and day of year in the device default zone, not in the festival zone.
	 */
	public static boolean isSameDay(Date one, Date two){
		Calendar calendarOne = Calendar.getInstance();
		Calendar calendarTwo = Calendar.getInstance();
		calendarOne.setTime(one);
		calendarTwo.setTime(two);
		return calendarOne.get(Calendar.YEAR) == calendarTwo.get(Calendar.YEAR) &&
				calendarOne.get(Calendar.DAY_OF_YEAR) == calendarTwo.get(Calendar.DAY_OF_YEAR);

	}

	/**
	 * Holds one Date, built from a Date, the current time or a parsed string, and formats it back
	 * out. The parsing factories inherit the fallbacks of the methods they call: the current time
	 * for withDateUTC and null for withDateIso8601.
	 */
	public static class DateBuilder {
		private Date mDate;

		public static DateBuilder withDate(Date date) {
			return new DateBuilder(date);
		}

		public static DateBuilder withDateNow() {
			return withDate(new Date());
		}

		public static DateBuilder withDateUTC(String dateUTC) {
			return new DateBuilder(datetime_from_iso(dateUTC));
		}

		public static DateBuilder withDateIso8601(String dateIso8601) {
			return new DateBuilder(datetimeFromIso8601(dateIso8601));
		}

		private DateBuilder(Date date) {
			mDate = date;
		}

		public Date getDate() {
			return mDate;
		}

		public String getUtcIsoString() {
			return getDatetimeAsUtcIsoString(mDate);
		}

		public String getIso8601String() {
			return iso8601FromDateTime(mDate);
		}
	}
}
