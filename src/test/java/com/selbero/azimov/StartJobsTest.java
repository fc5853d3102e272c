/*
 * Drives the app end to end under Robolectric through AppDriver, against a local backend that each
 * test seeds by POSTing SQL to its /admin/ calls through admin(). setUp swaps the JVM's default
 * ProxySelector for one that records every URI a connection is opened for, so requests() can count
 * how often a call such as method=db_content was made; tearDown puts the old selector back before
 * stopping the driver. Tests move between screens with helpers that pump the app until a condition
 * holds (fragment, newer, shows, noDownload). They then assert on views, the stored database
 * files, global preferences and settings.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.selbero.azimov.fragments.EventCategoryList_Activity_Fragment;
import com.selbero.azimov.fragments.EventList_Activity_Fragment;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.Splash_F;
import com.selbero.azimov.fragments.TermsOfUse_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Jobs J01 (start, first content download), J02 (deep links), J05 (content update) and J06 (drawer)
 * from the app's launcher with the backend replacement, and the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** A small PNG as an SQL blob literal. */
    private static final String PNG = "X'89504E470D0A1A0A0000000D49484452000000400000001008020000002985EE7E0000003749444154789CEDCF5109000008C4D04B6210239ADA107E0C61B0006FA99ED7051738400B1CA0050ED00207688103B4C0015AE0002D38B6DB75882EBC37B2000000000049454E44AE426082'";

    /**
     * Created fresh in every setUp and stopped in tearDown, so no activity or looper state is
     * shared between tests through this field.
     */
    private AppDriver app;
    /**
     * The selector that was the default before this test, kept so tearDown can restore it; without
     * that the recording selector would stay installed for every later test in the JVM.
     */
    private ProxySelector mProxySelector;
    /** Every URL the app (and this test) asked for, seen by the default proxy selector. */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Runs before each test: the recording selector must be in place before the first app or admin
     * request, or that request would be missing from the counts.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        mProxySelector = ProxySelector.getDefault();
        // HttpURLConnection asks the default ProxySelector which proxy to use for each connection
        // it opens, so hooking select() sees every such URL, including those of admin() below.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Admin URLs have the form /admin/<call> and carry no "method=" part, so they are
                // recorded but never counted by the requests("method=...") checks.
                mRequests.add(uri.toString());
                // Every request still goes direct; the selector only records and never reroutes.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Failed connections are not recorded separately; the attempt was already counted in
            // select().
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // The selector is restored before the driver stops, so no request made while stopping is
        // recorded into this test's list.
        ProxySelector.setDefault(mProxySelector);
        app.stop();
    }

    // ------------------------------------------------------------------ J01 start

    @Test
    public void j01FirstStartDownloadsContentAndSecondStartUsesIt() throws Exception {
        // Adds a tall interstitial picture and a one-second duration to the published settings, so
        // the start shows Interstitial_F only briefly before navigation; the assertions below
        // expect the content version to be 2 after this publish.
        admin("publish?pid=demo-event", "INSERT INTO settings_kv (key, value, default_value) VALUES"
                + " ('info_interstitial_picture_tall', " + PNG + ", ''), ('info_interstitial_duration_secs', '1', '')");
        // pickEvent stops at the Loader the details screen launches; the terms screen shows there
        // because nothing has accepted them yet.
        Loader loader = pickEvent("Demo Conference");
        // Accepting stores the flag checked below and lets the Loader go on to the splash, the
        // interstitial and the first download.
        fragment(loader, TermsOfUse_F.class).getView().findViewById(R.id.button_agree).performClick();
        assertNotNull(fragment(loader, Splash_F.class));
        assertNotNull(fragment(loader, Interstitial_F.class));
        // Thirty seconds leave room for the download and the interstitial's one-second display
        // before the navigation screen opens.
        Navigation_Activity nav = app.waitFor(Navigation_Activity.class, 30000);
        assertNotNull(nav);

        assertTrue(PrefsGlobal.getInstance(nav).get(TermsOfUse_F.PREF_TERMSOFUSE_ACCEPTED, false));
        File db = Database.getDatabasePathFile(nav);
        assertTrue(db.exists());
        // After a finished download only the final database file may exist; a leftover temp or
        // new-db file would mean the swap stopped halfway.
        assertFalse(Database.getTempDbPath(nav).exists() || Database.getNewDbPathFile(nav).exists());
        assertEquals(2, Database.getDatabaseVersion(nav));
        assertEquals("Demo Conference", Settings.getString("INFO_event_name"));
        assertEquals(0xFF1F3A5F, Theme.getColor(nav, R.color.actionbar_bg));
        // Exactly one content download: the first start fetched the whole database once.
        assertEquals(1, requests("method=db_content"));

        // a second start opens the stored database without downloading it
        long modified = db.lastModified();
        // Terms are accepted and a database is stored, so this launch is expected to go straight
        // to the navigation screen; newer() waits for one other than nav.
        app.launch(Loader.class);
        assertNotNull(newer(Navigation_Activity.class, nav));
        assertEquals(1, requests("method=db_content"));
        // An unchanged modification time shows the stored file was opened, not rewritten.
        assertEquals(modified, db.lastModified());
    }

    @Test
    public void j01DeclinedTermsAndInvalidDownloadKeepTheEventClosed() throws Exception {
        // Same route as the first test, but this time the terms are declined.
        Loader loader = pickEvent("Demo Conference");
        fragment(loader, TermsOfUse_F.class).getView().findViewById(R.id.button_disagree).performClick();
        // Gives the Loader time to act on the refusal before it is checked for finishing.
        app.pump(500);
        assertTrue(loader.isFinishing());
        assertFalse(PrefsGlobal.getInstance(context()).get(TermsOfUse_F.PREF_TERMSOFUSE_ACCEPTED, false));
        // Declining ends the start before any content is requested.
        assertEquals(0, requests("method=db_content"));

        // a broken content file is downloaded but not taken
        String state = admin("state", "PRAGMA database_list").replaceAll("(?s).*\"file\":\"([^\"]+)\".*", "$1").replace("\\/", "/");
        // Replaces demo-event-1.sqlite there with plain text, so the download that follows
        // receives bytes that are not an SQLite database.
        Files.write(new File(new File(state).getParentFile(), "demo-event-1.sqlite").toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        // The terms flag was never stored, so the new Loader shows the terms screen again.
        loader = app.launch(Loader.class);
        fragment(loader, TermsOfUse_F.class).getView().findViewById(R.id.button_agree).performClick();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() != null;
            }
        }, 20000);
        // The failure is reported in a dialog; the test finds it by its text, not by an id.
        assertNotNull(AppDriver.findText(AppDriver.latestDialog().getWindow().getDecorView(), "Schedule not valid"));
        // One download happened (the first start of this test made none), yet neither the final
        // nor the new-db file was kept.
        assertEquals(1, requests("method=db_content"));
        assertFalse(Database.getDatabasePathFile(context()).exists() || Database.getNewDbPathFile(context()).exists());
    }

    // ------------------------------------------------------------------ J06 drawer

    @Test
    public void j06DrawerOpensEntriesInPlaceOrAsActivities() throws Exception {
        // Adds a drawer entry named Old page, sort_order 20 in section 4, whose classname
        // Removed_Activity the test expects the app to have no screen for; tapping it below must
        // show the unavailable toast.
        admin("publish?pid=demo-event", "INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref)"
                + " VALUES (90, 'Old page', 'nav_list', 'Removed_Activity', '{}', 'android', 20, 4)");
        // openEvent also opens the drawer, so its rows are laid out for the lookups below.
        Navigation_Activity nav = openEvent();
        View pinned = nav.findViewById(R.id.pinned_section);
        View items = nav.findViewById(R.id.navigation_items_layout);
        // Rows are read by the first text of each child, so section headers and entries appear in
        // the same list.
        assertEquals("Schedule", drawerTexts(pinned).get(0));
        assertTrue(drawerTexts(items).containsAll(Arrays.asList("PEOPLE", "MEDIA", "MORE", "Old page")));
        assertFalse(drawerTexts(pinned).contains("EVENT"));
        // The icon named in the navigation row must have been resolved to a drawable.
        assertNotNull(((ImageView) drawerRow(pinned, "Speakers").findViewById(R.id.menudrawer_tab_icon)).getDrawable());

        // Sessions A-Z opens in place: the content_frame fragment and the title change inside the
        // same activity.
        drawerRow(pinned, "Sessions A-Z").performClick();
        app.pump(1000);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EventList_Activity_Fragment);
        assertEquals("Sessions A-Z", nav.getAzimovTitle());

        // Quizzes opens as its own activity rather than in content_frame.
        drawerRow(items, "Quizzes").performClick();
        assertNotNull(app.waitFor(QuizzesList_Activity.class, 10000));

        // The unknown classname does not start anything; a toast is shown instead.
        drawerRow(items, "Old page").performClick();
        assertEquals("Sorry, this page is currently unavailable", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ J02 deep links

    @Test
    public void j02DeepLinksOpenTheScreenTheyName() {
        Navigation_Activity nav = openEvent();
        // The link goes through the launcher Loader, which hands it on to a new navigation screen;
        // serial 1 is the session titled Opening keynote.
        Navigation_Activity event = deepLink("azimov://x/event?serial=1", nav);
        assertTrue(event.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Event_Activity_Fragment);
        assertTrue(shows(event, "Opening keynote"));

        // The title parameter is URL-decoded, so %20 comes back as a space in the shown title.
        Navigation_Activity az = deepLink("azimov://x/events_az?title=All%20sessions", event);
        assertTrue(az.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EventList_Activity_Fragment);
        assertEquals("All sessions", az.getAzimovTitle());

        // Serial 9999 matches no session in the seeded content.
        Navigation_Activity unknown = deepLink("azimov://x/event?serial=9999", az);
        // an unknown serial opens the details screen empty
        assertTrue(unknown.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Event_Activity_Fragment);
        assertFalse(shows(unknown, "Opening keynote"));
        // No text at all is laid out in the details view holder for the unknown serial.
        assertTrue(AppDriver.texts(unknown.findViewById(R.id.viewHolder)).isEmpty());
        // the venue link of a dual-pane tile names the venue screen
        assertTrue(com.selbero.azimov.fragments.Navigation_Activity_Fragment.getFragmentFromDeepLink(unknown,
                android.net.Uri.parse("azimov://x/venue")) instanceof com.selbero.azimov.fragments.Venue_Activity_Fragment);
    }

    /** A link whose serial or category is not a number opens its screen without the item. */
    @Test
    public void deepLinksWithNonNumericIds() {
        // "first" cannot be parsed as a number, yet the screen the link names still opens.
        Navigation_Activity nav = openEvent();
        Navigation_Activity event = deepLink("azimov://x/event?serial=first", nav);
        assertTrue(event.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Event_Activity_Fragment);
        Navigation_Activity categories = deepLink("azimov://x/event_categories?category=first", event);
        assertTrue(categories.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EventCategoryList_Activity_Fragment);
    }

    // ------------------------------------------------------------------ J05 content update

    @Test
    public void j05UpdateAppliesChangelistOrDownloadsAgain() throws Exception {
        // Sets the minimum delay between database checks to zero; the checks after each launch
        // below, which the request count and version asserts depend on, rely on this.
        admin("publish?pid=demo-event", "INSERT OR REPLACE INTO settings_kv (key, value, default_value) VALUES ('CONFIG_database_check_min_delay_seconds', '0', '')");
        Navigation_Activity nav = openEvent();
        // Waits until no content download is running, so the check the opening started has
        // finished.
        app.pumpUntil(noDownload(), 10000);
        // The check sends the current version in its URL; version 2 is what the first download
        // stored.
        assertTrue(requests("method=db_with_version&v=2") > 0); // DO NOTHING: same version

        // A one-row change published without full=1; the app is expected to apply it as a change
        // list, going from version 2 to 3 without a second db_content request.
        admin("publish?pid=demo-event", "UPDATE event SET name = 'Moved keynote' WHERE serial = 1");
        app.launch(Navigation_Activity.class);
        app.pumpUntil(noDownload(), 10000);
        // The request count stays at one here; the full download below raises it to two.
        assertEquals(3, Database.getDatabaseVersion(context()));
        assertEquals("Moved keynote", Database.getDB(context()).getString("SELECT name FROM event WHERE serial = 1"));

        // full=1 makes this publish one the app must download whole; it asks the user first in a
        // dialog.
        admin("publish?pid=demo-event&full=1", "UPDATE event SET name = 'Keynote' WHERE serial = 1");
        app.launch(Navigation_Activity.class);
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() != null;
            }
        }, 10000);
        // Confirming the dialog starts the download, which lands in the new-db file rather than
        // replacing the open database.
        AppDriver.findText(AppDriver.latestDialog().getWindow().getDecorView(), "Download").performClick();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return Database.getNewDbPathFile(context()).exists();
            }
        }, 20000);
        // Two content downloads so far: the first start and this full update.
        assertEquals(2, requests("method=db_content"));

        // the next screen opens the new file
        Navigation_Activity next = app.launch(Navigation_Activity.class);
        // Launching a screen takes the new-db file into use: version 4 is now active and the
        // pending file is gone.
        assertEquals(4, Database.getDatabaseVersion(context()));
        assertFalse(Database.getNewDbPathFile(context()).exists());

        // a database-change broadcast recreates the open activities
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent(Database.INTENT_ACTION_URI));
        // The broadcast finishes the shown activity and starts a fresh one, so a different
        // Navigation_Activity comes to the top.
        assertNotNull(newer(Navigation_Activity.class, next));
        assertTrue(next.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The tests of a class share one class loader, so the app's singletons would carry the last
     * test's files and prefs over; start each test as in a new process.
     */
    /** Opens the event from the launcher and shows the drawer. */
    private Navigation_Activity openEvent() {
        // The drawer opens without animation (false), so its rows are in place after one short
        // pump.
        Navigation_Activity nav = app.openEvent("Demo Conference");
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        app.pump(500);
        return nav;
    }

    /** Starts the launcher with a VIEW intent for the link; returns the screen it opens. */
    private Navigation_Activity deepLink(String uri, Activity old) {
        // Setting the component to Loader sends the VIEW intent through the launcher, as a link
        // tapped outside the app would.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri), context(), Loader.class));
        // Waits up to 30 s for a navigation screen other than old, then lets it fill its content
        // for a second.
        Navigation_Activity nav = newer(Navigation_Activity.class, old);
        app.pump(1000);
        return nav;
    }

    /** Runs the app until the activity's content shows the text; false if it does not in 10 s. */
    private boolean shows(final Activity activity, final String text) {
        // Returns the condition's result, so a timeout gives false rather than failing the test.
        return app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.texts(activity.findViewById(R.id.content_frame)).contains(text);
            }
        }, 10000);
    }

    /**
     * Holds once Database reports no download running, including when none was started.
     */
    private static AppDriver.Condition noDownload() {
        return new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !Database.isDatabaseDownloading();
            }
        };
    }

    /** The drawer row (header or entry) whose first text is title. */
    private static View drawerRow(View layout, String title) {
        // Assumes the layout is a ViewGroup; rows without text are skipped, and null comes back
        // when no row matches.
        ViewGroup g = (ViewGroup) layout;
        for (int i = 0; i < g.getChildCount(); i++) {
            List<String> t = AppDriver.texts(g.getChildAt(i));
            if (!t.isEmpty() && t.get(0).equals(title)) {
                return g.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects the first text of each row in order, skipping rows with no text; the drawer asserts
     * compare against this list.
     */
    private static List<String> drawerTexts(View layout) {
        List<String> out = new ArrayList<String>();
        ViewGroup g = (ViewGroup) layout;
        for (int i = 0; i < g.getChildCount(); i++) {
            List<String> t = AppDriver.texts(g.getChildAt(i));
            if (!t.isEmpty()) {
                out.add(t.get(0));
            }
        }
        return out;
    }

    /** Launcher → picker → the event's details → launch; returns the Loader that starts it. */
    private Loader pickEvent(final String title) {
        // Launching the Loader with no event opened is expected to lead to the multi-event picker.
        app.launch(Loader.class);
        final View root = app.waitFor(MultiEventPickerMain_Activity.class, 10000).getWindow().getDecorView();
        // The picker's list fills after the activity shows, so the test waits for the title to
        // appear.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, title) != null;
            }
        }, 10000);
        View row = AppDriver.findText(root, title);
        // Climbs from the title's text view to the list row, the view whose parent is the
        // AdapterView, so the click lands on the whole row.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The details screen's launch button starts the Loader for the chosen event.
        app.waitFor(PidDetails_Activity.class, 10000).findViewById(R.id.multievent_detail_launch_btn).performClick();
        return app.waitFor(Loader.class, 10000);
    }

    /** Runs the app until the Loader shows a fragment of the class. */
    private <T extends Fragment> T fragment(final Loader loader, final Class<T> cls) {
        // Waits up to 20 s; gives null if the container never shows a fragment of that class.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return cls.isInstance(loader.getSupportFragmentManager().findFragmentById(R.id.container));
            }
        }, 20000);
        Fragment f = loader.getSupportFragmentManager().findFragmentById(R.id.container);
        return cls.isInstance(f) ? cls.cast(f) : null;
    }

    /** Runs the app until a top activity of the class other than old shows. */
    private <T extends Activity> T newer(final Class<T> cls, final Activity old) {
        // Waits until some activity of cls other than old is on top; comparing by identity matters
        // because a relaunch of the same class must not count.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return cls.isInstance(app.top()) && app.top() != old;
            }
        }, 30000);
        return cls.isInstance(app.top()) && app.top() != old ? cls.cast(app.top()) : null;
    }

    /**
     * Counts recorded URLs containing part; iteration locks the list because app threads may add
     * to it while it is read. Example: after a first start and one full update,
     * "method=db_content" matches 2.
     */
    private int requests(String part) {
        int n = 0;
        synchronized (mRequests) {
            for (String r : mRequests) {
                n += r.contains(part) ? 1 : 0;
            }
        }
        return n;
    }

    /** POSTs SQL to the backend's /admin/ call; returns the answer. */
    private static String admin(String call, String sql) throws IOException {
        // setDoOutput(true) makes HttpURLConnection send the SQL as a POST body to /admin/<call>.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + "/admin/" + call).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response one token; an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
