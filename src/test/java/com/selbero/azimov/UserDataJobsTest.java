/*
 * Runs the user-data jobs (favourites, notes, direct messages and the push inbox) end to end
 * through AppDriver, checking both what the screens show and the backend rows that AppDriver.state
 * reads back as JSON. Most tests open the demo event and log the test user in through the drawer,
 * then act with helpers that find a view by its shown text and climb to the ancestor that can be
 * clicked. After each action the app is pumped until the expected texts show. Rows another device
 * or user would write are put on the backend directly, with a version taken from a freshly
 * inserted seq row. setUp empties the shared push inbox by reflection so each test starts with no
 * push messages.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import com.selbero.azimov.view.AzimovRichPushMessageView;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tall screen qualifier gives the screens room to lay out more rows at once, which the text
 * lookups over the decor view rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class UserDataJobsTest {
    /**
     * Created fresh for each test and stopped in tearDown.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // the push stand-in's inbox, held from an earlier test of this JVM, would carry its messages
        java.lang.reflect.Field pushed = RichPushInbox.class.getDeclaredField("messages");
        pushed.setAccessible(true);
        ((java.util.List<?>) pushed.get(RichPushInbox.shared())).clear();
        // The inbox is cleared before the driver starts, so no screen of this test sees earlier
        // messages.
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** J27: starred sessions show under My schedule (list and grid), travel to the backend, come back on another login with a speaker starred elsewhere; an unstar travels too. */
    @Test
    public void j27MyScheduleFavouritesAndSync() {
        // Logging in first lets the stars below be tied to the user and synced.
        Navigation_Activity nav = app.openEvent("Demo Conference");
        login(nav, "Login");
        star("Opening keynote");
        star("Data at scale");
        drawer("My schedule");
        assertShows("Opening keynote", "Data at scale");
        // Object ids 1 and 3 are the two sessions starred above; both rows carry value 1.
        assertEquals("[{\"object_id\":\"1\",\"value\":1},{\"object_id\":\"3\",\"value\":1}]",
                AppDriver.state("SELECT object_id, value FROM favorites WHERE list = 'schedule_list' ORDER BY object_id"));

        // Starring Data at scale again unstars it; after Sync the backend keeps its row with value
        // 0 rather than deleting it.
        star("Data at scale");
        tap("Sync");
        assertEquals("[{\"object_id\":\"1\",\"value\":1},{\"object_id\":\"3\",\"value\":0}]",
                AppDriver.state("SELECT object_id, value FROM favorites WHERE list = 'schedule_list' ORDER BY object_id"));
        // Puts a speaker favourite (list index_list, object 3) straight on the backend with
        // version 99, as the speaker starred elsewhere that the next login must bring back.
        AppDriver.state("INSERT INTO favorites (user_id, pid, list, object_id, value, timestamp, version) VALUES (1, 'demo-event', 'index_list', '3', 1, '2030-01-01T00:00:00Z', 99)");

        // Logging out and in again starts from an empty device state, so what My schedule shows
        // now comes only from the backend.
        login(logout(), "Login");
        drawer("My schedule");
        assertShows("Opening keynote");
        assertNull(AppDriver.findText(root(), "Data at scale"));
        tap("Speakers");
        assertShows("Chloe Nguyen");

        // "+land" adds landscape to the current qualifiers, so the schedule grid is checked in the
        // wide layout.
        RuntimeEnvironment.setQualifiers("+land");
        tap("Schedule");
        tap("Grid");
        // In grid mode the toggle offers List, showing the grid is the active view.
        assertShows("Opening keynote", "List");
    }

    /** Logs out through the drawer's Logout entry and its confirmation. */
    private Activity logout() {
        // Remembered so the wait at the end needs a navigation screen other than this one.
        final Activity old = app.top();
        drawer("Logout");
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out leads back to the picker; the wait ends once the event's title is listed
        // there.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() instanceof MultiEventPickerMain_Activity && AppDriver.findText(root(), "Demo Conference") != null;
            }
        }, 20000);
        tap("Demo Conference");
        // Relaunches the event from its details screen, as pickEvent does in the start tests.
        app.waitFor(PidDetails_Activity.class, 10000).findViewById(R.id.multievent_detail_launch_btn).performClick();
        // logging out clears the global preferences, so the terms of use show again
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() != null && app.top().findViewById(R.id.button_agree) != null;
            }
        }, 20000);
        // Accepting again lets the Loader continue to a new navigation screen.
        app.top().findViewById(R.id.button_agree).performClick();
        newNavigation(old);
        return app.top();
    }

    /** Runs the app until a Navigation_Activity other than old is on top. */
    private void newNavigation(final Activity old) {
        // Waits up to 20 s for a new navigation screen, then pumps one more second so its content
        // fills before the next lookup.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() instanceof Navigation_Activity && app.top() != old;
            }
        }, 20000);
        app.pump(1000);
    }

    /** J28: notes written and rated from two sessions' details are listed under Notes, synced, and exported by mail. */
    @Test
    public void j28Notes() {
        // Notes are tied to the user, so the test logs in before writing them.
        login(app.openEvent("Demo Conference"), "Login");
        // The rating is a float; the export below shows 4 as "4.0".
        writeNote("Opening keynote", "Bring a notebook", 4);
        writeNote("Data at scale", "Ask about sharding", 5);
        drawer("Notes");
        assertShows("Opening keynote", "Data at scale", "Export all notes");
        // Ordered by note text, so the second note written comes first.
        assertEquals("[{\"note\":\"Ask about sharding\"},{\"note\":\"Bring a notebook\"}]",
                AppDriver.state("SELECT note FROM notes WHERE list = 'schedule_list' ORDER BY note"));

        // click() without pumping, so the next started activity is still the mail intent when it
        // is peeked.
        click("Export all notes");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message, so a failing check prints the whole export.
        assertTrue(body, body.contains("Opening keynote") && body.contains("4.0") && body.contains("Ask about sharding"));
    }

    /** J29: messages from Bob arrive with the sync alarm, notify, open the conversation through Loader; a reply is sent; the inbox lists Bob. */
    @Test
    public void j29DirectMessages() throws Exception {
        login(app.openEvent("Demo Conference"), "Login");
        // Two messages are put on the backend before any sync, so both arrive in one round.
        fromBob("Coffee at ten?");
        fromBob("Near booth 12");
        android.app.AlarmManager am = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        // Fires the PendingIntent of the next scheduled alarm directly, which is what starts the
        // sync that fetches the messages.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        final android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !shadowOf(nm).getAllNotifications().isEmpty();
            }
        }, 10000);
        // The notification's PendingIntent is read back as the Intent it wraps; it must target
        // Loader, so opening the notice passes through the launcher.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Loader.class.getName(), open.getComponent().getClassName());
        final Activity before = app.top();
        // Launching that intent is what opens the conversation; newNavigation waits for the
        // resulting screen.
        app.launch(open);
        newNavigation(before);
        assertShows("Bob Singh", "Coffee at ten?", "Near booth 12");

        ((EditText) app.top().findViewById(R.id.edit_text_message)).setText("See you there");
        app.top().findViewById(R.id.btn_send).performClick();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // sender_id 1 is the logged-in user, so the reply is found once it has reached the
                // backend.
                return AppDriver.state("SELECT message FROM messages WHERE sender_id = 1").contains("See you there");
            }
        }, 10000);
        assertShows("See you there");
        drawer("Inbox");
        assertShows("Bob Singh");
    }

    /** J30: rich push messages handed to the push stand-in show in the inbox; one opens in the message view and is marked read. */
    @Test
    public void j30PushInbox() {
        app.openEvent("Demo Conference");
        // The third argument is the URL the message view must load when the message is opened.
        RichPushMessage doors = new RichPushMessage("m1", "Doors open at nine", new java.util.Date(), "http://localhost:8765/event/demo/about");
        RichPushInbox.shared().addMessage(doors);
        RichPushInbox.shared().addMessage(new RichPushMessage("m2", "Lunch moved to noon", new java.util.Date(), "http://localhost:8765/event/demo/terms"));
        drawer("Notifications");
        assertShows("Doors open at nine", "Lunch moved to noon");
        // A freshly added message starts unread.
        assertFalse(doors.isRead());

        tap("Doors open at nine");
        AzimovRichPushMessageView view = AppDriver.find(root(), AzimovRichPushMessageView.class);
        // Opening the message loads its URL in the message view and marks that message only as
        // read.
        assertEquals("http://localhost:8765/event/demo/about", shadowOf(view).getLastLoadedUrl());
        assertTrue(doors.isRead());
        assertFalse(RichPushInbox.shared().getMessage("m2").isRead());
    }

    /** Sync conflict: per favourite the newer change wins, whether it was made here or on the server. */
    @Test
    public void favouriteSyncConflictNewerChangeWins() {
        // Both sessions are starred here first; the server rows below then compete with these
        // local changes.
        login(app.openEvent("Demo Conference"), "Login");
        star("Opening keynote");
        star("Data at scale");
        // Server unstars session 1 with a timestamp later than the local star, so the server wins
        // and the session leaves My schedule.
        serverFavourite("1", 0, "2099-01-01T00:00:00Z");
        // Server unstars session 3 with an older timestamp, so the local star wins and stays.
        serverFavourite("3", 0, "2020-01-01T00:00:00Z");
        drawer("My schedule");
        assertShows("Data at scale");
        assertNull(AppDriver.findText(root(), "Opening keynote"));
        // After sync, object 1 has value 0 and object 3 value 1.
        assertEquals("[{\"object_id\":\"1\",\"value\":0},{\"object_id\":\"3\",\"value\":1}]",
                AppDriver.state("SELECT object_id, value FROM favorites WHERE list = 'schedule_list' ORDER BY object_id"));
    }

    /** A message written while offline stays on the device and goes with the next sync once online. */
    @Test
    public void messageSentOfflineGoesLater() throws Exception {
        login(app.openEvent("Demo Conference"), "Login");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back after the offline part.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        final Activity before = app.top();
        // Loader with an attendee serial opens the conversation with attendee 2 directly.
        app.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class).putExtra("com.selbero.azimov.model.Attendee.KEY_SERIAL", 2));
        newNavigation(before);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) app.top().findViewById(R.id.edit_text_message)).setText("Sent from the train");
        app.top().findViewById(R.id.btn_send).performClick();
        app.pump(2000);
        assertShows("Sent from the train");
        // The message shows on the device while the backend table is still empty.
        assertEquals("[]", AppDriver.state("SELECT message FROM messages"));

        shadowOf(cm).setActiveNetworkInfo(online);
        android.app.AlarmManager am = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        // Back online, the next alarm runs the sync that sends the waiting message.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT message FROM messages").contains("Sent from the train");
            }
        }, 10000);
        // Sender 1 (the test user) to recipient 2: the message reached the backend with both ends
        // intact.
        assertEquals("[{\"sender_id\":1,\"recipient_id\":2,\"message\":\"Sent from the train\"}]", AppDriver.state("SELECT sender_id, recipient_id, message FROM messages"));
    }

    /** Empty inboxes: no direct message and no push message give each inbox its empty text. */
    @Test
    public void emptyInboxes() {
        // No message has been seeded, so each inbox must show its empty text.
        login(app.openEvent("Demo Conference"), "Login");
        drawer("Inbox");
        assertShows("No messages yet");
        drawer("Notifications");
        assertShows("No notifications");
    }

    /** Puts a favourite of alice's on the server as another install's sync would. */
    private void serverFavourite(String eventSerial, int value, String timestamp) {
        // Adds a row to seq so that MAX(id) becomes a new, higher version number for the favourite
        // below.
        AppDriver.state("INSERT INTO seq (at) VALUES ('test')");
        // INSERT OR REPLACE replaces a row with the same key, so this can overwrite one already
        // synced from the device.
        AppDriver.state("INSERT OR REPLACE INTO favorites (user_id, pid, list, object_id, value, timestamp, version) VALUES (1, 'demo-event', 'schedule_list', '"
                + eventSerial + "', " + value + ", '" + timestamp + "', (SELECT MAX(id) FROM seq))");
    }

    /** Bob (attendee 2) sends alice a message on the backend. */
    private void fromBob(String text) {
        // Same versioning as serverFavourite: a new seq row gives each message a higher version.
        AppDriver.state("INSERT INTO seq (at) VALUES ('test')");
        // The text doubles as the uuid, so two messages with different texts stay separate rows.
        AppDriver.state("INSERT INTO messages (version, pid, sender_id, recipient_id, message, timestamp, uuid) VALUES ((SELECT MAX(id) FROM seq), 'demo-event', 2, 1, '"
                + text + "', '2026-01-01T10:00:00Z', '" + text + "')");
    }

    /** Opens a session from the Schedule and writes and rates its note; leaving the details saves it. */
    private void writeNote(String session, String text, float rating) {
        // Opening from the Schedule shows the session's details page, where the note fields sit.
        drawer("Schedule");
        tap(session);
        // app.page picks the part of the screen showing this session, since more than one page may
        // be laid out.
        final View page = app.page(root(), session);
        // The note field loads after the page shows, so the test waits up to 15 s for an EditText.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.find(page, EditText.class) != null;
            }
        }, 15000);
        // The note is only typed in here; it is saved when the details are left, as the drawer
        // call after this does.
        View notes = page.findViewById(R.id.notesEditText);
        ((EditText) notes).setText(text);
        ((android.widget.RatingBar) page.findViewById(R.id.notesRatingBar)).setRating(rating);
    }

    private View root() {
        // The decor view of whatever activity is on top at the moment of the call.
        return app.top().getWindow().getDecorView();
    }

    /**
     * Pumps up to 10 s for all texts to show, then asserts, with the shown texts as the failure
     * message.
     */
    private void assertShows(final String... texts) {
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.texts(root()).containsAll(Arrays.asList(texts));
            }
        }, 10000);
        assertTrue(AppDriver.texts(root()).toString(), AppDriver.texts(root()).containsAll(Arrays.asList(texts)));
    }

    /**
     * click() followed by 1.5 s of pumping, for taps whose result must show before the next step.
     */
    private void tap(String text) {
        click(text);
        app.pump(1500);
    }

    /** Clicks the shown text's row or button as a finger would, without running the app on. */
    private void click(String text) {
        View v = AppDriver.findText(root(), text);
        // Climbs until a view has its own click listener or is a row of an AdapterView; the second
        // stop matters because list rows are clicked through their adapter.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // Rows without a listener are clicked through the list, with their position and item
            // id as an item click would give.
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
    }

    /** Taps the star of the shown row that has the given name. */
    private void star(String name) {
        // Climbs from the name to the first ancestor holding a favourite star, the row that name
        // belongs to.
        View row = AppDriver.findText(app.top().getWindow().getDecorView(), name);
        while (row.findViewById(R.id.favorite) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.favorite).performClick();
        app.pump(500);
    }

    /**
     * Searches the left drawer, case-insensitively and including hidden views, so headers shown in
     * capitals still match.
     */
    private void drawer(String title) {
        View row = textIn(app.top().findViewById(R.id.left_drawer), title);
        // Drawer rows carry an Integer tag; climbing to it makes the click land on the row itself,
        // not on its label.
        while (!(row.getTag() instanceof Integer)) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.pump(1000);
    }

    /** A text view under root whose text is text (ignoring case), shown or not. */
    private static View textIn(View root, String text) {
        // A match needs the whole text to be equal (ignoring case); a text that only contains the
        // wanted one is passed over.
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = textIn(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Children are searched depth-first in order, so the first match in layout order is
        // returned.
        return null;
    }

    /** Logs alice in through the login screen the given drawer entry opens. */
    private void login(Activity nav, String entry) {
        // The drawer entry opens the login screen, which becomes the top activity.
        drawer(entry);
        View root = app.top().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.username)).setText("alice");
        ((EditText) root.findViewById(R.id.password)).setText("alice123");
        // A successful login returns to a new navigation screen, which newNavigation waits for.
        root.findViewById(R.id.login).performClick();
        newNavigation(nav);
    }
}
