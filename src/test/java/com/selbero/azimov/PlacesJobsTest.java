/*
 * Robolectric UI tests that drive the app through an AppDriver. Each test opens the "Demo
 * Conference" event, reaches screens through drawer rows, and then waits by pumping the main
 * looper until the expected texts, map markers, maps or activities appear. Each wait is followed
 * by an assertion, so a timeout fails with a view dump or a list of marker titles. setUp makes the
 * device look like it has the Play Store, Google Maps and OpenGL ES 2, and tearDown stops the
 * driver. The helpers share two fields: app, which is fresh for each test, and nav, which each
 * test must set before calling drawerRow or tab.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selbero.azimov.util.MapOverlaysUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    private AppDriver app;
    /**
     * The activity that drawerRow and tab search. Tests reassign it after a recreate, because the
     * old instance no longer shows the screen.
     */
    private Navigation_Activity nav;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // the device has the Play Store, Google Maps and OpenGL ES 2, which the map screen needs
        Context c = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.android.vending", "com.google.android.apps.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Registering the PackageInfo with the shadow package manager makes the package report
            // as installed.
            shadowOf(c.getPackageManager()).installPackage(info);
        }
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 means ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void j19VenueMap() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Map"));
        final GoogleMap map = waitForMap();
        // the Downtown region's venues, and its tiles downloaded and unzipped from the backend
        waitForMarkers(map, "Convention Centre", "Food Court", "Room A", "Room B");
        // Waits for the region's single tile overlay, which is added once the downloaded tiles are
        // in place.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return map.getTileOverlays().size() == 1;
            }
        }, 10000);
        // Tiles for zoom level 16 of the Downtown region are expected under the overlays folder at
        // downtown/16.
        File folder = new File(MapOverlaysUtils.getOverlaysFolder(nav), "downtown/16");
        assertTrue(folder.list().length > 0);
        assertTrue(AppDriver.texts(screen()).containsAll(java.util.Arrays.asList("Downtown - Convention Centre area", "Change map")));

        // the category filter narrows the pins
        tap(AppDriver.findText(screen(), "FILTERS"));
        PlacesFilters_Activity filters = app.waitFor(PlacesFilters_Activity.class, 10000);
        // The filter screen shows the region heading in upper case next to the category names.
        waitForText("DOWNTOWN - CONVENTION CENTRE AREA", "Food");
        tap(AppDriver.findText(screen(), "Food"));
        tap(filters.findViewById(R.id.apply_btn));
        // Applying the filters returns to the navigation activity, where the same map instance now
        // holds only the Food pins.
        app.waitFor(Navigation_Activity.class, 10000);
        waitForMarkers(map, "Food Court");

        // switching the region shows its venue only
        tap(nav.findViewById(R.id.map_header_change));
        // dialogRoot pumps for a second first, so the region picker dialog has time to show.
        tap(AppDriver.findText(dialogRoot(), "Old Port"));
        waitForMarkers(map, "Old Port Pavilion");

        // a marker's info window opens its venue
        map.clickInfoWindow(map.getMarkers().get(0));
        waitForText("Networking evening by the river.");
        assertTrue(AppDriver.texts(screen()).contains("Old Port Pavilion"));
    }

    @Test
    public void j18Index() {
        nav = app.openEvent("Demo Conference");
        // the index categories, and a category's entries under the top filter tabs
        tap(drawerRow("Speakers"));
        waitForText("Exhibitors");
        tap(AppDriver.findText(screen(), "Exhibitors"));
        waitForText("Quarry Data");
        assertTrue(AppDriver.texts(screen()).containsAll(java.util.Arrays.asList("Northwind Labs", "Conference", "Expo")));
        assertTrue(!AppDriver.texts(screen()).contains("Ada Moreau"));

        // the list under its top filter tabs comes back after a rotation
        nav = (Navigation_Activity) app.recreateTop();
        waitForText("Quarry Data", "Northwind Labs", "Expo");

        // an entry's details: its members and data extensions
        tap(AppDriver.findText(screen(), "Northwind Labs"));
        waitForText("Ada Moreau", "Booth 12", "Website", "Phone");
        // in the index pager, which pages through the list's entries
        boolean paged = false;
        // The entry's details are hosted as child fragments of the content_frame fragment; |=
        // records whether any of them is the index pager.
        for (Fragment f : nav.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            paged |= f instanceof com.selbero.azimov.fragments.IndexListPager_F;
        }
        assertTrue(paged);

        // a member's details list the sessions
        tap(AppDriver.findText(screen(), "Ada Moreau"));
        waitForText("Opening keynote", "Workshop: mobile UI", "Ada builds offline-first apps.", "Twitter");
    }

    @Test
    public void j20MyPin() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Map"));
        GoogleMap map = waitForMap();
        waitForMarkers(map, "Convention Centre", "Food Court", "Room A", "Room B");
        // drop a pin at the map's centre: it is stored
        tap(AppDriver.findText(screen(), "ADD PIN"));
        // A pin dropped without a name takes this default label, which is also how it is found
        // among the markers below.
        String label = nav.getString(R.string.default_map_pin_label);
        waitForMarkers(map, "Convention Centre", "Food Court", "Room A", "Room B", label);
        com.selbero.azimov.model.PersistentStorage storage = new com.selbero.azimov.model.PersistentStorage();
        storage.open(nav);
        android.database.Cursor c = storage.userLocationsCursor();
        // Exactly one stored user location is expected after a single ADD PIN.
        assertEquals(1, c.getCount());
        c.close();
        storage.close();

        // share it: the text carries the app's pin link
        Marker pin = null;
        // Keeps the last marker whose title equals the default label.
        for (Marker m : map.getMarkers()) {
            pin = label.equals(m.getTitle()) ? m : pin;
        }
        map.clickInfoWindow(pin);
        // Clicking the pin's info window opens an AlertDialog; item 0 is taken as the share
        // option.
        android.widget.ListView options = ((android.app.AlertDialog) AppDriver.latestDialog()).getListView();
        options.performItemClick(null, 0, 0);
        // getNextStartedActivity consumes the started intent, a chooser that wraps the ACTION_SEND
        // intent in EXTRA_INTENT.
        android.content.Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        sent = sent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(android.content.Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("azimov://pin/"));

        // opening the link through Loader shows the pin on the map, and stores it
        storage.open(nav);
        // Clearing the stored pins first means a pin marker shown after the launch can only come
        // from the link.
        storage.removeAllUserLocations();
        storage.close();
        // A final copy for the anonymous condition, which waits for a new Navigation_Activity
        // instance rather than the first one.
        final Navigation_Activity first = nav;
        app.launch(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .setClass(nav, Loader.class));
        // A longer 30 s limit, since the launch goes through Loader before the navigation activity
        // opens.
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return app.top() instanceof Navigation_Activity && app.top() != first;
            }
        }, 30000);
        // waitForMap searches app.top(), which is now the new activity, so this is a different map
        // from the first one.
        GoogleMap shared = waitForMap();
        waitForMarkers(shared, "Convention Centre", "Food Court", "Room A", "Room B", label);
    }

    @Test
    public void j21Venues() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Venues"));
        waitForText("Halls", "Food");
        // two headers, "All" and the four categories
        assertEquals(7, AppDriver.find(screen(), android.widget.ListView.class).getCount());
        // each category counts its venues
        List<String> counts = new ArrayList<>();
        // Column 1 holds the category's venue count and column 2 its name; the rows come back in
        // name order, as the expected string shows.
        android.database.Cursor c = com.selbero.azimov.model.VenueCategory.venueCategoriesCursor(nav, false);
        while (c.moveToNext()) {
            counts.add(c.getString(2) + "=" + c.getInt(1));
        }
        c.close();
        // The counts total 6, while Food Court, Room A and Room B are children of the Convention
        // Centre.
        assertEquals("[Food=1, Halls=3, Parking=0, Rooms=2]", counts.toString());
        tap(AppDriver.findText(screen(), "Halls"));
        waitForText("Old Port Pavilion");
        tap(AppDriver.findText(screen(), "Convention Centre"));
        // address, phone, web link, the sessions held there and its rooms
        waitForText("ADD TO MY FAVORITES", "Workshops", "Room A", "Room B", "Food Court",
                "1001 Place Jean-Paul-Riopelle\nMontreal, QC\nCanada, H2Z 1H5", "PHONE", "WEBSITE");

        // directions go to a maps app as a VIEW intent
        clickable(AppDriver.findText(screen(), "Directions")).performClick();
        // peekNextStartedActivity leaves the intent queued. A chooser is unwrapped, so both a
        // direct intent and a wrapped intent pass.
        android.content.Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (android.content.Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        }
        assertEquals(android.content.Intent.ACTION_VIEW, sent.getAction());
        // The data string is also the failure message, so a wrong location shows the URI that was
        // actually sent.
        assertTrue(sent.getDataString(), sent.getDataString().contains("45.504"));
    }

    /** The second top filter tab lists its entries; an entry starred from its details is stored as a favourite. */
    @Test
    public void j18SecondTabAndFavourite() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Speakers"));
        waitForText("Exhibitors");
        tap(AppDriver.findText(screen(), "Speakers"));
        waitForText("All Speakers");
        tap(AppDriver.findText(screen(), "All Speakers"));
        // Index 1 selects the second tab. The returned page view limits the next search to that
        // tab.
        View conference = tab(1, "Ada Moreau", "Bruno Tanaka", "Chloe Nguyen");
        tap(AppDriver.findText(conference, "Ada Moreau"));
        waitForText("Ada builds offline-first apps.");
        tap(AppDriver.findText(screen(), "ADD TO MY FAVORITES"));
        waitForText("ADDED TO MY FAVORITES");
        assertTrue(com.selbero.azimov.model.userData.IndexFavorites.isFavorite(nav, 1));
    }

    /** The pins follow the camera: a venue shows within the visible bounds and its zoom range. */
    @Test
    public void mapPinsFollowBoundsAndZoom() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Map"));
        GoogleMap map = waitForMap();
        waitForMarkers(map, "Convention Centre", "Food Court", "Room A", "Room B");
        // the rooms show from zoom 16 only
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(45.5040, -73.5610), 15));
        // At zoom 15 the room pins drop out and only the two others remain.
        waitForMarkers(map, "Convention Centre", "Food Court");
        // venues outside the visible bounds get no pin
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(45.5075, -73.5540), 16));
        // An empty expected list means the camera must leave no markers at all.
        waitForMarkers(map);
        // zooming out past the region's minimum (14) is brought back to it
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(45.5040, -73.5610), 10));
        // A fixed pump, not a condition, gives the camera time to be clamped; the zoom is then
        // checked within 0.01.
        app.pump(500);
        assertEquals(14f, map.getCameraPosition().zoom, 0.01);
    }

    /** A venue without coordinates is listed but gets no pin and no directions; a category with no top-level venues lists none. */
    @Test
    public void venueWithoutCoordinatesAndEmptyCategory() {
        nav = app.openEvent("Demo Conference");
        tap(drawerRow("Map"));
        waitForMarkers(waitForMap(), "Convention Centre", "Food Court", "Room A", "Room B");

        tap(drawerRow("Venues"));
        waitForText("Parking");
        tap(AppDriver.findText(screen(), "Parking"));
        // Parking has no venues, so after a fixed wait the list must hold just a single row.
        app.pump(2000);
        assertEquals(1, AppDriver.find(screen(), android.widget.ListView.class).getCount());

        // venue lists hold top-level venues only: the Rooms entry lists the three (no category), the Rooms category none
        tap(drawerRow("Rooms"));
        waitForText("Convention Centre", "Old Port Pavilion");
        // Four rows: the three top-level venues listed in the comment above, plus one more row.
        assertEquals(4, AppDriver.find(screen(), android.widget.ListView.class).getCount());
        tap(drawerRow("Venues"));
        waitForText("Halls");
        // Index 6 is the last of the seven rows, so scrolling there lays out the Rooms row for
        // findText.
        AppDriver.find(screen(), android.widget.ListView.class).setSelection(6);
        waitForText("Rooms");
        tap(AppDriver.findText(screen(), "Rooms"));
        app.pump(2000);
        assertEquals(1, AppDriver.find(screen(), android.widget.ListView.class).getCount());

        tap(drawerRow("Venues"));
        waitForText("Halls");
        tap(AppDriver.findText(screen(), "Halls"));
        waitForText("Old Port Pavilion");
        android.widget.ListView list = AppDriver.find(screen(), android.widget.ListView.class);
        // Scrolls to the last row so that "Online stage" is bound to a view before it is looked
        // up.
        list.setSelection(list.getCount() - 1);
        waitForText("Online stage");
        tap(AppDriver.findText(screen(), "Online stage"));
        waitForText("Streamed talks", "NOTES");
        // A venue without coordinates gets no Directions action on its details page.
        assertTrue(!AppDriver.texts(screen()).contains("Directions"));
    }

    // ------------------------------------------------------------------ helpers

    private void waitForText(String... text) {
        // Every text must be present at the same time. The assertion after the wait reports a dump
        // of the screen if the wait ran out.
        final List<String> all = java.util.Arrays.asList(text);
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.texts(screen()).containsAll(all);
            }
        }, 15000);
        assertTrue(AppDriver.dump(screen()), AppDriver.texts(screen()).containsAll(all));
    }

    /** Selects a top filter tab through its TabHost (the host's TabHost gives its tab labels no taps) and waits for the texts on its page. */
    private View tab(int i, String... text) {
        // Takes the first child fragment of content_frame as the tabs pager; a different fragment
        // there fails the cast.
        final com.selbero.azimov.fragments.TabsPager_F pager = (com.selbero.azimov.fragments.TabsPager_F) nav.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments().get(0);
        AppDriver.find(pager.getView(), android.widget.TabHost.class).setCurrentTab(i);
        final List<String> all = java.util.Arrays.asList(text);
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                // Only the current page's view is checked, so texts on other tabs do not satisfy
                // the wait.
                return AppDriver.texts(pager.getCurrentFragment().getView()).containsAll(all);
            }
        }, 15000);
        View page = pager.getCurrentFragment().getView();
        assertTrue(AppDriver.dump(page), AppDriver.texts(page).containsAll(all));
        return page;
    }

    private View screen() {
        // Follows app.top(), so after an activity switch it reads the new window, unlike nav.
        return app.top().getWindow().getDecorView();
    }

    private static View clickable(View v) {
        // Climbs from a label to its nearest clickable ancestor. If none is clickable, the topmost
        // view in the chain is returned.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void tap(View v) {
        clickable(v).performClick();
        // The pump after each click lets the work posted by the click run before the next step.
        app.pump(500);
    }

    private View dialogRoot() {
        app.pump(1000);
        // Uses the most recently shown dialog and fails right away if there is none.
        Dialog d = AppDriver.latestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    /** The drawer row with that title (the drawer is closed, so its rows are not shown). */
    private View drawerRow(String title) {
        // findAny walks the whole view tree whether or not views are shown, which is why closed
        // drawer rows can be found. The first depth-first match is used.
        View row = findAny(nav.getWindow().getDecorView(), title);
        // The first ancestor tagged with an Integer is taken as the row.
        while (!(row.getTag() instanceof Integer)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View findAny(View v, String text) {
        // The match ignores case, so "Map" also finds a label shown as "MAP".
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findAny(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private GoogleMap waitForMap() {
        // A one-element array lets the anonymous condition pass the found map out.
        final GoogleMap[] map = new GoogleMap[1];
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                // The search is repeated on each check, because the map fragment and its map may
                // show up only after later pumps.
                map[0] = findMap(((FragmentActivity) app.top()).getSupportFragmentManager());
                return map[0] != null;
            }
        }, 10000);
        assertNotNull(map[0]);
        return map[0];
    }

    private static GoogleMap findMap(FragmentManager fm) {
        // A null fragment list counts as empty. The search recurses into each fragment's child
        // manager and skips null entries.
        for (Fragment f : fm.getFragments() == null ? Collections.<Fragment>emptyList() : fm.getFragments()) {
            GoogleMap m = f instanceof SupportMapFragment ? ((SupportMapFragment) f).getMap()
                    : f != null ? findMap(f.getChildFragmentManager()) : null;
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        // Iterates over a copy of the marker list.
        for (Marker m : new ArrayList<>(map.getMarkers())) {
            out.add(m.getTitle());
        }
        // Sorting lets the caller compare titles regardless of marker order; duplicate titles
        // still count.
        Collections.sort(out);
        return out;
    }

    private void waitForMarkers(final GoogleMap map, String... expected) {
        final List<String> want = new ArrayList<>();
        Collections.addAll(want, expected);
        // The expected titles are sorted the same way; for example ("Room B", "Food Court")
        // becomes [Food Court, Room B]. A match must be exact, so an extra or a missing marker
        // keeps the wait going.
        Collections.sort(want);
        app.pumpUntil(new AppDriver.Condition() {
            public boolean holds() {
                return titles(map).equals(want);
            }
        }, 10000);
        // After a timeout this shows the expected and actual title lists side by side.
        assertEquals(want, titles(map));
    }
}
