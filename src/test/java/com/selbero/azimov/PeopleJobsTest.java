package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.services.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 10: login, attendees, profiles, friends and the ice-breaker (J04, J22..J26). */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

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
    public void explore() {
        Navigation_Activity nav = open();
        login(nav, "alice", "alice123");
        app.pump(3000);
        tapDrawer(nav, "Attendees");
        settle(2000);
        System.out.println("ATTENDEES\n" + dumpAll(nav.findViewById(R.id.content_frame), ""));
        for (android.support.v4.app.Fragment f : nav.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f + " added=" + f.isAdded() + " visible=" + f.isVisible());
        }
        tapDrawer(nav, "My profile");
        app.pump(2000);
        System.out.println("MYPROFILE\n" + AppDriver.dump(app.top().getWindow().getDecorView()));
    }

    private void login(Activity from, String user, String pass) {
        AttendeeAuthentication_Activity login = openLogin(from, "Login");
        submit(login, user, pass);
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !(app.top() instanceof AttendeeAuthentication_Activity);
            }
        }, 10000);
        reap();
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the event and ends the activities that finished on the way (AppDriver leaves them alive). */
    private Navigation_Activity open() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        reap();
        return nav;
    }

    /** Destroys finished activities, as the system does soon after finish(). */
    @SuppressWarnings("unchecked")
    private void reap() {
        try {
            java.lang.reflect.Field f = AppDriver.class.getDeclaredField("mActivities");
            f.setAccessible(true);
            for (org.robolectric.android.controller.ActivityController<? extends Activity> c
                    : (java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>>) f.get(app)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app (its clock too, so screens lay out) until the condition holds. */
    private boolean until(final AppDriver.Condition c, long ms) {
        return app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                return c != null && c.holds();
            }
        }, ms);
    }

    private void settle(long ms) {
        until(null, ms);
    }

    private static String dumpAll(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v instanceof android.widget.AdapterView ? " count=" + ((android.widget.AdapterView<?>) v).getCount() : "") + "\n");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(dumpAll(((ViewGroup) v).getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    /** Taps the drawer row with the given title. */
    private void tapDrawer(Activity a, String title) {
        View row = rowWithText(a.findViewById(R.id.navigation_items_layout), title);
        assertNotNull("drawer row " + title, row);
        row.performClick();
        app.pump(300);
    }

    private static View rowWithText(View v, String text) {
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            View row = v;
            while (!(row.getTag() instanceof Integer)) {
                row = (View) row.getParent();
            }
            return row;
        }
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
        return app.waitFor(AttendeeAuthentication_Activity.class, 10000);
    }

    private void submit(Activity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.login).performClick();
    }
}
