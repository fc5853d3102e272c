package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.model.EventObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Session live, quizzes, feedback and leads (J31-J35), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void j31SessionLive() throws Exception {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        openDetails(nav, 2);
        View root = nav.getWindow().getDecorView();
        System.out.println(AppDriver.dump(root));
        root.findViewById(R.id.slide_top).performClick();
        login();
        app.pump(3000);
        System.out.println(AppDriver.dump(app.top().getWindow().getDecorView()));
    }

    // ---- helpers

    /** Opens an event's details as a row tap in the schedule does. */
    private void openDetails(Navigation_Activity nav, long serial) {
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            if (f instanceof Navigation_Activity_Fragment) {
                EventObj.launchDetailsPageFromEventSerial(f, serial, null);
            }
        }
        app.pump(2000);
    }

    /** Taps the row of a shown list under the activity's screen whose views show text. */
    private void tapRow(Activity activity, final String text) {
        final View root = activity.getWindow().getDecorView();
        final Object[] hit = new Object[2];
        assertTrue(text, app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return findRow(root, text, hit);
            }
        }, 15000));
        AdapterView<?> list = (AdapterView<?>) hit[0];
        int pos = (Integer) hit[1];
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        app.pump(1500);
    }

    private static boolean findRow(View v, String text, Object[] hit) {
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (hasText(list.getAdapter().getView(i, null, list), text)) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (findRow(((ViewGroup) v).getChildAt(i), text, hit)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fills the app's login dialog with alice's account and sends it. */
    private void login() {
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                Dialog d = AppDriver.latestDialog();
                return d != null && d.findViewById(R.id.username) != null;
            }
        }, 10000));
        Dialog d = AppDriver.latestDialog();
        ((EditText) d.findViewById(R.id.username)).setText("alice");
        ((EditText) d.findViewById(R.id.password)).setText("alice123");
        d.findViewById(R.id.login).performClick();
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() == null;
            }
        }, 15000);
    }

    /** Runs SQL on the backend's own state; answers the rows as JSON text. */
    private static String state(String sql) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + "/admin/state").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(sql.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = s.hasNext() ? s.next() : "";
        in.close();
        return body;
    }
}
