package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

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
import java.util.ArrayList;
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

    private AppDriver app;
    private ProxySelector mProxySelector;
    /** Every URL the app (and this test) asked for, seen by the default proxy selector. */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = new AppDriver();
        mProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                mRequests.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(mProxySelector);
        app.stop();
    }

    // ------------------------------------------------------------------ J01 start

    @Test
    public void j01FirstStartDownloadsContentAndSecondStartUsesIt() throws Exception {
        admin("publish?pid=demo-event", "INSERT INTO settings_kv (key, value, default_value) VALUES"
                + " ('info_interstitial_picture_tall', " + PNG + ", ''), ('info_interstitial_duration_secs', '1', '')");
        Loader loader = pickEvent("Demo Conference");
        fragment(loader, TermsOfUse_F.class).getView().findViewById(R.id.button_agree).performClick();
        assertNotNull(fragment(loader, Splash_F.class));
        assertNotNull(fragment(loader, Interstitial_F.class));
        Navigation_Activity nav = app.waitFor(Navigation_Activity.class, 30000);
        assertNotNull(nav);

        assertTrue(PrefsGlobal.getInstance(nav).get(TermsOfUse_F.PREF_TERMSOFUSE_ACCEPTED, false));
        File db = Database.getDatabasePathFile(nav);
        assertTrue(db.exists());
        assertFalse(Database.getTempDbPath(nav).exists() || Database.getNewDbPathFile(nav).exists());
        assertEquals(2, Database.getDatabaseVersion(nav));
        assertEquals("Demo Conference", Settings.getString("INFO_event_name"));
        assertEquals(0xFF1F3A5F, Theme.getColor(nav, R.color.actionbar_bg));
        assertEquals(1, requests("method=db_content"));

        // a second start opens the stored database: no download, no terms, no interstitial
        long modified = db.lastModified();
        app.launch(Loader.class);
        assertNotNull(newer(Navigation_Activity.class, nav));
        assertEquals(1, requests("method=db_content"));
        assertEquals(modified, db.lastModified());
    }

    // ------------------------------------------------------------------ helpers

    /** Launcher → picker → the event's details → launch; returns the Loader that starts it. */
    private Loader pickEvent(final String title) {
        app.launch(Loader.class);
        final View root = app.waitFor(MultiEventPickerMain_Activity.class, 10000).getWindow().getDecorView();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, title) != null;
            }
        }, 10000);
        View row = AppDriver.findText(root, title);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.waitFor(PidDetails_Activity.class, 10000).findViewById(R.id.multievent_detail_launch_btn).performClick();
        return app.waitFor(Loader.class, 10000);
    }

    /** Runs the app until the Loader shows a fragment of the class. */
    private <T extends Fragment> T fragment(final Loader loader, final Class<T> cls) {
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
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return cls.isInstance(app.top()) && app.top() != old;
            }
        }, 30000);
        return cls.isInstance(app.top()) && app.top() != old ? cls.cast(app.top()) : null;
    }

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
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + "/admin/" + call).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(sql.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
