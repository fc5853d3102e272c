package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.FileCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The host's part of running the app under Robolectric, as a device would do it: a disk with free
 * space and an ANDROID_ID, a fresh process per test, the app's backend replacement on the port its
 * resources name, activities started when the app starts them, the main looper run while background
 * work goes on.
 */
public class AppDriver {

    public static final int PORT = 8765;

    public final BackendServer backend;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

    public AppDriver() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        freshProcess();
        // each test starts with the device upright, whatever an earlier test turned it to
        RuntimeEnvironment.setQualifiers("+port");
        // a device has an ANDROID_ID; the gallery's requests send it
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        BackendServer started = null;
        for (int i = 0; started == null; i++) {
            try {
                started = BackendServer.start(PORT);
            } catch (BindException e) {
                // the last test's backend may not have let go of the port yet
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        backend = started;
    }

    /**
     * Each test is a new start of the app's process: Robolectric keeps the app's classes, and so
     * their static singletons, from one test to the next, so they are emptied here.
     */
    static void freshProcess() throws Exception {
        Class<?>[] classes = {PrefsGlobal.class, PrefsCache.class, Prefs.class, NavigationTabs.class, FileCache.class,
                CachePidTable.class, CacheRecordTable.class, CachePidCategoryTable.class, UserData.class, AttendeeApi.class, Database.class,
                AttendeeMessagingApi.class, BusProvider.class, FacebookApi.class, com.selbero.azimov.services.ShareMySchedule.class};
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof Map) {
                        ((Map<?, ?>) f.get(null)).clear();
                    } else if (f.getType() == c || (c == Database.class || c == BusProvider.class) && !f.getType().isPrimitive()) {
                        f.set(null, null);
                    }
                }
            }
        }
        Database.stopDatabaseStatusDownloading();
        Model.CONTEXT = null;
    }

    /** Runs SQL on the backend's own state; the rows of the last statement as JSON. */
    public static String state(String sql) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + PORT + "/admin/state").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(sql.getBytes("UTF-8"));
            java.util.Scanner sc = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return sc.hasNext() ? sc.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the sign-in services' hosts to their stand-ins in the backend replacement, where a
     * device's network would reach the real ones: Facebook's Graph (/graph) and LinkedIn (/linkedin).
     */
    public static void routeSignInServices() throws java.io.IOException {
        final java.net.URL http = new java.net.URL("http://localhost/");
        final java.net.URL https = new java.net.URL("https://localhost/");
        try {
            java.net.URL.setURLStreamHandlerFactory(new java.net.URLStreamHandlerFactory() {
                @Override
                public java.net.URLStreamHandler createURLStreamHandler(final String protocol) {
                    return !protocol.equals("http") && !protocol.equals("https") ? null : new java.net.URLStreamHandler() {
                        @Override
                        protected java.net.URLConnection openConnection(java.net.URL u) throws java.io.IOException {
                            if ("graph.facebook.com".equals(u.getHost())) {
                                return graph(u);
                            } else if (u.getHost().endsWith("linkedin.com")) {
                                return new java.net.URL(http, "http://localhost:" + PORT + "/linkedin" + u.getFile()).openConnection();
                            }
                            return new java.net.URL(protocol.equals("http") ? http : https, u.toString()).openConnection();
                        }
                    };
                }
            });
        } catch (Error e) {
            // a process routes once: an earlier test has done it
        }
    }

    /** The backend's /graph/ for a Graph URL; a GET goes out without the chunked body the SDK asks for (the desktop JDK would want one). */
    private static java.net.URLConnection graph(java.net.URL u) throws java.io.IOException {
        final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + PORT + "/graph" + u.getFile()).openConnection();
        return new java.net.HttpURLConnection(u) {
            @Override
            public void setRequestMethod(String method) throws java.net.ProtocolException {
                c.setRequestMethod(method);
            }

            @Override
            public java.io.InputStream getInputStream() throws java.io.IOException {
                return c.getInputStream();
            }

            @Override
            public java.io.InputStream getErrorStream() {
                return c.getErrorStream();
            }

            @Override
            public int getResponseCode() throws java.io.IOException {
                return c.getResponseCode();
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
                c.disconnect();
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    /**
     * Waits for LinkedIn's authorize page in the app's WebAuthDialog, signs in there and follows its
     * link named link ("Allow access" or "Cancel"), as a tap in the page would.
     */
    public void linkedInAuthorize(String user, String password, String link) throws Exception {
        pumpUntil(new Condition() {
            @Override
            public boolean holds() {
                return latestDialog() instanceof com.selbero.azimov.view.WebAuthDialog;
            }
        }, 10000);
        android.webkit.WebView page = find(latestDialog().getWindow().getDecorView(), android.webkit.WebView.class);
        String url = shadowOf(page).getLastLoadedUrl() + "&session_key=" + user + "&session_password=" + password;
        java.util.Scanner sc = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">" + link + "</a>").matcher(sc.next());
        m.find();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, m.group(1));
    }

    public void stop() {
        for (ActivityController<? extends Activity> c : mActivities) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        backend.stop();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            mActivities.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Runs the main looper and starts the activities the app asks for, for at most ms. */
    public void pump(long ms) {
        pumpUntil(null, ms);
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the app until the condition holds (true) or ms pass (false). */
    public boolean pumpUntil(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                launch(next);
                continue;
            }
            if (condition != null && condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The details page whose header shows name, once laid out: of a pager's pages, the one of that session. */
    public View page(final View root, final String name) {
        final View[] found = new View[1];
        assertTrue(name, pumpUntil(new Condition() {
            @Override
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                found[0] = header(root, name);
                return found[0] != null && found[0].getWidth() > 0;
            }
        }, 15000));
        View v = found[0];
        while (v.getId() != R.id.sliding_layout) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View header(View v, String name) {
        if (v.getId() == R.id.header_name && name.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = header(((ViewGroup) v).getChildAt(i), name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The newest activity that is not finishing, or null. */
    public Activity top() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity a = mActivities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Recreates the top activity, as a rotation does; returns the new instance. */
    public Activity recreateTop() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            if (mActivities.get(i).get() == top()) {
                return mActivities.get(i).recreate().get();
            }
        }
        return null;
    }

    /** Runs the app until the top activity is of the given class. */
    public <T extends Activity> T waitFor(final Class<T> cls, long ms) {
        pumpUntil(new Condition() {
            @Override
            public boolean holds() {
                return cls.isInstance(top());
            }
        }, ms);
        return cls.isInstance(top()) ? cls.cast(top()) : null;
    }

    public static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The first shown view of a class under root, depth first. */
    public static <T> T find(View root, Class<T> cls) {
        if (cls.isInstance(root) && root.isShown()) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown text view under root whose text equals text, ignoring case. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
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

    /** A readable tree of the shown views under root, for looking at a screen. */
    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        dump(root, "", sb);
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (v instanceof TextView) {
            sb.append(" '").append(((TextView) v).getText()).append("'");
        }
        if (v instanceof AdapterView) {
            sb.append(" count=").append(((AdapterView<?>) v).getCount());
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
            }
        }
    }

    /**
     * The app's start as a person does it: the launcher opens Loader, which shows the event
     * picker; the event with the given title is picked and launched, the terms of use are
     * accepted when they show; returns the first screen.
     */
    public Navigation_Activity openEvent(String title) {
        launch(Loader.class);
        MultiEventPickerMain_Activity picker = waitFor(MultiEventPickerMain_Activity.class, 10000);
        final View root = picker.getWindow().getDecorView();
        pumpUntil(new Condition() {
            @Override
            public boolean holds() {
                return findText(root, title) != null;
            }
        }, 10000);
        View row = findText(root, title);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        PidDetails_Activity details = waitFor(PidDetails_Activity.class, 10000);
        details.findViewById(R.id.multievent_detail_launch_btn).performClick();
        pumpUntil(new Condition() {
            @Override
            public boolean holds() {
                return top() instanceof Navigation_Activity || top() != null && top().findViewById(R.id.button_agree) != null;
            }
        }, 30000);
        if (top() != null && top().findViewById(R.id.button_agree) != null) {
            top().findViewById(R.id.button_agree).performClick();
        }
        return waitFor(Navigation_Activity.class, 30000);
    }
}
