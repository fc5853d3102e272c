/*
 * Robolectric tests that drive the app as a user would, through AppDriver: every test gets a new
 * driver in setUp and stops it in tearDown, mostly opens the demo event through the picker, then
 * taps drawer rows, tiles, menu items and list rows and reads back the texts that result. Private
 * helpers find fragments by walking fragment managers and their children, collect texts from
 * adapter rows built on demand, and wait with pumpUntil while the app loads data from the backend
 * replacement. The assertions compare those texts, started intents and saved settings with that
 * backend's data.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.fragments.ActionLinks_F;
import com.selbero.azimov.fragments.MultiEventPickerMain_F;
import com.selbero.azimov.fragments.MultiEventPickerMyEvents_F;
import com.selbero.azimov.fragments.MultiEventPickerRecent_F;
import com.selbero.azimov.fragments.Search_List_F;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The event picker (J03), action tiles (J07), Discover (J08), search (J43), data extensions (J44). */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    /**
     * A new driver per test; it holds the backend and every activity launched through it, which
     * tearDown needs.
     */
    private AppDriver app;

    /**
     * The AppDriver constructor empties the app's static state, registers free disk space and
     * starts the backend, so it must run before anything is launched.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /**
     * Stops every activity still alive and then the backend, so the next test's driver can bind
     * the same port.
     */
    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void j03PickerCatalogSearchDetailsLaunch() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        nav.findViewById(R.id.row_menudrawer_pid).performClick();
        MultiEventPickerMain_Activity picker = app.waitFor(MultiEventPickerMain_Activity.class, 10000);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(2);
        // Runs the looper so the pager's page change takes effect before its fragments are looked
        // up.
        app.pump(500);
        // fragment returns null when no added fragment of that class exists, so getListView would
        // fail here if the page were not built yet.
        final ListView all = fragment(picker, MultiEventPickerMain_F.class).getListView();
        final ListView recent = fragment(picker, MultiEventPickerRecent_F.class).getListView();
        // The catalog and the recent list fill in from the backend at their own pace, so both are
        // waited for before reading.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return rows(all).contains("Trade shows") && rows(recent).contains("Demo Conference");
            }
        }, 10000);
        // rows builds every adapter row with getView, so rows that do not fit on the screen are
        // counted too.
        List<String> catalog = rows(all);
        assertEquals(Arrays.asList("FEATURED", "Demo Conference"), catalog.subList(0, 2));
        assertTrue(catalog.containsAll(Arrays.asList("CATEGORIES", "Conferences", "Trade shows", "Demo Expo")));
        assertFalse(rows(recent).contains("Demo Expo"));
        // Row 0 is built fresh; a gallery with children shows the banners were loaded into it.
        View banners = all.getAdapter().getView(0, null, all);
        assertTrue(all(banners, AdGallery.class).get(0).getChildCount() > 0);

        // clickMenu finds only items shown in the action bar, not items in an overflow menu.
        clickMenu(picker, "Search");
        MultiEventPickerSearch_Activity search = app.waitFor(MultiEventPickerSearch_Activity.class, 10000);
        ((EditText) search.findViewById(R.id.txt_search)).setText("toronto");
        // clickRow waits for the text, climbs to the view whose parent is the AdapterView, clicks
        // it and waits for the next screen.
        PidDetails_Activity details = clickRow(search, "Demo Expo", PidDetails_Activity.class);
        List<String> shown = AppDriver.texts(details.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("Demo Expo", "A small trade show.")));

        // This event asks for a passcode, so launching shows a dialog; latestDialog is null unless
        // it is showing, which the short pump allows for.
        details.findViewById(R.id.multievent_detail_launch_btn).performClick();
        app.pump(200);
        Dialog passcode = AppDriver.latestDialog();
        ((EditText) passcode.findViewById(R.id.txt_passcode)).setText("EXPO26");
        ((AlertDialog) passcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the second event's own content is downloaded and opened
        nav = app.waitFor(Navigation_Activity.class, 30000);
        // The name of the event the app opened last is read from its settings, showing the switch
        // went through.
        assertEquals("Demo Expo", Settings.getString("INFO_event_name"));
        assertTrue(AppDriver.texts(nav.getWindow().getDecorView()).contains("Parcel Robotics at stand 12"));
    }

    @Test
    public void j07ActionTiles() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Links");
        List<String> shown = rows(tiles(nav));
        assertEquals(Arrays.asList("MEDIA", "Photo wall"), shown.subList(0, 2));
        assertTrue(shown.containsAll(Arrays.asList("USEFUL", "Website", "FAQ", "APP", "Send feedback")));
        // tiles that open a screen in place
        assertEquals("WebView_F", tapForFragment(nav, "Website"));
        // tapForFragment pops the back stack after reading, so every tile is tapped from the tile
        // list again.
        assertEquals("RssFeed_F", tapForFragment(nav, "News"));
        assertEquals("GalleryPreview_F", tapForFragment(nav, "Photo wall"));
        assertEquals("PushMessageList_F", tapForFragment(nav, "Notifications"));
        // This tile's screen shows in a dialog, so it is checked among all fragments and then
        // closed by dismissing the dialog rather than by popping.
        tap(tiles(nav), "House rules");
        app.pump(500);
        assertTrue(fragmentNames(nav).contains("WebView_F"));
        AppDriver.latestDialog().dismiss();
        // tiles that start another screen or app
        assertEquals(Slideshow_Activity.class.getName(), tapForIntent(nav, "Slideshow").getComponent().getClassName());
        assertEquals(AppPreferences_Activity.class.getName(), tapForIntent(nav, "Preferences").getComponent().getClassName());
        // tapForIntent only records the intent; nothing is launched, so the tile list stays on top
        // for the next tap.
        Intent faq = tapForIntent(nav, "FAQ");
        assertEquals(DataExtensionCategoryList_Activity.class.getName(), faq.getComponent().getClassName());
        assertEquals("faq", faq.getStringExtra("key_section"));
        Intent mail = tapForIntent(nav, "Contact us");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message/rfc822", tapForIntent(nav, "Send feedback").getType());
        assertEquals("text/plain", tapForIntent(nav, "Tell a friend").getType());
        // The started intent carries the store intent as EXTRA_INTENT, as a chooser does; its data
        // must use the market scheme.
        Intent rate = tapForIntent(nav, "Rate this app").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market", rate.getData().getScheme());
        assertEquals("application/pdf", tapForIntent(nav, "Floor plan (PDF)").getType());
        // a group tile opens its children in place
        tap(tiles(nav), "More");
        app.pump(500);
        // After the group tile, the whole list is the group's header and its two children only.
        assertEquals(Arrays.asList("USEFUL", "Getting there", "About"), rows(tiles(nav)));
    }

    @Test
    public void j08Discover() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Discover");
        final Activity a = nav;
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                // The list view is null until the Discover screen's view exists, and empty until
                // its data arrives.
                ListView list = (ListView) a.findViewById(R.id.listView);
                return list != null && list.getAdapter().getCount() > 0;
            }
        }, 10000);
        ListView list = (ListView) nav.findViewById(R.id.listView);
        // Each adapter row is collected on its own, so a row of two smalls gives a two-text list.
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> r = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), r);
            rows.add(r);
        }
        // larges (size 2) by discover_sort_order, each followed by a row of two smalls while smalls last;
        // the banner and the session share sort order 1, so their order is left to chance
        List<String> large = Arrays.asList("Visit Northwind Labs at booth 12", "Opening keynote");
        // Four rows: larges at 0 and 2, small pairs at 1 and 3; the last row holds one small
        // because the smalls run out.
        assertEquals(4, rows.size());
        // Membership rather than order is checked, as the two larges share a sort order.
        assertTrue(large.containsAll(rows.get(0)) && large.containsAll(rows.get(2)) && !rows.get(0).equals(rows.get(2)));
        assertEquals(Arrays.asList("Quarry Data: managed databases", "Ada Moreau"), rows.get(1));
        assertEquals(Arrays.asList("Networking evening starts in"), rows.get(3));
    }

    /**
     * A tall screen lets the list create views for all its rows, since texts reads only child
     * views the ListView has made.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void j43Search() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Search");
        // sessions, then index entries (name matches above search-column matches), then venues
        List<String> data = search(nav, "data");
        // names keeps only known titles, so headers and subtitles do not disturb the order check.
        assertEquals(Arrays.asList("Data at scale", "Quarry Data", "Chloe Nguyen"), names(data));
        // each header names what it lists
        assertTrue(data.containsAll(Arrays.asList("1 RESULT IN SESSIONS", "2 RESULTS IN SPEAKERS AND EXHIBITORS")));
        // Venues come only from this search: "room" matches two places and nothing else.
        List<String> room = search(nav, "room");
        assertEquals(Arrays.asList("Room A", "Room B"), names(room));
        assertTrue(room.contains("2 RESULTS IN VENUES"));

        // the contextual field of a list screen searches its own kind only
        final View top = contextualSearch(app.launch(new Intent(nav, IndexList_Activity.class)), "data");
        // The full list shows first; the wait ends once the filter has left two names and removed
        // a non-matching one.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return names(AppDriver.texts(top)).size() == 2 && !AppDriver.texts(top).contains("Ada Moreau");
            }
        }, 15000);
        assertEquals(Arrays.asList("Quarry Data", "Chloe Nguyen"), names(AppDriver.texts(top)));

        // the places screen's field searches venues and lists them all, with no show-more row
        final View venues = contextualSearch(app.launch(new Intent(nav, Places_GMap_Activity.class)), "o");
        // A single letter is typed here, while the main search returns nothing below three
        // characters.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.texts(venues).contains("Old Port Pavilion");
            }
        }, 15000);
        assertTrue(AppDriver.texts(venues).containsAll(Arrays.asList("Convention Centre", "Room A", "Room B", "Food Court", "Old Port Pavilion")));
        // No "Show …" row, such as "Show 1 more" from the main search, may appear in the places
        // list.
        assertFalse(AppDriver.texts(venues).toString(), AppDriver.texts(venues).toString().contains("Show "));
    }

    /**
     * Starts from the launcher without opening an event, so no user is signed in yet.
     */
    @Test
    public void j03MyEventsAfterLogin() {
        app.launch(Loader.class);
        MultiEventPickerMain_Activity picker = app.waitFor(MultiEventPickerMain_Activity.class, 10000);
        final MultiEventPickerMyEvents_F mine = fragment(picker, MultiEventPickerMyEvents_F.class);
        // Gives the My events page time to show its empty text for a signed-out user.
        app.pump(1000);
        assertEquals("Log in to see your events.", ((TextView) mine.getView().findViewById(R.id.empty_text)).getText().toString());
        // The page's extra button opens the login screen.
        mine.getView().findViewById(R.id.extra_button).performClick();
        Activity login = app.waitFor(AttendeeAuthentication_Activity.class, 10000);
        ((EditText) login.findViewById(R.id.username)).setText("carla");
        ((EditText) login.findViewById(R.id.password)).setText("carla123");
        login.findViewById(R.id.login).performClick();
        // Waits until the login screen has finished and the picker is top again.
        app.waitFor(MultiEventPickerMain_Activity.class, 10000);
        // the host brings the picker back to the front once the login screen is gone
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(picker);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(picker);
        // The user's events load from the backend after the resume, so the wait watches for one of
        // them.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return rows(mine.getListView()).contains("Demo Expo");
            }
        }, 10000);
        // only the events of the user logged in
        assertFalse(rows(mine.getListView()).contains("Demo Conference"));
        // a reply that is an error object, not a list, keeps the events
        mine.refreshCache(picker, "{\"error\":\"Service unavailable\"}");
        // The error reply is written first, then the cache is read back into the list; the event
        // still listed shows the reply did not replace the cached events.
        mine.loadCatalogFromCache(picker);
        assertTrue(rows(mine.getListView()).contains("Demo Expo"));
    }

    @Test
    public void j44DataExtensions() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Links");
        tap(tiles(nav), "FAQ");
        DataExtensionCategoryList_Activity groups = app.waitFor(DataExtensionCategoryList_Activity.class, 10000);
        // an "All" group first, then the groups of the section, with their counts
        List<String> shown = AppDriver.texts(groups.getWindow().getDecorView());
        // Other texts such as the title come before the list, so the slice starts at "All (2)"; if
        // that text were missing, indexOf would give -1 and subList would throw.
        assertEquals(Arrays.asList("All (2)", "Practical (2)"), shown.subList(shown.indexOf("All (2)"), shown.indexOf("All (2)") + 2));
        DataExtensionList_Activity items = clickRow(groups, "Practical (2)", DataExtensionList_Activity.class);
        app.pump(500);
        shown = AppDriver.texts(items.getWindow().getDecorView());
        // Both questions must be present and in that order within the group.
        assertTrue(shown.indexOf("Where do I get my badge?") < shown.indexOf("Is there Wi-Fi?"));
        assertFalse(shown.contains("Metro"));
        // a row with text and no link shows its text and opens nothing
        assertTrue(shown.contains("Badges are picked up at the entrance."));
        // Climbs from the question's text to the list row, which is what takes the click.
        View row = AppDriver.findText(items.getWindow().getDecorView(), "Is there Wi-Fi?");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // getNextStartedActivity is null when nothing was started, so the row opened no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void searchRanksNameMatchesFirstAndNeedsThreeCharacters() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Search");
        // equal scores go by name; the session matched only on its search column is held back
        List<String> work = search(nav, "work");
        // Both workshops score the same and so are sorted by name; the session matched only on its
        // search column sits behind the "Show 1 more" row.
        assertEquals(Arrays.asList("Workshop: business models", "Workshop: mobile UI", "Workshops"), names(work));
        assertTrue(work.contains("Show 1 more"));
        // Two characters and an empty query both leave the result list without rows.
        assertEquals(new ArrayList<String>(), search(nav, "da"));
        assertEquals(new ArrayList<String>(), search(nav, ""));
    }

    @Test
    public void tileOfUnknownTypeIsLeftOut() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Links");
        List<String> shown = rows(tiles(nav));
        // A known tile without analytics still shows, while the tile of an unknown type is
        // dropped.
        assertTrue(shown.contains("No analytics"));
        assertFalse(shown.contains("Hologram"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void wrongPasscodeKeepsTheEventClosed() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        nav.findViewById(R.id.row_menudrawer_pid).performClick();
        MultiEventPickerMain_Activity picker = app.waitFor(MultiEventPickerMain_Activity.class, 10000);
        MultiEventPickerCategory_Activity category = clickRow(picker, "Trade shows", MultiEventPickerCategory_Activity.class);
        PidDetails_Activity details = clickRow(category, "Demo Expo", PidDetails_Activity.class);
        details.findViewById(R.id.multievent_detail_launch_btn).performClick();
        app.pump(200);
        Dialog passcode = AppDriver.latestDialog();
        EditText field = (EditText) passcode.findViewById(R.id.txt_passcode);
        // Differs from the right code in case and digits.
        field.setText("expo25");
        ((AlertDialog) passcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.pump(1000);
        // A wrong code keeps the dialog open with the error set on the field rather than closing
        // it.
        assertTrue(passcode.isShowing());
        assertEquals(details.getString(R.string.error_passcode), String.valueOf(field.getError()));
        assertEquals(details, app.top());
        // The event's access flag stays unset; get's default false is what comes back.
        assertFalse(com.selbero.azimov.model.PrefsGlobal.getInstance(details).get("authdemo-expo", false));
    }

    /**
     * Types q into the main search and returns the shown texts of the result list.
     */
    private List<String> search(Navigation_Activity nav, String q) {
        app.pump(300);
        ((EditText) nav.findViewById(R.id.search_edit)).setText(q);
        // Advances the looper clock by 400 ms so messages posted with a delay after typing run
        // before the pump.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        app.pump(1000);
        return AppDriver.texts(fragment(nav, Search_List_F.class).getListView());
    }

    /** The titles of the result rows (R.id.name of sessions, the first line of the others). */
    private static List<String> names(List<String> texts) {
        List<String> out = new ArrayList<>();
        for (String t : texts) {
            if (t.matches("Data at scale|Quarry Data|Chloe Nguyen|Room A|Room B|Workshop.*|Networking evening")) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Names the fragments the tile put inside the content frame's fragment, then pops back to the
     * tiles.
     */
    private String tapForFragment(Navigation_Activity nav, String title) {
        tap(tiles(nav), title);
        app.pump(500);
        Fragment shown = nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // fragmentNames ends each name with a space, and marks a fragment not added with "(-)";
        // "WebView_F " trims to "WebView_F".
        String name = fragmentNames(shown.getChildFragmentManager().getFragments());
        nav.getSupportFragmentManager().popBackStackImmediate();
        return name.trim();
    }

    private Intent tapForIntent(Navigation_Activity nav, String title) {
        tap(tiles(nav), title);
        // Its own loop instead of pumpUntil, which would launch the started activity and take its
        // intent off the queue.
        long end = System.currentTimeMillis() + 10000;
        Intent i = null;
        while (i == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return i;
    }

    /**
     * Waits for more than one text, as a header row alone does not mean the tiles are loaded.
     */
    private ListView tiles(final Navigation_Activity nav) {
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                ActionLinks_F f = fragment(nav, ActionLinks_F.class);
                return f != null && f.getView() != null && rows(f.getListView()).size() > 1;
            }
        }, 10000);
        return fragment(nav, ActionLinks_F.class).getListView();
    }

    /**
     * Each row is built fresh with getView and is not attached to the list, so performClick runs
     * only a listener set on the row view itself.
     */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(R.id.title);
            if (t != null && title.contentEquals(t.getText())) {
                v.performClick();
                return;
            }
        }
        // A missing title fails the test at once rather than later on a null.
        throw new AssertionError("no tile " + title);
    }

    private static String fragmentNames(FragmentActivity a) {
        return fragmentNames(a.getSupportFragmentManager().getFragments());
    }

    private static String fragmentNames(List<Fragment> fs) {
        StringBuilder sb = new StringBuilder();
        names(fs, sb);
        return sb.toString();
    }

    /**
     * Appends each fragment's simple name, recursing into children; only fragments with a host are
     * asked for their child manager, which cannot be read before a fragment is attached.
     */
    private static void names(List<Fragment> fs, StringBuilder sb) {
        for (Fragment f : fs == null ? new ArrayList<Fragment>() : fs) {
            if (f != null) {
                sb.append(f.getClass().getSimpleName()).append(f.isAdded() ? "" : "(-)").append(' ');
                if (f.getHost() != null) {
                    names(f.getChildFragmentManager().getFragments(), sb);
                }
            }
        }
    }

    /**
     * Takes the first text in the drawer that matches, then climbs to the nearest ancestor with a
     * click listener.
     */
    private static void drawer(Activity activity, String title) {
        View row = null;
        for (TextView t : all(activity.findViewById(R.id.left_drawer), TextView.class)) {
            if (row == null && title.contentEquals(t.getText())) {
                row = t;
            }
        }
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * An empty list for a missing adapter lets wait conditions poll before the screen sets one.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only the view's own visibility is checked: rows built with getView are not attached to a
        // window, so isShown would be false for all of them.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Finds a row by its text under the activity's window, clicks it and waits up to 10 seconds
     * for a screen of class next; null if none comes.
     */
    private <T extends Activity> T clickRow(Activity activity, final String title, Class<T> next) {
        final View root = activity.getWindow().getDecorView();
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.findText(root, title) != null;
            }
        }, 10000);
        View row = AppDriver.findText(root, title);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        return app.waitFor(next, 10000);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        return fragment(activity.getSupportFragmentManager().getFragments(), cls);
    }

    /**
     * Depth first over added fragments; the first match wins, a parent before its children, and
     * null when none matches.
     */
    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            // The host check keeps the child manager from being read on an unattached fragment.
            T child = f.getHost() == null ? null : fragment(f.getChildFragmentManager().getFragments(), cls);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Types text in the screen's contextual search field; returns the layout that shows the results. */
    private View contextualSearch(Activity screen, String text) {
        // Lets the list screen build its action bar before its menu is searched.
        app.pump(500);
        clickMenu(screen, "Search");
        app.pump(300);
        ((EditText) screen.findViewById(R.id.collapsible_edittext)).setText(text);
        // Lets delayed filtering after typing run before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // The results layout is returned so callers can poll its texts.
        return screen.findViewById(R.id.layout_top);
    }

    /**
     * Clicks the action-bar item whose title equals title exactly.
     */
    private static void clickMenu(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        for (ActionMenuItemView item : all(root, ActionMenuItemView.class)) {
            if (title.equals(String.valueOf(item.getItemData().getTitle()))) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Every view of the class under v, v included, depth first, whether shown or not.
     */
    private static <T> List<T> all(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
            }
        }
        return out;
    }
}
