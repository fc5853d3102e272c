/*
 * Drives the whole app under Robolectric: login and third-party sign-in, the attendee directory
 * and profiles, the personal profile hub, schedule sharing with social contacts, the ice-breaker
 * game, permission-gated drawer rows and token refresh. Each test gets a fresh AppDriver, and
 * seeds backend rows through AppDriver.state before the app reads them. Helpers do the
 * interaction: open and loggedIn reach the navigation screen, tapDrawer and tapText find views by
 * their text and click them, and until and settle pump the app and advance the main looper's
 * clock. Some helpers reach AppDriver's private activity list by reflection to destroy finished
 * activities and to cycle the navigation activity after login.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApiWithFacebook;
import com.selbero.azimov.services.Sync;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Login, attendees, profiles, friends and the ice-breaker (J04, J22..J26). */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

    /**
     * Driver for the app under test, replaced before each test and stopped after it, so no
     * activities or backend rows carry over from one test to the next.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        // JUnit runs this after failing tests too, so a timed-out until still leaves the driver
        // stopped.
        app.stop();
    }

    @Test
    public void j04LoginAndLogout() {
        Navigation_Activity nav = open();
        // Logged out, the drawer has no Attendees row; row returns null when no row under the left
        // drawer carries that text.
        assertNull(row(nav, "Attendees"));
        AttendeeAuthentication_Activity login = openLogin(nav, "Login");
        // A wrong password must produce the error dialog and no stored token; until polls for up
        // to 10 seconds.
        submit(login, "alice", "wrong");
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // latestDialog is checked for null before its window is read, because the dialog
                // may not exist yet on early polls.
                return AppDriver.latestDialog() != null && AppDriver.findText(AppDriver.latestDialog().getWindow().getDecorView(), "Wrong username or password.") != null;
            }
        }, 10000));
        assertFalse(Sync.containsToken(nav, ""));
        // The error dialog is dismissed so the same login activity can take the second, correct
        // submit.
        AppDriver.latestDialog().dismiss();

        submit(login, "alice", "alice123");
        // afterLogin waits until the login screen is no longer on top, then returns the navigation
        // activity once it has been restarted.
        nav = afterLogin();
        assertFalse(Sync.getToken(nav, "").isEmpty());
        assertTrue(Sync.getPermissions(nav).contains("attendee.list"));
        // The roles are compared as an ordered list, so the order Sync keeps them in matters.
        assertEquals(java.util.Arrays.asList("attendee", "speaker"), Sync.getRoles(nav));
        assertEquals(1, Sync.getUserId(nav, ""));
        assertNotNull(row(nav, "Attendees"));

        // Logout asks for confirmation first; pressing the positive button confirms it, and the
        // pump lets the logout work finish before the checks.
        tapDrawer(nav, "Logout");
        ((AlertDialog) AppDriver.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.pump(500);
        // Logout must clear both the token and the cached permissions.
        assertFalse(Sync.containsToken(nav, ""));
        assertTrue(Sync.getPermissions(nav).isEmpty());
    }

    @Test
    public void j04FacebookAndExternalSignIn() throws Exception {
        Navigation_Activity nav = open();
        // A one-element array lets the anonymous listener hand the answer back; null means no
        // answer yet, which until polls for.
        final Boolean[] result = new Boolean[1];
        OnFinishListener listener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                result[0] = success;
            }
        };
        AttendeeApiWithFacebook facebook = new AttendeeApiWithFacebook();
        facebook.login(nav, listener);
        // the app hands over to the sign-in service's screen
        android.content.Intent signIn = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no stored social id, the first login call starts FacebookLoginActivity instead of
        // answering the listener.
        assertEquals(FacebookLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // its answer, an id and an e-mail, as FacebookApi keeps it
        com.selbero.azimov.model.PrefsGlobal.getInstance(nav).put("Sync_social_network_id", "fb:::1001");
        com.selbero.azimov.model.PrefsGlobal.getInstance(nav).put("Sync_social_network_email", "alice@localhost");
        // The second call finds the stored id and e-mail, so the test expects it to reach the
        // backend and answer the listener instead of starting the sign-in screen again.
        facebook.login(nav, listener);
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        }, 10000));
        assertTrue(result[0]);
        // The social id maps to the same account that password login gives, user 1, with its
        // permissions.
        assertEquals(1, Sync.getUserId(nav, ""));
        assertTrue(Sync.getPermissions(nav).contains("exhibitor.leadgen"));

        // an external sign-in service (the app supplies the class) adds its identity to the same user
        result[0] = null;
        // The external sign-in opens a form dialog; the test fetches it with latestDialog and
        // fills it.
        new CompanySignIn().login(nav, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // closing the form reports null as well
                if (success != null) {
                    result[0] = success;
                }
            }
        });
        // Lets the form dialog appear before latestDialog reads it.
        settle(500);
        Dialog form = AppDriver.latestDialog();
        // The form uses the same username, password and login view ids as the login screen, so the
        // View overload of submit fills it.
        submit(form.getWindow().getDecorView(), "alice.martin", "corp-pass");
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        }, 10000));
        assertTrue(result[0]);
        // The expected sso_id joins the prefix from getSsoPrefix and the id the service answered
        // with three colons: "corp" and "u-77" give "corp:::u-77", linked to user 1.
        assertTrue(AppDriver.state("SELECT id FROM users WHERE sso_id = 'corp:::u-77'").contains("\"id\":1"));
    }

    /** An external sign-in as an app would supply it; its service answers an id and a token. */
    public static class CompanySignIn extends com.selbero.azimov.services.AttendeeApiWithExternalAuth {
        /**
         * Joined with the answered id to form the stored sso_id checked in the test above.
         */
        @Override
        protected String getSsoPrefix() {
            return "corp";
        }

        @Override
        protected void doLoginWithExternalAuth(Activity activity, String username, String password, OnLoginWithExternalAuthFinishListener listener) {
            // Only this exact pair succeeds; for any other credentials false is reported, with the
            // same id and token still passed.
            listener.onFinish("alice.martin".equals(username) && "corp-pass".equals(password), "u-77", "tok-77");
        }
    }

    @Test
    public void j04LinkedInSignIn() throws Exception {
        Navigation_Activity nav = open();
        // Called before any sign-in starts; every test that later uses linkedInAuthorize calls it
        // first.
        AppDriver.routeSignInServices();
        // A list rather than a single slot, so the test can check both how many answers arrived
        // and their values, including null.
        final List<Boolean> results = new ArrayList<>();
        OnFinishListener listener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                results.add(success);
            }
        };
        // a cancelled authorize page leaves the app logged out
        com.selbero.azimov.services.AttendeeApiWithLinkedIn linkedIn = new com.selbero.azimov.services.AttendeeApiWithLinkedIn();
        linkedIn.login(nav, listener);
        // Answers the authorize page with these credentials and the "Cancel" choice.
        app.linkedInAuthorize("bob", "bob123", "Cancel");
        // The return value is ignored; if the wait times out, the list stays empty and the
        // assertion below fails.
        until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !results.isEmpty();
            }
        }, 10000);
        // The cast makes asList build a one-element list holding null instead of treating null as
        // the varargs array.
        assertEquals(Arrays.asList((Boolean) null), results);
        assertFalse(com.selbero.azimov.services.LinkedIn.isLoggedIn(nav));
        assertFalse(Sync.containsToken(nav, ""));
        // approved: the app is given the user whose LinkedIn id the stand-in answered
        results.clear();
        // The same AttendeeApiWithLinkedIn instance is reused after the cancelled attempt.
        linkedIn.login(nav, listener);
        app.linkedInAuthorize("bob", "bob123", "Allow access");
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !results.isEmpty();
            }
        }, 10000));
        assertEquals(Arrays.asList(true), results);
        // The stored social id carries the "li" prefix and the id LinkedIn answered.
        assertEquals("li:::2002", PrefsGlobal.getInstance(nav).get("Sync_social_network_id", ""));
        assertEquals(2, Sync.getUserId(nav, ""));
    }

    @Test
    public void j22AttendeeDirectory() {
        Navigation_Activity nav = loggedIn("alice", "alice123");
        // The path joins the database folder directly with the event's file name, so the folder
        // string must end in a separator for the file to be found.
        assertTrue(new java.io.File(com.selbero.azimov.model.Database.getDatabaseFolder(nav) + "demo-event_attendees.sqlite").exists());
        tapDrawer(nav, "Attendees");
        // Gives the attendee fragment time to query and lay out its category list.
        settle(1500);
        View content = nav.findViewById(R.id.content_frame);
        assertTrue(AppDriver.texts(content).containsAll(java.util.Arrays.asList("Developers", "Business", "Exhibitors")));
        // tapText climbs from the matching text to a clickable view or a list row, so category
        // rows are opened as list item clicks.
        tapText(nav, "Developers");
        settle(1500);
        List<String> devs = AppDriver.texts(nav.findViewById(R.id.content_frame));
        assertTrue(devs.containsAll(java.util.Arrays.asList("Alice Martin", "Carla Rossi", "Dan Kowalski")));
        // This person is filed under Business, which the profile test opens, so the Developers
        // list must not show them.
        assertFalse(devs.contains("Bob Singh"));

        // search from the action bar
        View search = menuItem(nav.getWindow().getDecorView(), "Search");
        // menuItem searches the whole window for an action item titled Search; null means the
        // action bar does not offer it.
        assertNotNull(search);
        search.performClick();
        settle(500);
        ((EditText) nav.findViewById(R.id.collapsible_edittext)).setText("northwind");
        // The content frame is captured once; its texts change as the filter applies, which each
        // poll reads again.
        final View list = nav.findViewById(R.id.content_frame);
        // The wait ends when a row that does not match disappears, which shows the filter has
        // applied.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !AppDriver.texts(list).contains("Carla Rossi");
            }
        }, 10000));
        List<String> found = AppDriver.texts(list);
        assertTrue(found.containsAll(java.util.Arrays.asList("Alice Martin", "Eve Laurent")));
        assertFalse(found.contains("Dan Kowalski"));
        // a search that finds one, then one that finds none
        ((EditText) nav.findViewById(R.id.collapsible_edittext)).setText("rossi");
        // Both sides of the condition are needed: the matching row must appear and the row from
        // the previous search must be gone.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.texts(list).contains("Carla Rossi") && !AppDriver.texts(list).contains("Alice Martin");
            }
        }, 10000));
        ((EditText) nav.findViewById(R.id.collapsible_edittext)).setText("qqxz");
        // A query that matches nobody; the condition only checks that the previous result has
        // gone, not that the list is empty.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !AppDriver.texts(list).contains("Carla Rossi");
            }
        }, 10000));
    }

    @Test
    public void j23AttendeeProfile() throws Exception {
        Navigation_Activity nav = loggedIn("alice", "alice123");
        tapDrawer(nav, "Attendees");
        settle(1500);
        tapText(nav, "Business");
        settle(1500);
        // Opens this person's profile from the Business list through its list item click.
        tapText(nav, "Bob Singh");
        settle(2000);
        View profile = nav.findViewById(R.id.content_frame);
        // The header shows the full name; the other texts include the department, company and
        // category.
        assertEquals("Bob Singh", ((TextView) profile.findViewById(R.id.header_name)).getText().toString());
        assertTrue(AppDriver.texts(profile).containsAll(java.util.Arrays.asList("Sales", "Quarry Data", "Business")));
        // Back returns to the list, whose rows open the profile again
        nav.onBackPressed();
        settle(1000);
        assertTrue(AppDriver.texts(nav.findViewById(R.id.content_frame)).contains("Bob Singh"));
        tapText(nav, "Bob Singh");
        settle(2000);

        // The Email action opens a compose dialog with subject and body fields.
        tapText(nav, "Email");
        settle(500);
        // Cast to AlertDialog to reach getButton for the send action.
        AlertDialog popup = (AlertDialog) AppDriver.latestDialog();
        ((TextView) popup.findViewById(R.id.message_subject)).setText("Lunch");
        ((TextView) popup.findViewById(R.id.message_body)).setText("Shall we meet at noon?");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // A failing query is treated as not yet stored, so polling continues instead of
                // failing the test.
                try {
                    return AppDriver.state("SELECT * FROM emails").contains("Shall we meet at noon?");
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000));
        // AppDriver.state renders rows as JSON objects with keys in SELECT order, so the column
        // order here must match the expected string exactly.
        assertTrue(AppDriver.state("SELECT sender_id, recipient_id, subject FROM emails").contains("{\"sender_id\":1,\"recipient_id\":2,\"subject\":\"Lunch\"}"));

        // Sending a message opens a conversation fragment in the content frame instead of a
        // dialog.
        tapText(nav, "Send a message");
        settle(1500);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.selbero.azimov.fragments.DirectMessageConversation_Activity_Fragment);

        // one's own profile, edited and stored
        tapDrawer(nav, "Alice Martin");
        settle(1500);
        // The hub's own profile button opens the user's profile screen.
        nav.findViewById(R.id.my_profile_btn).performClick();
        settle(2000);
        tapText(nav, "Edit profile");
        settle(2000);
        // The position field is found by its current text, so this depends on the stored position
        // being "Developer" when the edit screen opens.
        EditText position = (EditText) AppDriver.findText(nav.findViewById(R.id.content_frame), "Developer");
        position.setText("Architect");
        tapText(nav, "Save");
        // A final copy, because the anonymous Condition can only capture effectively final locals.
        final Navigation_Activity at = nav;
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Reads the local database, where the attendees data sits under an attached
                // schema; key 'position' on serial_ref 1 holds the edited value.
                android.database.Cursor c = com.selbero.azimov.model.Database.getDB(at)
                        .query("SELECT value FROM attendees.data_extensions WHERE serial_ref = 1 AND key = 'position'");
                // moveToFirst is false when no row exists yet, which counts as not stored; the
                // cursor is closed on each poll either way.
                boolean stored = c.moveToFirst() && "Architect".equals(c.getString(0));
                c.close();
                return stored;
            }
        }, 10000));
        // The edit is also queued for the backend as SQL text in attendee_change.
        assertTrue(AppDriver.state("SELECT sql FROM attendee_change").contains("'Architect'"));
    }

    @Test
    public void j24MyProfileHub() throws Exception {
        // a direct message from bob waits for alice on the backend
        AppDriver.state("INSERT INTO seq (at) VALUES (datetime('now'))");
        // The message's version is the highest seq id, the row inserted just above, so these two
        // statements must run in this order; its timestamp is thirty minutes before now.
        AppDriver.state("INSERT INTO messages (version, pid, sender_id, recipient_id, message, timestamp, uuid) VALUES ((SELECT MAX(id) FROM seq),"
                + " 'demo-event', 2, 1, 'See you at the keynote?', strftime('%Y-%m-%dT%H:%M:%SZ', 'now', '-30 minutes'), 'seed-message-1')");
        Navigation_Activity nav = loggedIn("alice", "alice123");
        // Two notes stored locally before the hub opens; the note count below expects exactly
        // these two.
        com.selbero.azimov.model.userData.NoteFavorites.saveEditedNote(nav, "e", 1, "Bring laptop", 0, 1);
        com.selbero.azimov.model.userData.NoteFavorites.saveEditedNote(nav, "e", 2, "Ask about sync", 0, 1);
        tapDrawer(nav, "Alice Martin");
        // The hub fills in asynchronously, so views are read from this captured frame on each
        // poll.
        final View content = nav.findViewById(R.id.content_frame);
        // the inbox count comes from the message sync that runs after login
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                TextView unread = (TextView) content.findViewById(R.id.my_inbox_unread_count);
                return unread != null && "1".equals(unread.getText().toString());
            }
        }, 10000));
        assertEquals("Alice Martin", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals("2", ((TextView) content.findViewById(R.id.my_profile_nb_notes)).getText().toString());
        // No leads exist for this user, so the lead count must read zero.
        assertEquals("0", ((TextView) content.findViewById(R.id.my_profile_nb_leads)).getText().toString());

        // The notes tile opens the notes fragment; Back returns to the hub for the inbox tile.
        content.findViewById(R.id.my_profile_notes).performClick();
        settle(1500);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.selbero.azimov.fragments.Notes_Activity_Fragment);
        nav.onBackPressed();
        settle(1000);
        nav.findViewById(R.id.my_inbox).performClick();
        settle(1500);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.selbero.azimov.fragments.DirectMessageInbox_Activity_Fragment);
        // The texts are joined into one string, so the message only has to appear inside some
        // view's text.
        assertTrue(AppDriver.texts(nav.findViewById(R.id.content_frame)).toString().contains("See you at the keynote?"));
    }

    @Test
    public void j25FriendsShareTheirSchedules() throws Exception {
        // bob shares two sessions; carla starts sharing one; eve does not share
        AppDriver.state("UPDATE users SET share_my_schedule = 1 WHERE id = 3");
        // Two schedule favorites for user 2 and one for user 3, all in the same event's
        // schedule_list.
        AppDriver.state("INSERT INTO favorites (user_id, pid, list, object_id, value) VALUES (2, 'demo-event', 'schedule_list', '1', 1),"
                + " (2, 'demo-event', 'schedule_list', '3', 1), (3, 'demo-event', 'schedule_list', '9', 1)");
        Navigation_Activity nav = loggedIn("alice", "alice123");
        // Opens a Facebook session with this token before the Friends tab is used, so the Connect
        // step does not start a sign-in screen.
        facebookSignedIn(nav, "1001");
        tapDrawer(nav, "Attendees");
        settle(1500);
        tapText(nav, "Friends");
        settle(1500);
        tapText(nav, "Connect");
        // Connecting offers to post the shared schedule; skipPostPrompt presses the prompt's
        // positive button.
        skipPostPrompt("Post to Facebook");
        assertEquals("fb:::1001", PrefsGlobal.getInstance(nav).get("Sync_social_network_id", ""));
        // the activation's profile update turns sharing on in the backend as well
        assertEquals("[{\"share_my_schedule\":1}]", AppDriver.state("SELECT share_my_schedule FROM users WHERE id = 1"));
        // the profile update that activation makes brings the Attendees tab back
        settle(1500);
        // Reopens the Friends tab after the profile update so the friend list is loaded again.
        tapText(nav, "Friends");
        final View content = nav.findViewById(R.id.content_frame);
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.texts(content).containsAll(java.util.Arrays.asList("bob", "carla"));
            }
        }, 10000));
        // The contact who does not share must not be listed among the friends.
        assertFalse(AppDriver.texts(content).contains("eve"));
        tapText(nav, "bob");
        settle(2000);
        List<String> schedule = AppDriver.texts(nav.findViewById(R.id.content_frame));
        // The list is passed as the failure message so a mismatch shows what the screen held.
        assertTrue(schedule.toString(), schedule.containsAll(java.util.Arrays.asList("bob", "Opening keynote", "Data at scale")));
        // The closing panel is not among the favorites seeded for this friend.
        assertFalse(schedule.contains("Closing panel"));
        // a session's details name the friends who attend it
        tapText(nav, "Opening keynote");
        // The session detail counts attending friends; only one friend has the keynote among their
        // favorites.
        assertTrue(untilShown(content, "1 Facebook friend attends"));
        // the friends who do not share yet can be invited
        tapDrawer(nav, "Invite friends");
        // The invite list shows contacts who do not share yet, so a sharing friend must not appear
        // in it.
        assertTrue(untilShown(content, "eve"));
        assertFalse(AppDriver.texts(content).contains("bob"));
        // the schedule's advanced filters offer the friends' sessions
        tapDrawer(nav, "Schedule");
        settle(1500);
        // menuItem returns null if no item has this title, so this line throws instead of failing
        // an assertion.
        menuItem(nav.getWindow().getDecorView(), "Filters off").performClick();
        // the drawer's slide runs on frames that the host does not draw: it ends at once
        ((android.support.v4.widget.DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.END, false);
        // The drawer opened without animation still needs layout before its rows can be tapped.
        settle(1000);
        tapText(nav, "Advanced filters");
        settle(1000);
        // The advanced filters offer a Facebook friends filter in the right drawer.
        assertNotNull(AppDriver.findText(nav.findViewById(R.id.right_drawer), "Facebook friends"));
        // "Turn off" on the Friends tab turns it off in the backend
        tapDrawer(nav, "Attendees");
        settle(1500);
        tapText(nav, "Friends");
        settle(1500);
        // Turning sharing off must reach the backend; the poll compares the whole JSON result
        // exactly.
        tapText(nav, "Turn off");
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT share_my_schedule FROM users WHERE id = 1").equals("[{\"share_my_schedule\":0}]");
            }
        }, 10000));
    }

    @Test
    public void j25LinkedInConnectionsShareTheirSchedules() throws Exception {
        // bob shares the keynote; carla, also a connection of alice's, does not share
        AppDriver.state("INSERT INTO favorites (user_id, pid, list, object_id, value) VALUES (2, 'demo-event', 'schedule_list', '1', 1)");
        Navigation_Activity nav = loggedIn("alice", "alice123");
        AppDriver.routeSignInServices();
        // Switches the event's social network setting in the local settings table to LinkedIn.
        com.selbero.azimov.model.Database.getDB(nav).execSQL("UPDATE settings_kv SET value = 'LINKEDIN' WHERE key = 'CONFIG_share_my_schedule_social_network'");
        // Cleared so the next read of the setting returns the new value rather than a cached one.
        com.selbero.azimov.model.PrefsCache.getInstance(nav).clearPrefsCache();
        tapDrawer(nav, "Attendees");
        settle(1500);
        tapText(nav, "Friends");
        settle(1500);
        tapText(nav, "Connect");
        // The first authorize answers the Connect step.
        app.linkedInAuthorize("alice", "alice123", "Allow access");
        // the backend's sign-in with that id leaves the app's user without a name, and with it the
        // preferences that kept LinkedIn's token: the friends' call asks for the authorize page again
        app.linkedInAuthorize("alice", "alice123", "Allow access");
        // The post prompt is found by its LinkedIn post button text.
        skipPostPrompt("Post to LinkedIn");
        // The LinkedIn id is stored with the "li" prefix once activation ends.
        assertEquals("li:::2001", PrefsGlobal.getInstance(nav).get("Sync_social_network_id", ""));
        settle(1500);
        tapText(nav, "Friends");
        final View content = nav.findViewById(R.id.content_frame);
        // Only the sharing connection appears among the friends; the other connection must not.
        assertTrue(untilShown(content, "Bob Singh"));
        assertFalse(AppDriver.texts(content).contains("Carla Rossi"));
        // the connections who do not share are invited by a LinkedIn message
        tapText(nav, "Invite friends");
        // The invite list shows the connection who does not share.
        assertTrue(untilShown(content, "Carla Rossi"));
        tapText(nav, "Carla Rossi");
        settle(500);
        ((AlertDialog) AppDriver.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The invitation is recorded in li_messages with the recipient's LinkedIn id as a string.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT sender_id, recipients, subject FROM li_messages").contains("{\"sender_id\":1,\"recipients\":\"2003\",\"subject\":\"See my schedule\"}");
            }
        }, 10000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j24ActivationImportsTheLinkedInProfile() throws Exception {
        // carla has no profile yet; the event's sign-in is LinkedIn's
        AppDriver.state("UPDATE users SET populated = 0 WHERE id = 3");
        // The app is opened but not logged in, so the profile screen offers a login.
        Navigation_Activity nav = open();
        AppDriver.routeSignInServices();
        // Replaces, by reflection, the AttendeeApi kept for this event's pid in a private static
        // map, so this event signs in through LinkedIn; the map is static, so the change outlives
        // this test's driver.
        java.lang.reflect.Field apis = com.selbero.azimov.services.AttendeeApi.class.getDeclaredField("sAttendeeApis");
        apis.setAccessible(true);
        ((java.util.Map<String, Object>) apis.get(null)).put(com.selbero.azimov.model.Model.getPid(nav), new com.selbero.azimov.services.AttendeeApiWithLinkedIn());
        // Opening My profile while logged out shows the login prompt tapped below.
        tapDrawer(nav, "My profile");
        settle(1500);
        tapText(nav, "Log in");
        app.linkedInAuthorize("carla", "carla123", "Allow access");
        // the profile is made from what LinkedIn answers: her name, company and title
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The imported profile is queued as SQL in attendee_change; only statements
                // mentioning serial_ref are read.
                String made = AppDriver.state("SELECT sql FROM attendee_change WHERE sql LIKE '%serial_ref%'");
                return made.contains("'company', 'Tideline'") && made.contains("'job', 'Designer'");
            }
        }, 10000));
        // The LinkedIn id signs in as user 3.
        assertEquals(3, Sync.getUserId(nav, ""));
        // activated: the screen shows her profile
        assertTrue(untilShown(nav.findViewById(R.id.content_frame), "Carla Rossi"));
    }

    /** Runs the app until a shown view under root has the text. */
    private boolean untilShown(final View root, final String text) {
        // Polls for up to 10 seconds; a false result means the text never appeared.
        return until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, text) != null;
            }
        }, 10000);
    }

    /** Skips the prompt to post the newly shared schedule, named by its post button. */
    private void skipPostPrompt(final String post) {
        // A one-element array lets the Condition hand the matching dialog back out.
        final Dialog[] prompt = new Dialog[1];
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Checks every dialog Robolectric has shown, skips those no longer showing, and
                // keeps the last one holding the post text.
                for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && AppDriver.findText(d.getWindow().getDecorView(), post) != null) {
                        prompt[0] = d;
                    }
                }
                return prompt[0] != null;
            }
        }, 10000));
        ((AlertDialog) prompt[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A Facebook session as the sign-in service leaves it; its Graph calls go to the backend replacement. */
    private static void facebookSignedIn(Activity a, String token) throws Exception {
        AppDriver.routeSignInServices();
        // The session is built with the Facebook app id from the app's settings.
        com.facebook.Session session = new com.facebook.Session.Builder(a).setApplicationId(Settings.getString("AUTH_facebook_app_id")).build();
        // The token has no expiry or refresh date and carries the e-mail and friends permissions.
        session.open(com.facebook.AccessToken.createFromExistingAccessToken(token, null, null, com.facebook.AccessTokenSource.WEB_VIEW,
                java.util.Arrays.asList("email", "user_friends")), null);
        // Made the active session so the app's Facebook calls use it without a sign-in screen.
        com.facebook.Session.setActiveSession(session);
    }

    @Test
    public void j26IceBreaker() throws Exception {
        final Navigation_Activity nav = loggedIn("alice", "alice123");
        tapDrawer(nav, "Ice breaker");
        settle(1500);
        View game = nav.findViewById(R.id.content_frame);
        // The game starts with the user's current secret shown.
        assertEquals("apple", ((TextView) game.findViewById(R.id.icebreakergame_my_secret)).getText().toString());
        ((EditText) game.findViewById(R.id.icebreakergame_secret_edit)).setText("banana");
        // Submitting a new secret updates the score; the poll reads the score view through the
        // activity.
        game.findViewById(R.id.icebreakergame_go).performClick();
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return "10".equals(((TextView) nav.findViewById(R.id.icebreakergame_userscore)).getText().toString());
            }
        }, 10000));
        // bob 20, alice 10, carla 5 (two connections less a penalty)
        assertEquals("2", ((TextView) game.findViewById(R.id.icebreakergame_userrank)).getText().toString());
        // The leaderboard lists each player as four texts in order: rank, name, points and
        // penalties.
        tapDrawer(nav, "Leaderboard");
        settle(2000);
        View board = nav.findViewById(R.id.content_frame);
        // texts flattens the rows into one list, so the expected list follows the ranking order
        // row by row.
        List<String> rows = AppDriver.texts(board.findViewById(R.id.icebreakergame_leaderboardlist));
        assertEquals(java.util.Arrays.asList("1", "Bob Singh", "20pts", "(0 penalties)", "2", "Alice Martin", "10pts", "(0 penalties)",
                "3", "Carla Rossi", "5pts", "(1 penalties)"), rows);
    }

    @Test
    public void permissionsHideScreens() {
        // This user lacks the permissions for Attendees and Leads, so those rows are hidden while
        // Ice breaker stays.
        Navigation_Activity nav = loggedIn("dan", "dan123");
        assertNull(row(nav, "Attendees"));
        assertNull(row(nav, "Leads"));
        assertNotNull(row(nav, "Ice breaker"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        Navigation_Activity nav = loggedIn("alice", "alice123");
        // Kept to check that the refresh stores a different token.
        String old = Sync.getToken(nav, "");
        // Expiring every token forces the next call to refresh before it reaches the endpoint.
        AppDriver.state("UPDATE tokens SET expires = 0");
        final JSONArray[] got = new JSONArray[1];
        ApiRequest.with(nav, APIEndpoint.profile_get_categories.getUrl()).withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
            @Override
            public void onJsonArrayReady(boolean success, JSONArray array) {
                // A failed call becomes an empty array, so the wait still ends and the length
                // check below fails.
                got[0] = success ? array : new JSONArray();
            }
        }).startRequest();
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return got[0] != null;
            }
        }, 10000));
        // The call succeeds after the refresh and returns the three categories.
        assertEquals(3, got[0].length());
        assertFalse(old.equals(Sync.getToken(nav, "")));

        // a refused refresh falls back to the login form
        AppDriver.state("UPDATE tokens SET expires = 0, refresh = 'revoked'");
        // Reset so the second wait only ends on the second call's answer.
        got[0] = null;
        final List<Boolean> answers = new ArrayList<>();
        ApiRequest.with(nav, APIEndpoint.profile_get_categories.getUrl()).withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
            @Override
            public void onJsonArrayReady(boolean success, JSONArray array) {
                answers.add(success);
                // Only successful answers are stored; every answer, failed or not, is recorded in
                // the list.
                if (success) {
                    got[0] = array;
                }
            }
        }).startRequest();
        // The login form is recognised by its username field inside the latest dialog.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() != null && AppDriver.latestDialog().findViewById(R.id.username) != null;
            }
        }, 10000));
        Dialog form = AppDriver.latestDialog();
        // Logging in through the form lets the waiting call go ahead.
        submit(form.getWindow().getDecorView(), "alice", "alice123");
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return got[0] != null;
            }
        }, 10000));
        assertEquals(3, got[0].length());
        // the login that closes the form is the only answer the call gets
        app.pump(1000);
        // Exactly one answer, and it is success: a failure reported before the form appeared would
        // show up here as false.
        assertEquals(Arrays.asList(true), answers);
    }

    private Navigation_Activity loggedIn(String user, String pass) {
        // open reaches the navigation screen, then the drawer's Login row opens the login
        // activity.
        Navigation_Activity nav = open();
        submit(openLogin(nav, "Login"), user, pass);
        return afterLogin();
    }

    private Navigation_Activity afterLogin() {
        // The result is ignored; the waits that follow fail on their own if the login never
        // finished.
        until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !(app.top() instanceof AttendeeAuthentication_Activity);
            }
        }, 10000);
        // Destroys the finished login activity before looking for the navigation screen.
        reap();
        // Waits up to 10 seconds for a Navigation_Activity to be present.
        final Navigation_Activity nav = app.waitFor(Navigation_Activity.class, 10000);
        // the attendee list arrives after the login (for users allowed to see it)
        until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The wait ends at once for users without the attendee list permission, who never
                // receive the list.
                com.selbero.azimov.services.AttendeeApi api = com.selbero.azimov.services.AttendeeApi.getInstance();
                return !api.hasAttendeeListPermission(nav) || api.isDBPresent(nav);
            }
        }, 10000);
        // the login screen covered it: it is stopped and started again, as on a device
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : controllers()) {
            // Only the navigation activity is cycled; other activities are left as they are.
            if (c.get() == nav) {
                // The full pause, stop, restart, start and resume sequence reruns the screen's
                // lifecycle callbacks.
                c.pause().stop().restart().start().resume();
            }
        }
        // Lets the restarted screen rebuild its drawer and content.
        settle(1500);
        return nav;
    }

    private static View menuItem(View v, String title) {
        // Depth-first search over the view tree; contentEquals compares the title as a
        // CharSequence, so styled titles match as well.
        if (v instanceof android.support.v7.view.menu.ActionMenuItemView
                && title.contentEquals(((android.support.v7.view.menu.ActionMenuItemView) v).getItemData().getTitle())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = menuItem(((ViewGroup) v).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no action item in the tree has the title.
        return null;
    }

    private void tapText(Activity a, String text) {
        // The first view in the window whose text matches; assertNotNull names the missing text on
        // failure.
        View v = AppDriver.findText(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Climbs parents until a clickable view or a direct child of an AdapterView.
        while (!(v.getParent() instanceof android.widget.AdapterView) && !v.isClickable()) {
            v = (View) v.getParent();
        }
        // List rows are clicked through performItemClick so the list's item click listener gets
        // the row's position and id.
        if (v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            // Any other view gets a plain click.
            v.performClick();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the event and ends the activities that finished on the way (AppDriver leaves them alive). */
    private Navigation_Activity open() {
        // Opens the event by its display name and returns its navigation screen.
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // Activities that finished while the event opened are destroyed before the tests use the
        // screen.
        reap();
        return nav;
    }

    /** Destroys finished activities, as the system does soon after finish(). */
    private void reap() {
        // Iterates a copy of AppDriver's list, so destroying activities does not disturb the loop.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : controllers()) {
            // Only finished activities not yet destroyed are taken down, so repeated calls are
            // harmless.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> controllers() {
        try {
            // Reads AppDriver's private mActivities list by reflection; renaming that field breaks
            // every helper that uses this.
            java.lang.reflect.Field f = AppDriver.class.getDeclaredField("mActivities");
            f.setAccessible(true);
            return new java.util.ArrayList<org.robolectric.android.controller.ActivityController<? extends Activity>>(
                    (java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>>) f.get(app));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app (its clock too, so screens lay out) until the condition holds. */
    private boolean until(final AppDriver.Condition c, long ms) {
        // Each poll advances the main looper's clock by 50 ms and runs the tasks then due, before
        // checking the condition.
        return app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                // A null condition never holds, so the pump runs for the whole time given.
                return c != null && c.holds();
            }
        }, ms);
    }

    private void settle(long ms) {
        // Runs the app for the full time, with no condition to end it early.
        until(null, ms);
    }


    /** Taps the drawer row with the given title. */
    private void tapDrawer(final Activity a, final String title) {
        // the drawer is rebuilt when the login's events arrive on the main thread
        until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return row(a, title) != null;
            }
        }, 10000);
        // Looked up again after the wait; the assertion names the missing row if the wait timed
        // out.
        View row = row(a, title);
        assertNotNull("drawer row " + title, row);
        row.performClick();
        // Lets the screen the row opens start before the caller continues.
        app.pump(300);
    }

    private static View row(Activity a, String title) {
        // Only the left drawer is searched, so texts elsewhere on screen never match.
        return rowWithText(a.findViewById(R.id.left_drawer), title);
    }

    private static View rowWithText(View v, String text) {
        // The match ignores case but must cover the whole text.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            View row = v;
            // Climbs to the nearest ancestor whose tag is an Integer and returns it as the row.
            while (!(row.getTag() instanceof Integer)) {
                row = (View) row.getParent();
            }
            return row;
        }
        // Depth-first, so the first matching row in child order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AttendeeAuthentication_Activity openLogin(Activity from, String title) {
        tapDrawer(from, title);
        // Tapping the Login row starts the login activity; waitFor returns it once it exists.
        return app.waitFor(AttendeeAuthentication_Activity.class, 10000);
    }

    private void submit(Activity login, String user, String pass) {
        // Fills the login activity through its window's decor view.
        submit(login.getWindow().getDecorView(), user, pass);
    }

    private void submit(View login, String user, String pass) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        // Clicks the login button after both fields are set.
        login.findViewById(R.id.login).performClick();
    }
}
