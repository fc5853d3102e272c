/*
 * Robolectric tests that open the sample event's schedule through AppDriver and check what the
 * view tree shows. They cover day tabs and day lists, session details, favourites with reminders,
 * alarms, notifications and calendar entries, filters, category and A-Z listings, the grid view
 * and sharing. Each test starts with open(), which waits until "Opening keynote" is on screen, and
 * reads views with small recursive walkers (anyText, textsOf, dayList) that search down from the
 * window's decor view. Every action is followed by AppDriver.pump or pumpUntil, so the app's
 * queued work runs before the assertions. A fresh AppDriver is built before each test and stopped
 * after it, and the nested DeviceCalendar provider records calendar inserts in a static list.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ListView only creates child views for rows that fit on screen, and textsOf reads only created,
 * shown views, so the 2000dp-high screen lets every session row of a day be laid out and read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ScheduleJobsTest {
    /**
     * Replaced in every setUp and stopped in tearDown, so no app state is carried from one test to
     * the next.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose whole text equals text,
     * ignoring case (so "expo" finds "Expo"), or null. Unlike collect it does not check isShown,
     * so it can also return a hidden view.
     */
    private static TextView anyText(View root, String text) {
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = anyText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts of the views with the given id under root, in order. */
    private static List<String> textsOf(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    /**
     * Visits children in child-index order, so the texts come out in layout order. Only TextViews
     * that are currently shown count, which keeps rows of hidden pages or screens out of the
     * result.
     */
    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** Taps the view holding text (or its nearest clickable parent). */
    private void tap(View root, String text) {
        // A missing text fails the test here, with the text itself as the assertion message.
        View v = anyText(root, text);
        assertNotNull(text, v);
        // Climbs to the nearest clickable ancestor, because a row's listener usually sits on the
        // row, not on its label. When the climb reaches the top View without finding one, that top
        // view is clicked anyway.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Gives the click's queued work a second to run before the caller looks at the screen
        // again.
        app.pump(1000);
    }

    /**
     * Polls for up to 15 s, then looks once more and ignores pumpUntil's result, so it returns
     * null on timeout and leaves the failure to the caller's assertNotNull.
     */
    private View waitText(final View root, final String text) {
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, text) != null;
            }
        }, 15000);
        return AppDriver.findText(root, text);
    }

    /** Asserts the session names of a day, given time to show them (the filters reload the lists). */
    private void assertNames(final View root, final int day, String... names) {
        final List<String> expected = Arrays.asList(names);
        // The list is looked up again on every poll, because a reload can replace the ListView and
        // its rows.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return expected.equals(textsOf(dayList(root, day), R.id.name));
            }
        }, 15000);
        // Repeated after the wait so that a timeout fails with both the expected and the shown
        // names in the message.
        assertEquals(expected, textsOf(dayList(root, day), R.id.name));
    }

    /** The schedule page (list) of the day index. */
    private static ListView dayList(View root, int day) {
        // Days are indexed by the order of the shown lists in the tree, so day 1 exists only while
        // its page is shown; a smaller index set throws IndexOutOfBoundsException.
        List<ListView> lists = new ArrayList<>();
        lists(root, lists);
        return lists.get(day);
    }

    private static void lists(View v, List<ListView> out) {
        // Both the app's own list id and the platform's list id are accepted, since a day page may
        // use either one.
        if (v instanceof ListView && v.isShown() && (v.getId() == R.id.list || v.getId() == android.R.id.list)) {
            out.add((ListView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The festival day now + plus days (days start at midnight_hour, 5). */
    private static String day(int plus, String pattern) {
        // US locale keeps weekday names such as "MON" stable whatever the test machine's locale
        // is.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Moving the clock back 5 hours makes the hours before 05:00 belong to the previous day.
        // For example, at 03:00 UTC on the 10th, now minus 5 h is 22:00 on the 9th, so day(0, "d")
        // is "9".
        return f.format(new Date(System.currentTimeMillis() - 5 * 3600000L + plus * 86400000L));
    }

    /** AppDriver.openEvent, once the schedule's first session shows. */
    private Navigation_Activity open() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // Waiting for the first session ensures the schedule data has loaded before any test reads
        // the lists.
        assertNotNull(waitText(nav.getWindow().getDecorView(), "Opening keynote"));
        return nav;
    }

    @Test
    public void j09ScheduleByDay() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        // day tabs from the events' dates: today and tomorrow
        assertEquals(Arrays.asList(day(0, "EEE").toUpperCase(Locale.US), day(1, "EEE").toUpperCase(Locale.US)),
                textsOf(root, R.id.tab_day_text));
        // Tab numbers are the day of the month without padding, matching the "d" pattern.
        assertEquals(Arrays.asList(day(0, "d"), day(1, "d")), textsOf(root, R.id.tab_day_number));
        // each day's sessions in time order
        ListView today = dayList(root, 0);
        // containsAll together with the size check of 4 means the day holds exactly these
        // sessions; their order is checked through the times.
        List<String> names = textsOf(today, R.id.name);
        assertTrue(names.containsAll(Arrays.asList("Opening keynote", "Lunch", "Data at scale", "Live session: building offline apps")));
        assertEquals(4, names.size());
        List<String> times = textsOf(today, R.id.date);
        List<String> sorted = new ArrayList<>();
        for (String t : times) { // hours before midnight_hour belong to the end of the day
            // "~" sorts after every digit, so a time such as "02:00" becomes "~02:00" and sorts
            // after "23:00", which is the end-of-day order. "05:00" is not below "05" and keeps
            // its place.
            sorted.add(t.compareTo("05") < 0 ? "~" + t : t);
        }
        // keys keeps the order shown on screen; sorting the other copy and comparing proves the
        // shown order was already ascending.
        List<String> keys = new ArrayList<>(sorted);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, keys);
        ListView tomorrow = dayList(root, 1);
        assertEquals(Arrays.asList("Workshops", "Closing panel", "Networking evening"), textsOf(tomorrow, R.id.name));
        // The times are the displayed start times, in the app's time zone, which is UTC for these
        // tests.
        assertEquals(Arrays.asList("09:00", "15:00", "18:00"), textsOf(tomorrow, R.id.date));
        // the countdown banner heads the day of the evening it counts down to
        assertEquals(1, textsOf(tomorrow, R.id.days).size());
    }

    @Test
    public void j13EventDetails() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        tap(root, "Opening keynote");
        // NOTES is waited for as the last section header, so the detail page has been built before
        // the texts are read once.
        assertNotNull(waitText(root, "NOTES"));
        List<String> shown = AppDriver.texts(root);
        for (String s : new String[] {"Opening keynote", "WHEN", "WHERE", "Room A", "SPEAKERS", "Ada Moreau", "Bruno Tanaka",
                "CATEGORIES", "Technology", "Business", "RELATED", "Data at scale", "Northwind Labs", "Quarry Data",
                "FEEDBACK", "How would you rate this session?", "NOTES"}) {
            // The message carries the whole list of shown texts, which helps when one section is
            // missing.
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    @Test
    public void j15j16RegistrationAndDocumentsEndAtTheBaseClasses() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        // no class is named by CONFIG_registration_class / CONFIG_get_documents_class: the base
        // classes give no registration status and no document for the slides of the live session
        assertNull(com.selbero.azimov.services.RegistrationSession.getRegistrationStatus(nav, "EB200"));
        // Both lookups go straight to the base classes, with no UI involved, before the detail
        // page is checked.
        assertNull(com.selbero.azimov.services.GetDocumentsRequest.getDoc("slides-offline.pdf"));
        tap(root, "Live session: building offline apps");
        // The live session's document row shows the empty text instead of a document link.
        assertNotNull(waitText(root, "No documents available"));
        // With no registration status, the detail page has no status view at all.
        assertNull(root.findViewById(R.id.registration_status));
    }

    /** The view of the given id in the list row that shows text. */
    private static View inRow(View root, String text, int id) {
        // Climbs from the label to the row view whose parent is the ListView, so findViewById then
        // searches only that row. Any two rows share ids, and this picks the star or icon of the
        // right session. The text must sit inside a ListView row.
        View v = anyText(root, text);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    private void tapDialogText(String text) {
        // Dialogs are not under the activity's decor view, so the search starts from the newest
        // dialog's window instead.
        android.app.Dialog d = AppDriver.latestDialog();
        assertNotNull(text, d);
        tap(d.getWindow().getDecorView(), text);
    }

    @Test
    public void j14FavouriteReminderCalendar() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        android.content.Context ctx = nav.getApplicationContext();
        // the star on two rows of tomorrow
        inRow(dayList(root, 1), "Closing panel", R.id.favorite).performClick();
        // The stars are clicked directly rather than through tap, because the row itself is also
        // clickable and would open the details.
        inRow(dayList(root, 1), "Networking evening", R.id.favorite).performClick();
        // Gives the favourite writes time to finish before they are read back.
        app.pump(1500);
        // Closing panel is event 9 and Networking evening is event 8, as the later title checks on
        // event 9 confirm.
        assertTrue(EventFavorites.isFavorite(ctx, 9));
        assertTrue(EventFavorites.isFavorite(ctx, 8));
        // the reminder icon in My schedule
        tap(root, "My schedule");
        assertNotNull(waitText(root, "Closing panel"));
        assertNotNull(AppDriver.findText(root, "Networking evening"));
        // Lunch was never starred, so My schedule must not list it.
        assertEquals(null, AppDriver.findText(root, "Lunch"));
        inRow(root, "Closing panel", R.id.reminder).performClick();
        app.pump(1000);
        // Picks the 15-minute option in the reminder dialog; the neutral button of the same alert
        // then confirms the choice.
        tapDialogText("15 minutes before");
        android.app.AlertDialog alert = (android.app.AlertDialog) AppDriver.latestDialog();
        alert.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        app.pump(1000);
        // The saved reminder is in minutes.
        assertEquals(15, EventFavorites.getReminder(ctx, 9));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = org.robolectric.Shadows.shadowOf(
                (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm must fire 15 × 60000 = 900000 ms before event 9 starts.
        assertEquals(new Event(9).timeStart().getTime() - 15 * 60000L, alarm.triggerAtTime);
        // the alarm fires: AlarmReceiver shows the notification
        android.content.Intent fired = org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent();
        // The shadow alarm manager only records alarms, so the test delivers the saved intent to
        // the receiver itself.
        new com.selbero.azimov.services.AlarmReceiver().onReceive(ctx, fired);
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shownNotes = org.robolectric.Shadows.shadowOf(nm).getAllNotifications();
        // Exactly one notification shows that a single alarm produced a single note.
        assertEquals(1, shownNotes.size());
        assertEquals("Closing panel", shownNotes.get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        // the calendar entry through CalendarContract, into the calendar the person picks
        org.robolectric.Robolectric.setupContentProvider(DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
        // The reminder dialog is still open as the fragment tagged "dialog", and its calendar row
        // starts the calendar flow.
        tap(((android.support.v4.app.DialogFragment) nav.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().getWindow().getDecorView(), "Add this to my calendar");
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // The calendars are read from DeviceCalendar before the pick dialog is built.
        app.pump(500);
        ListView calendars = ((android.app.AlertDialog) AppDriver.latestDialog()).getListView();
        // Row 1 is "Work" because DeviceCalendar returns Personal (id 1) and then Work (id 2) in
        // that order.
        assertEquals("Work", ((TextView) calendars.getChildAt(1)).getText().toString());
        // Clicking position 1 must make the app use Work's _id, 2, which the CALENDAR_ID check
        // below expects.
        calendars.performItemClick(calendars.getChildAt(1), 1, 1);
        // The insert may run off the main thread, so the test polls the provider's list for up to
        // 10 s.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return DeviceCalendar.inserted.size() > 0;
            }
        }, 10000);
        android.content.ContentValues entry = DeviceCalendar.inserted.get(0);
        assertEquals("Closing panel", entry.getAsString(android.provider.CalendarContract.Events.TITLE));
        assertEquals(Long.valueOf(2), entry.getAsLong(android.provider.CalendarContract.Events.CALENDAR_ID));
        // The entry's end is the session's own stop time, in epoch milliseconds.
        assertEquals(Long.valueOf(new Event(9).timeStop().getTime()), entry.getAsLong(android.provider.CalendarContract.Events.DTEND));
        app.pump(500);
        // The app records the export separately, after the insert.
        assertTrue(EventFavorites.isAddedToCalendar(ctx, new Event(9)));
    }

    /** The device's calendar provider: two calendars, and the events put in them. */
    public static class DeviceCalendar extends android.content.ContentProvider {
        /**
         * Static so the test can read what the provider instance received; onCreate clears it, so
         * each setup of the provider starts with an empty list.
         */
        static final List<android.content.ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the requested projection, so the app gets every
            // column it asks for.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            // Only calendar queries get rows; any other path returns an empty cursor.
            if (uri.getPath().startsWith("/calendars")) {
                String[] names = {"Personal", "Work"};
                for (int id = 1; id <= 2; id++) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // _id gets the row's number and every other column the calendar name. For
                        // example, projection {"_id", "calendar_displayName"} gives the rows (1,
                        // "Personal") and (2, "Work").
                        row[i] = "_id".equals(projection[i]) ? (Object) id : names[id - 1];
                    }
                    // With no selection arguments both calendars are returned; otherwise only the
                    // row whose id equals the first argument, so args {"2"} yields just Work.
                    if (args == null || args[0].equals(String.valueOf(id))) {
                        c.addRow(row);
                    }
                }
            }
            return c;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            inserted.add(values);
            // Ids start at 101, so the first insert returns the uri with /101 appended.
            return android.content.ContentUris.withAppendedId(uri, 100 + inserted.size());
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The days the schedule shows, as festival-zone dates. */
    private static List<String> days(android.content.Context ctx) {
        // The day selector is rebuilt from the current database and settings before each read, so
        // rows and settings changed by the test are taken into account.
        com.selbero.azimov.util.DaySelectorUtil.init(ctx, true);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatting in the festival zone gives the calendar dates the app groups sessions by.
        f.setTimeZone(com.selbero.azimov.util.DateUtil.getFestivalTimeZone());
        List<String> out = new ArrayList<>();
        for (Date d : com.selbero.azimov.util.DaySelectorUtil.getAvailableDates(ctx)) {
            out.add(f.format(d));
        }
        return out;
    }

    @Test
    public void rulesMidnightTimeZoneEmptyDayOverlaps() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        android.content.Context ctx = nav.getApplicationContext();
        // The test writes straight to the app's database to add sessions and change settings.
        com.selbero.azimov.util.SqliteDB db = com.selbero.azimov.model.Database.getDB(ctx);
        // a session from 23:00 on day 3 to 01:00 on day 4; day 2 stays empty
        db.execSQL("INSERT INTO event (serial, name, time_start, time_stop) VALUES (50, 'Late jam', "
                + "datetime('now','-5 hours','start of day','+3 days','+23 hours'), datetime('now','-5 hours','start of day','+4 days','+1 hours'))");
        // the session spanning midnight counts on the day it starts; the empty day gets no tab
        assertEquals(Arrays.asList(day(0, "yyyy-MM-dd"), day(1, "yyyy-MM-dd"), day(3, "yyyy-MM-dd")), days(ctx));
        // the time-zone setting moves sessions to the festival's days (+14 h: day 3 23:00 is day 4 13:00)
        db.execSQL("UPDATE settings_kv SET value = 'Pacific/Kiritimati' WHERE key = 'CONFIG_default_timezone'");
        // The cached settings are dropped so that the new time zone is read on the next lookup.
        com.selbero.azimov.model.PrefsCache.getInstance(ctx).clearPrefsCache();
        assertEquals("Pacific/Kiritimati", com.selbero.azimov.util.DateUtil.getFestivalTimeZone().getID());
        // Shifting by +14 h also moves tomorrow's afternoon sessions past midnight, so day 2 gains
        // a tab. Event 9 starts at 15:00 UTC on day 1, which becomes 05:00 on day 2; 05:00 is not
        // before the 5 o'clock day start, so it belongs to day 2.
        assertEquals(Arrays.asList(day(0, "yyyy-MM-dd"), day(1, "yyyy-MM-dd"), day(2, "yyyy-MM-dd"), day(4, "yyyy-MM-dd")), days(ctx));
        String shown = Event.getDayTimeFormatted(ctx, new Event(9).timeStart(), null, "");
        // The formatted start must begin with day 2's weekday and show the shifted 05:00.
        assertTrue(shown, shown.startsWith(day(2, "EEE")) && shown.contains("05:00"));
        // Puts UTC back so the favourite checks below use the same times as the rest of the
        // schedule.
        db.execSQL("UPDATE settings_kv SET value = 'UTC' WHERE key = 'CONFIG_default_timezone'");
        com.selbero.azimov.model.PrefsCache.getInstance(ctx).clearPrefsCache();
        // overlapping favourites: starring Workshops makes its parallel workshop conflict, not the panel
        inRow(dayList(root, 1), "Workshops", R.id.favorite).performClick();
        // Lets the favourite be stored before the conflicts are computed.
        app.pump(1000);
        assertTrue(EventFavorites.hasTimeConflict(ctx, new Event(6)));
        assertTrue(EventFavorites.hasTimeConflict(ctx, new Event(7)));
        // Closing panel does not overlap the starred workshop, so it has no conflict.
        assertTrue(!EventFavorites.hasTimeConflict(ctx, new Event(9)));
    }

    @Test
    public void j11Filters() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        // The filters live in the right-hand drawer, and tapping inside it keeps matching texts
        // elsewhere on screen from being hit.
        View drawer = nav.findViewById(R.id.right_drawer);
        // The schedule starts with no filter active.
        assertNotNull(AppDriver.findText(root, "Filters off"));
        // the top filter narrows every day to its sessions
        tap(drawer, "Expo");
        // assertNames waits, because each filter reloads every day's list.
        assertNames(root, 0, "Lunch");
        assertNames(root, 1, "Networking evening");
        tap(drawer, "Conference");
        // The filter replaces the previous one: Expo's Networking evening is gone and only the
        // Conference sessions remain.
        assertNames(root, 1, "Workshops", "Closing panel");
        // "All" restores the schedule
        tap(drawer, "All");
        assertEquals(4, textsOf(dayList(root, 0), R.id.name).size());
        // Tomorrow is back to all three sessions.
        assertNames(root, 1, "Workshops", "Closing panel", "Networking evening");
        // the advanced filters: time range, distance and the categories
        tap(drawer, "Advanced filters");
        // anyText ignores visibility, so these only prove the views exist in the drawer.
        assertNotNull(anyText(drawer, "TIME"));
        assertNotNull(anyText(drawer, "CATEGORIES"));
        assertNotNull(anyText(drawer, "Technology"));
        assertNotNull(anyText(drawer, "2 miles"));
    }

    @Test
    public void j12EventsByCategoryAndAZ() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        tap(root, "Sessions by track");
        // Social is one of the top-level categories.
        assertNotNull(waitText(root, "Social"));
        assertNotNull(AppDriver.findText(root, "Technology"));
        assertNotNull(AppDriver.findText(root, "Business"));
        // a category with children opens its sub-categories, a leaf its events
        tap(root, "Technology");
        // Technology has children, so its sub-categories are shown instead of events.
        assertNotNull(waitText(root, "Mobile"));
        assertNotNull(AppDriver.findText(root, "Data"));
        // Mobile is a leaf, so its sessions are listed.
        tap(root, "Mobile");
        waitText(root, "Live session: building offline apps");
        // Only shown views count, so the earlier screens' rows are not part of this list.
        assertEquals(Arrays.asList("Live session: building offline apps"), textsOf(root, R.id.name));
        tap(root, "Sessions A-Z");
        waitText(root, "Workshops");
        // Names are sorted alphabetically.
        assertEquals(Arrays.asList("Closing panel", "Data at scale", "Live session: building offline apps", "Lunch",
                "Networking evening", "Opening keynote", "Workshops"), textsOf(root, R.id.name));
        // Headers are "ALL" plus one per distinct first letter, so Live session and Lunch share
        // "L", and the seven sessions give six letters.
        assertEquals(Arrays.asList("ALL", "C", "D", "L", "N", "O", "W"), textsOf(root, R.id.detail_item_title));
    }

    private static View menuItem(View root, String title) {
        // Only action views placed on the bar are touchable here; an item that is absent, or in
        // the overflow menu, gives null.
        for (View v : root.getTouchables()) {
            if (v instanceof android.support.v7.view.menu.ActionMenuItemView
                    && title.equals(String.valueOf(((android.support.v7.view.menu.ActionMenuItemView) v).getItemData().getTitle()))) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void j10GridView() {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        // the grid is offered on a phone held sideways
        assertEquals(null, menuItem(root, "Grid View"));
        // "+land" adds landscape to the current qualifiers, and invalidating the menu rebuilds it
        // for that setting.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        nav.supportInvalidateOptionsMenu();
        app.pump(1000);
        // Throws a NullPointerException if the grid item did not appear in landscape.
        menuItem(root, "Grid View").performClick();
        assertNotNull(waitText(root, "Room B"));
        // the day's sessions placed by venue column
        assertEquals(Arrays.asList("Room A", "Room B", "Food Court", "", ""), textsOf(root, R.id.gridview_calendar_day_venue));
        // The grid shows one cell per session of today, four in all.
        List<String> cells = textsOf(root, R.id.gridview_calendar_eventcell_text);
        assertEquals(4, cells.size());
        assertTrue(cells.containsAll(Arrays.asList("Opening keynote", "Live session: building offline apps", "Data at scale", "Lunch")));
        // and back to the list
        menuItem(root, "List View").performClick();
        app.pump(1000);
        // No grid cells remain shown after switching back.
        assertEquals(0, textsOf(root, R.id.gridview_calendar_eventcell_text).size());
        // Today's list shows its four sessions again.
        assertEquals(4, textsOf(dayList(root, 0), R.id.name).size());
    }

    private static View clickable(View v) {
        // The view must have a clickable ancestor; the climb has no other stop.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void j17Share() throws Exception {
        Navigation_Activity nav = open();
        View root = nav.getWindow().getDecorView();
        android.content.Context ctx = nav.getApplicationContext();
        // the details show the share rows when the action-bar share is off; SMS and LinkedIn rows too
        com.selbero.azimov.util.SqliteDB db = com.selbero.azimov.model.Database.getDB(ctx);
        // Turns off the action-bar share, so the detail page shows its own share rows.
        db.execSQL("INSERT INTO settings_kv (key, value, default_value) VALUES ('CONFIG_details_enable_share', '0', '1')");
        // Sort orders 26 and 27 add the SMS and LinkedIn rows to the event details.
        db.execSQL("INSERT INTO details_display (type, sort_order, header_title, style) VALUES ('event', 26, 'Share', 'share_sms'), ('event', 27, 'Share', 'share_linkedin')");
        // The texts use {:name:} for the event's name and {:INFO_event_name:} for the event name
        // setting, which the checks below expect as "Opening keynote" and "Demo Conference".
        db.execSQL("INSERT INTO settings_kv (key, value, default_value) VALUES ('SEMANTICS_detail_event_share_email_title', 'By mail', ''), "
                + "('SEMANTICS_detail_event_share_sms_title', 'By SMS', ''), ('SEMANTICS_detail_event_share_facebook_title', 'On Facebook', ''), "
                + "('SEMANTICS_detail_event_share_twitter_title', 'On Twitter', ''), ('SEMANTICS_detail_event_share_linkedin_title', 'On LinkedIn', ''), "
                + "('SEMANTICS_detail_event_email_msg_subject', '{:name:}', ''), ('SEMANTICS_detail_event_email_msg_body', 'See {:name:} at {:INFO_event_name:}', ''), "
                + "('SEMANTICS_detail_event_sms_msg_body', 'Join me at {:name:}', ''), ('SEMANTICS_detail_event_linkedin_msg_title', '{:name:}', '')");
        // Drops the cached settings so that the inserted rows are read.
        com.selbero.azimov.model.PrefsCache.getInstance(ctx).clearPrefsCache();
        tap(root, "Opening keynote");
        View page = app.page(root, "Opening keynote");
        // Waits for the LinkedIn row, the last one added, so that all share rows exist.
        assertNotNull(waitText(page, "On LinkedIn"));
        org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // mail: a chooser over ACTION_SEND with the event's subject and text
        clickable(AppDriver.findText(page, "By mail")).performClick();
        // Each getNextStartedActivity call takes the oldest started activity off the recorded
        // list, so each click is checked against its own intent.
        android.content.Intent mail = shadowApp.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        android.content.Intent send = mail.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertEquals("Opening keynote", send.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        assertEquals("See Opening keynote at Demo Conference", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
        // SMS: smsto with the message
        clickable(AppDriver.findText(page, "By SMS")).performClick();
        android.content.Intent sms = shadowApp.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SENDTO, sms.getAction());
        // smsto: with no number leaves the recipient to the person; the text travels in sms_body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Join me at Opening keynote", sms.getStringExtra("sms_body"));
        // Facebook, Twitter, LinkedIn
        clickable(AppDriver.findText(page, "On Facebook")).performClick();
        // Facebook: the served SDK's session is opened through the app's login screen
        assertEquals(FacebookLoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        // LinkedIn: approved on its authorize page, then posted from the app's share dialog
        AppDriver.routeSignInServices();
        // The LinkedIn row starts the sign-in flow that AppDriver then completes.
        clickable(AppDriver.findText(page, "On LinkedIn")).performClick();
        app.linkedInAuthorize("alice", "alice123", "Allow access");
        // pumpUntil returns whether the condition held before the timeout, so the test fails if
        // the post dialog never appears.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() != null && AppDriver.latestDialog().findViewById(R.id.btn_post) != null;
            }
        }, 10000));
        AppDriver.latestDialog().findViewById(R.id.btn_post).performClick();
        // The post reaches the sign-in service, and the returned state must hold a share row for
        // user 1 with the session's title.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT user_id, title FROM li_shares").contains("{\"user_id\":1,\"title\":\"Opening keynote\"}");
            }
        }, 10000));
        assertTrue(com.selbero.azimov.services.LinkedIn.isLoggedIn(ctx));
        // The detail page is looked up again after the LinkedIn dialogs before the Twitter row is
        // clicked.
        clickable(AppDriver.findText(app.page(root, "Opening keynote"), "On Twitter")).performClick();
        app.pump(1000);
        // Twitter: the tweet screen with the event's message
        assertNotNull(AppDriver.findText(root, "Tweet"));
    }
}
