package com.selbero.azimov;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserDataJobsTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        Navigation_Activity nav = app.openEvent("Demo Conference");
        login(nav, "alice", "alice123");
        star("Opening keynote");
        star("Data at scale");
        drawer("My schedule");
        app.pump(3000);
        System.out.println("DUMP " + AppDriver.dump(app.top().getWindow().getDecorView()));
        System.out.println("STATE " + state("SELECT * FROM favorites"));
    }

    /** Taps the star of the shown row that has the given name. */
    private void star(String name) {
        View row = AppDriver.findText(app.top().getWindow().getDecorView(), name);
        while (row.findViewById(R.id.favorite) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.favorite).performClick();
        app.pump(500);
    }

    /** Runs SQL on the backend's own state; the rows of the last statement as JSON. */
    private String state(String sql) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + AppDriver.PORT + "/admin/state").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(sql.getBytes("UTF-8"));
            java.util.Scanner sc = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return sc.hasNext() ? sc.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void drawer(String title) {
        View row = textIn(app.top().findViewById(R.id.left_drawer), title);
        while (!(row.getTag() instanceof Integer)) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.pump(1000);
    }

    /** A text view under root whose text is text (ignoring case), shown or not. */
    private static View textIn(View root, String text) {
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
        return null;
    }

    private static void allTexts(View root, StringBuilder sb) {
        if (root instanceof TextView) {
            sb.append(((TextView) root).getText()).append('|');
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                allTexts(((android.view.ViewGroup) root).getChildAt(i), sb);
            }
        }
    }

    private void login(Activity nav, String user, String pass) {
        drawer("Login");
        View root = app.top().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.username)).setText(user);
        ((EditText) root.findViewById(R.id.password)).setText(pass);
        root.findViewById(R.id.login).performClick();
        final Activity old = nav;
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() instanceof Navigation_Activity && app.top() != old;
            }
        }, 20000);
        app.pump(1000);
    }
}
