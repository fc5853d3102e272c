/*
 * End-to-end Robolectric tests of the gallery, media, feed, web page, about and minor screens,
 * each driven from the app's start by a fresh AppDriver. A test opens the demo event, taps drawer
 * rows, and runs the main looper until a condition on the views or the backend database holds.
 * Backend rows are read and changed with AppDriver.state SQL, so a test can make the server refuse
 * a request and then undo that. Helpers at the end find rows by text, wait for views in the
 * content frame, feed the photo form a camera result, and catch intents started for other apps,
 * unwrapping choosers.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.selbero.azimov.fragments.GenericMap_F;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AdGallery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery, media, feeds, web pages, about and the minor screens (J36-J42, J45), run
 * from the app's start against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /**
     * The base URL the app is expected to load from. Page and media URLs are compared against it
     * exactly.
     */
    private static final String HOST = "http://localhost:" + AppDriver.PORT;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so each test starts with its own driver and
        // backend.
        app.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j36PhotoGalleryPagerAndRating() throws Exception {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "Photos");
        final GridView grid = waitView(nav, GridView.class);
        // The photo feed loads in the background, so the grid's adapter is polled until it holds
        // both seeded photos.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        }, 10000));
        // recent first: the newest photo leads; the pager opens on the tapped one
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.pump(1000);
        final ViewPager pager = waitView(nav, ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        List<String> texts = AppDriver.texts(pager);
        assertTrue(texts.toString(), texts.contains("Keynote crowd"));
        assertEquals(5, ((RatingBar) pager.findViewById(R.id.averageRatingBar)).getRating(), 0);
        RatingBar mine = (RatingBar) pager.findViewById(R.id.myRatingBar);
        // a rating the server refuses (it answers -1 for a photo it no longer has) keeps the bar open
        AppDriver.state("UPDATE photos SET id = 99 WHERE id = 2");
        // setRating reports a change as not from the user, so the listener is then called by hand
        // with fromUser true, as a touch would.
        mine.setRating(4);
        mine.getOnRatingBarChangeListener().onRatingChanged(mine, 4, true);
        // A final alias, so the anonymous condition below can read the bar.
        final RatingBar bar = mine;
        // A refused rating is expected to reset the bar to 0 and enable it again.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return bar.isEnabled() && bar.getRating() == 0;
            }
        }, 10000));
        // The extra pump and re-check show that the bar stays enabled rather than being enabled
        // only for a moment.
        app.pump(500);
        assertTrue(bar.isEnabled());
        assertTrue(AppDriver.texts(pager).contains(nav.getString(R.string.social_photo_please_rate)));
        // Local storage must hold no rating (0) for photo 2 after the refusal.
        PersistentStorage storage = new PersistentStorage();
        storage.open(nav);
        assertEquals(0, storage.ratingForImage("2"));
        storage.close();
        // Restores the photo's id so the next rating reaches a photo the server has.
        AppDriver.state("UPDATE photos SET id = 2 WHERE id = 99");
        // rating the shown photo: sent to the server, then stored
        mine.setRating(3);
        mine.getOnRatingBarChangeListener().onRatingChanged(mine, 3, true);
        // Waits for the server to store the new vote, leaving out the seeded vote by user 'seed'.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT rating FROM ratings WHERE photo_id = 2 AND user_id <> 'seed'").contains("3");
            }
        }, 10000));
        app.pump(500);
        storage.open(nav);
        assertEquals(3, storage.ratingForImage("2"));
        storage.close();
        // Once a rating succeeds, the bar stays disabled for that photo.
        assertFalse(mine.isEnabled());

        // popular first: after the seed vote on the newest photo drops, the older one leads
        AppDriver.state("UPDATE ratings SET rating = 1 WHERE photo_id = 2 AND user_id = 'seed'");
        tap(nav, "Photos");
        final GridView byRating = waitView(nav, GridView.class);
        // Opens the sort dialog. Item 1 of its list is taken as the by-rating order, which the
        // condition below checks through the leading title.
        AppDriver.findText(nav.getWindow().getDecorView(), "Sort").performClick();
        ((android.app.AlertDialog) AppDriver.latestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return byRating.getAdapter() != null && byRating.getAdapter().getCount() == 2
                        && "Registration desk".equals(((org.raltanix.rss.RSSItem) byRating.getAdapter().getItem(0)).getTitle());
            }
        }, 10000));
    }

    @Test
    public void j37PostAPhotoThenInGallery() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "Post a photo");
        fillAndPost(nav, "Closing party");
        // The row must carry the form's email and a non-null image, and belong to the demo event's
        // pid, before the post counts as stored.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.state("SELECT author, email FROM photos WHERE title = 'Closing party' AND pid = 'demo-event' AND image IS NOT NULL")
                        .contains("dana@localhost");
            }
        }, 10000));
        app.pump(500);
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).toString().contains("Success"));
        AppDriver.latestDialog().dismiss();
        tap(nav, "Photos");
        final GridView grid = waitView(nav, GridView.class);
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Two seeded photos plus the one just posted make 3.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
            }
        }, 10000));
        // Newest first, so the first cell is the photo just posted.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.pump(1000);
        assertTrue(AppDriver.texts(waitView(nav, ViewPager.class)).contains("Closing party"));
    }

    @Test
    public void j38LocalGalleryAndSlideshow() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "Local gallery");
        Activity gallery = app.waitFor(LocalGallery_Activity.class, 10000);
        Gallery g = AppDriver.find(gallery.getWindow().getDecorView(), Gallery.class);
        assertEquals(3, g.getAdapter().getCount());
        // Builds the last cell's view directly. A non-null drawable shows the local image was
        // decoded.
        assertNotNull(((ImageView) g.getAdapter().getView(2, null, g)).getDrawable());
        gallery.finish();
        tap(nav, "Slideshow");
        Activity slides = app.waitFor(Slideshow_Activity.class, 10000);
        final ViewPager pager = AppDriver.find(slides.getWindow().getDecorView(), ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Waits until the pager has moved to page 2 and an ImageView inside it has a drawable.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                ImageView shown = AppDriver.find(pager, ImageView.class);
                return pager.getCurrentItem() == 2 && shown != null && shown.getDrawable() != null;
            }
        }, 10000));
    }

    @Test
    public void j39VideoFileYoutubeListAndFallback() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // a video file goes to the player
        Intent file = new Intent(nav, WebView_Activity.class).putExtra(WebView_F.EXTRA_URL, HOST + "/media/keynote.mp4");
        app.launch(file);
        Activity player = app.waitFor(VideoPlayer_Activity.class, 10000);
        VideoView video = AppDriver.find(player.getWindow().getDecorView(), VideoView.class);
        assertEquals(HOST + "/media/keynote.mp4", shadowOf(video).getVideoURIString());
        player.finish();

        // the YouTube list from the feed; a picked video goes to YouTube
        tap(nav, "Videos");
        Activity videos = app.waitFor(YoutubeVideoList_Activity.class, 10000);
        final View root = videos.getWindow().getDecorView();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                ListView l = AppDriver.find(root, ListView.class);
                return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2;
            }
        }, 10000));
        ListView list = AppDriver.find(root, ListView.class);
        // Rows are rebuilt from the adapter, so position 1 is the feed's second video.
        assertEquals("Expo walkthrough", title(list, 1));
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("https://www.youtube.com/watch?v=ExpoWalk001", unwrap(awaitExternal()).getDataString());
        videos.finish();

        // a YouTube tile: a web page while the player is unavailable, the player once it is there
        tap(nav, "Links");
        app.pump(1000);
        row(content(nav, ListView.class), "Keynote on YouTube").performClick();
        app.pump(1000);
        // While the service is missing, the tile falls back to loading the video's watch page in
        // the web view.
        assertEquals("https://www.youtube.com/watch?v=KeynoteDemo", shadowOf(waitView(nav, WebView.class)).getLastLoadedUrl());
        tap(nav, "Links");
        app.pump(1000);
        // The YouTube service result is static, so it is set for this part only and reset to
        // SERVICE_MISSING in finally. That way a failure here cannot leave the player available
        // for later tests.
        YouTubeApiServiceUtil.setServiceResult(YouTubeInitializationResult.SUCCESS);
        try {
            row(content(nav, ListView.class), "Keynote on YouTube").performClick();
            Intent play = awaitExternal();
            assertEquals("KeynoteDemo", play.getStringExtra("video_id"));
        } finally {
            YouTubeApiServiceUtil.setServiceResult(YouTubeInitializationResult.SERVICE_MISSING);
        }
    }

    @Test
    public void j39QuickPlayOfASessionsVideoAndMusic() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        final View root = nav.getWindow().getDecorView();
        // The schedule loads over the network, so this waits up to 15 s, advancing the clock so
        // the list lays out.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, "Opening keynote") != null;
            }
        }, 15000));
        row(root, "Opening keynote").performClick();
        // the keynote's one video plays full screen, turned sideways
        app.page(root, "Opening keynote").findViewById(R.id.header_play).performClick();
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                WebView w = content(nav, WebView.class);
                return w != null && (HOST + "/media/keynote.mp4").equals(shadowOf(w).getLastLoadedUrl());
            }
        }, 10000));
        // Playing full screen also asks for landscape orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, nav.getRequestedOrientation());
        // back on the keynote, a related session's music plays in the now-playing bar
        nav.onBackPressed();
        String music = HOST + "/media/intro.mp3";
        // Robolectric's media player needs media info registered for a data source before it can
        // prepare it. Here the source is 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Opens a related session from the keynote's page, then plays its header media.
        row(app.page(root, "Opening keynote"), "Data at scale").performClick();
        app.page(root, "Data at scale").findViewById(R.id.header_play).performClick();
        final View bar = nav.findViewById(R.id.now_playing);
        // The now-playing bar and its play/pause control must both be shown.
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return bar.isShown() && bar.findViewById(R.id.now_playing_play_pause).isShown();
            }
        }, 10000));
        assertEquals("Data at scale", ((TextView) bar.findViewById(R.id.now_playing_title)).getText().toString());
    }

    @Test
    public void j40RssFeedListedAndItemOpened() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "News");
        // waitList fails unless exactly two items are listed.
        final ListView list = waitList(nav, 2);
        assertEquals("Keynote crowd", title(list, 0));
        assertEquals("Registration desk", title(list, 1));
        // Clicking the second item opens its link (live/1) in the web view inside the app.
        list.getAdapter().getView(1, null, list).performClick();
        app.pump(1000);
        WebView web = waitView(nav, WebView.class);
        assertEquals(HOST + "/event/demo/demo-event/live/1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void j41WebPagesBundledPdfSchemeAndToken() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "Website");
        WebView web = waitView(nav, WebView.class);
        // The Website row loads the event's about page from the backend.
        assertEquals(HOST + "/event/demo/about", shadowOf(web).getLastLoadedUrl());
        tap(nav, "Venue guide");
        web = waitView(nav, WebView.class);
        // The Venue guide is served from the bundled assets, not the backend.
        assertEquals("file:///android_asset/html/venue_guide.html", shadowOf(web).getLastLoadedUrl());

        // a PDF link is downloaded and handed to a viewer; an app-scheme link goes out as is
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOST + "/media/floorplan.pdf");
        Intent pdf = awaitExternal();
        assertEquals("application/pdf", pdf.getType());
        // The viewer gets a local file path that keeps the .pdf ending.
        assertTrue(pdf.getData().getPath().endsWith(".pdf"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "demo-event://schedule");
        Intent scheme = unwrap(awaitExternal());
        assertEquals("demo-event://schedule", scheme.getDataString());

        // the token goes only to the host of the page that was opened with it
        Intent withToken = new Intent(nav, WebView_Activity.class);
        withToken.putExtra(WebView_F.EXTRA_URL, HOST + "/account/home");
        withToken.putExtra(WebView_F.EXTRA_AUTH_TOKEN, "Bearer t0ken");
        WebView_Activity page = app.launch(withToken);
        app.pump(500);
        WebView w = AppDriver.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(HOST + "/account/home", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, HOST + "/account/tickets");
        // A link on the same host is loaded with the token as its Authorization header.
        assertEquals("Bearer t0ken", shadowOf(w).getLastAdditionalHttpHeaders().get("Authorization"));
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://example.org/other");
        // A link to another host loads with no extra headers, so the token never goes there.
        assertEquals("http://example.org/other", shadowOf(w).getLastLoadedUrl());
        assertNull(shadowOf(w).getLastAdditionalHttpHeaders());
    }

    @Test
    public void j42AboutPreferencesAndIntents() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "About");
        // The about list must have exactly 7 rows.
        ListView list = waitList(nav, 7);
        List<String> rows = new ArrayList<>();
        // Every non-empty text of every row is gathered depth-first, so the footer text comes
        // last.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            allTexts(list.getAdapter().getView(i, null, list), rows);
        }
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("App preferences", "Rate this app",
                "Tell a friend", "Send feedback")));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Event guide content served by the local backend replacement."));

        row(list, "Tell a friend").performClick();
        Intent share = unwrap(awaitExternal());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Have a look at this event guide", share.getStringExtra(Intent.EXTRA_SUBJECT));
        row(list, "Send feedback").performClick();
        Intent mail = unwrap(awaitExternal());
        assertEquals("feedback@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        row(list, "Rate this app").performClick();
        Intent rate = unwrap(awaitExternal());
        // Rating goes to the market details page for the app's own package id.
        assertEquals("market://details?id=com.selbero.azimov", rate.getDataString());

        // preferences: push off and on again through the push stand-in
        row(list, "App preferences").performClick();
        AppPreferences_Activity prefs = app.waitFor(AppPreferences_Activity.class, 10000);
        ListView pl = prefs.getListView();
        // Push is switched on first, so the click below toggles from a known state.
        PushManager.enablePush();
        pl.performItemClick(pl.getAdapter().getView(0, null, pl), 0, 0);
        // The preference defaults to true here, so a false value means the click stored it as off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("pref_airmail_enabled", true));
        assertFalse(PushManager.shared().isPushEnabled());
        pl.performItemClick(pl.getAdapter().getView(0, null, pl), 0, 0);
        assertTrue(PushManager.shared().isPushEnabled());
    }

    @Test
    public void j45MyDetails() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        tap(nav, "Login");
        Activity login = app.waitFor(AttendeeAuthentication_Activity.class, 10000);
        ((TextView) login.findViewById(R.id.username)).setText("alice");
        ((TextView) login.findViewById(R.id.password)).setText("alice123");
        // Logs in with the seeded attendee. Success is when navigation is back on top and the
        // attendee database exists.
        login.findViewById(R.id.login).performClick();
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() instanceof Navigation_Activity && com.selbero.azimov.services.AttendeeApi.getInstance().isDBPresent(app.top());
            }
        }, 15000));
        tap(app.top(), "My details");
        final Activity mine = app.waitFor(MyDetails_Activity.class, 10000);
        // Finds the details page by the attendee's name and checks its job line, edit action and
        // group.
        View details = app.page(mine.getWindow().getDecorView(), "Alice Martin");
        assertTrue(AppDriver.texts(details).containsAll(java.util.Arrays.asList("Developer, Northwind Labs", "Edit profile", "Developers")));
    }

    @Test
    public void j45GenericMap() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // the generic map, as the drawer opens it
        tap(nav, "Point on map");
        Activity map = app.waitFor(GenericMap_Activity.class, 10000);
        // The drawer's map row opens an activity whose R.id.layout holds a GenericMap_F.
        assertTrue(((FragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.layout) instanceof GenericMap_F);
        assertNotNull(map.findViewById(R.id.mapfragment_layout));
    }

    @Test
    public void j45AdBannerOverTheSchedule() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        final View root = nav.getWindow().getDecorView();
        // the banner shows over the schedule; the day's first row stays in view below it
        assertTrue(until(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                AdGallery ads = AppDriver.find(root, AdGallery.class);
                return ads != null && ads.getHeight() > 0 && AppDriver.findText(root, "Opening keynote") != null;
            }
        }, 15000));
        AdGallery ads = AppDriver.find(root, AdGallery.class);
        View row = AppDriver.findText(root, "Opening keynote");
        // Climbs from the title text to the row that is a direct child of the ListView.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        // Takes the list's first event_row, which is the row the layout must leave room above.
        row = list.findViewById(R.id.event_row);
        int[] banner = new int[2];
        int[] under = new int[2];
        ads.getLocationOnScreen(banner);
        list.getLocationOnScreen(under);
        // it lies over the list's top, whose first rows make room for it
        assertEquals(under[1], banner[1]);
        // The first event row starts exactly one banner height down, so nothing under the banner
        // is an event row.
        assertEquals(ads.getHeight(), row.getTop());
        assertTrue(row.getBottom() <= list.getHeight());
        // a tapped banner opens its sponsor's page (the banners take turns: either sponsor)
        ads.getCurrentView().performClick();
        app.pump(1000);
        String page = shadowOf(waitView(nav, WebView.class)).getLastLoadedUrl();
        // HOST is quoted so its dots and colon match literally. Either sponsor 1 or 2 may be
        // showing.
        assertTrue(page, page.matches(java.util.regex.Pattern.quote(HOST) + "/event/demo/sponsor/[12]"));
    }

    // ------------------------------------------------------------------ rules

    /** A feed that fails to load leaves the list empty, and the screen usable. */
    @Test
    public void feedThatFailsToLoad() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        Intent feed = new Intent(nav, RssFeed_Activity.class);
        // The extra is set under its full key name, pointing at a path the backend does not serve.
        feed.putExtra("com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL", HOST + "/no/such/feed.xml");
        Activity rss = app.launch(feed);
        app.pump(3000);
        ListView list = AppDriver.find(rss.getWindow().getDecorView(), ListView.class);
        // No list, no adapter or an empty adapter all count as an empty feed.
        assertTrue(list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0);
        assertFalse(rss.isFinishing());
    }

    /**
     * An upload the server fails tells so, and gives the form back; so does one it refuses with
     * "-1" (and HTTP 200).
     */
    @Test
    public void uploadRefusedByServer() throws Exception {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // With the table renamed, the backend cannot store the upload and reports a failure.
        AppDriver.state("ALTER TABLE photos RENAME TO photos_closed");
        tap(nav, "Post a photo");
        // The submit button is read before posting, because the check after the error waits on
        // this same view.
        final TextView submit = (TextView) content(nav, View.class).findViewById(R.id.submitBtn);
        fillAndPost(nav, "Refused");
        untilFormBackWithError(submit);
        // After the error the title field is expected to be empty.
        assertEquals("", ((TextView) content(nav, View.class).findViewById(R.id.titleTxt)).getText().toString());
        AppDriver.latestDialog().dismiss();

        app.backend.stop();
        final List<String> asked = new ArrayList<>();
        HttpServer refusing = null;
        // Up to 51 tries to bind the port, 100 ms apart. The last failure is rethrown.
        for (int i = 0; refusing == null; i++) {
            try {
                refusing = HttpServer.create(new InetSocketAddress(AppDriver.PORT), 0);
            } catch (java.net.BindException e) {
                // the stopped backend may not have let go of the port yet
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Answers every upload with HTTP 200 and a 2-byte body, "-1", and records the request
        // method so the test can count requests.
        refusing.createContext("/iphone_processor.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                asked.add(ex.getRequestMethod());
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("-1".getBytes("UTF-8"));
                ex.close();
            }
        });
        refusing.start();
        try {
            fillAndPost(nav, "Refused");
            // Exactly one request must reach the server before the form is given back.
            assertTrue(app.pumpUntil(new AppDriver.Condition() {
                @Override
                public boolean holds() {
                    return asked.size() == 1;
                }
            }, 10000));
            untilFormBackWithError(submit);
        } finally {
            // stop(0) frees the port at once, without waiting for open exchanges.
            refusing.stop(0);
        }
    }

    /** A page with no URL: nothing opens from a link; a web page screen falls back to the site. */
    @Test
    public void pageWithNoUrl() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // The back stack size before the call shows whether an empty URL pushes a screen.
        int screens = nav.getSupportFragmentManager().getBackStackEntryCount();
        Util.OpenWebSite.with(nav, "").open();
        // An empty URL must start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        app.pump(500);
        assertEquals(screens, nav.getSupportFragmentManager().getBackStackEntryCount());
        // Without EXTRA_URL, the web page screen falls back to the event's about page.
        WebView_Activity page = app.launch(new Intent(nav, WebView_Activity.class));
        app.pump(500);
        WebView w = AppDriver.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(HOST + "/event/demo/about", shadowOf(w).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ helpers

    /** Hands the form a picture as the camera's result, fills it in and posts it. */
    /** Runs the app until the submit button is enabled again; the error dialog shows. */
    private void untilFormBackWithError(final TextView submit) {
        // The button is disabled while a post is in flight, so being enabled again marks the end
        // of the attempt.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return submit.isEnabled();
            }
        }, 10000));
        assertTrue(AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).toString().contains("Error"));
    }

    /**
     * Uses the camera path: the started-for-result intent is answered with a 64x48 bitmap in the
     * "data" extra. Then the title, name and email are filled, submit is clicked, and the dialog's
     * positive button confirms after a 300 ms pump lets the dialog appear.
     */
    private void fillAndPost(Navigation_Activity nav, String title) {
        View form = waitView(nav, android.widget.ScrollView.class);
        form.findViewById(R.id.selectFromCameraBtn).performClick();
        // Takes the most recent activity started for a result, which must be the image capture.
        Intent camera = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        shadowOf(nav).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ((TextView) form.findViewById(R.id.titleTxt)).setText(title);
        ((TextView) form.findViewById(R.id.nameTxt)).setText("Dana");
        ((TextView) form.findViewById(R.id.emailTxt)).setText("dana@localhost");
        form.findViewById(R.id.submitBtn).performClick();
        app.pump(300);
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the app and its clock, so screens lay out, until the condition holds. */
    private boolean until(final AppDriver.Condition c, long ms) {
        // Each check first advances the main looper's clock by 50 ms, so delayed posts and layout
        // run even when nothing else moves time.
        return app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                return c.holds();
            }
        }, ms);
    }

    /** Taps the drawer row with the given title. */
    private void tap(Activity a, String title) {
        // Searches the whole window, drawer included, and pumps 1 s so the chosen screen can load.
        row(a.getWindow().getDecorView(), title).performClick();
        app.pump(1000);
    }

    /** The clickable row holding a text view with the given text, shown or not. */
    private static View row(View root, String text) {
        // Depth-first search for an exact text match. From a match it climbs to the nearest
        // ancestor with a click listener. If no ancestor has one, that branch gives null and the
        // search goes on.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (v != null && !v.hasOnClickListeners()) {
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = row(((ViewGroup) root).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Builds each row fresh from the adapter, so rows that are off screen or not laid out are
     * searched too.
     */
    private static View row(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View r = row(a.getView(i, null, list), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Pre-order walk. A view's own text comes before its children's, and empty texts are skipped.
     */
    private static void allTexts(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            allTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String title(ListView list, int position) {
        // Expects each row layout to hold a txt_title TextView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_title)).getText().toString();
    }

    /** The shown view of a class in the screen's current content, once there. */
    private <T extends View> T waitView(final FragmentActivity a, final Class<T> cls) {
        // The wait's result is ignored. On timeout this returns null and the caller fails when it
        // uses the view.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return content(a, cls) != null;
            }
        }, 10000);
        return content(a, cls);
    }

    private static <T extends View> T content(FragmentActivity a, Class<T> cls) {
        // Looks only at the fragment in content_frame and its view, so views from earlier screens
        // or the drawer are not matched.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f != null && f.getView() != null ? AppDriver.find(f.getView(), cls) : null;
    }

    private ListView waitList(final FragmentActivity a, final int count) {
        // Waits for at least count items, then insists on exactly count, so extra rows fail the
        // test.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                ListView l = content(a, ListView.class);
                return l != null && l.getAdapter() != null && l.getAdapter().getCount() >= count;
            }
        }, 10000);
        ListView l = content(a, ListView.class);
        assertEquals(count, l.getAdapter().getCount());
        return l;
    }

    /** Runs the main looper until the app starts an intent for another app; takes it. */
    private static Intent awaitExternal() {
        // Waits up to 10 s of real time, idling the main looper and polling every 20 ms.
        // getNextStartedActivity consumes the intent it returns.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) {
                return i;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no intent started");
    }

    private static Intent unwrap(Intent i) {
        // Chooser intents carry the real intent in EXTRA_INTENT. Other intents pass through as
        // they are.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

}
