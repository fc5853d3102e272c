/*
 * Builds a plain-text dump of the sample event's first screen: the action bar, each row of the
 * first list in the content frame, and then the left drawer's pinned and other sections, all
 * printed in one block to standard output.
 */
package com.selbero.azimov;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;


import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the backend replacement and the app from its launcher (Loader) under Robolectric, picks
 * the sample event and prints the first screen. Not a test: run it by name,
 * {@code mvn -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        CloseGuard.setEnabled(false); // the app leaves cursors open; keep their warnings out of the output
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void start() {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // Gives the first screen two seconds to fill before it is read.
        app.pump(2000);
        StringBuilder out = new StringBuilder("\n==== First screen ====\n");
        View bar = nav.getSupportActionBar().getCustomView();
        // A custom action bar is read through its texts; otherwise the bar's own title is used.
        out.append("Action bar: ").append(bar != null ? join(AppDriver.texts(bar)) : nav.getSupportActionBar().getTitle()).append('\n');
        out.append("\nRows of the first screen:\n");
        AbsListView list = AppDriver.find(nav.findViewById(R.id.content_frame), AbsListView.class);
        // When no list is found, the row section stays empty.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.append("  - ").append(join(AppDriver.texts(list.getChildAt(i)))).append('\n');
        }
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Lets the drawer lay out its sections before they are read.
        app.pump(500);
        out.append("\nDrawer, pinned section:\n");
        drawer(nav.findViewById(R.id.pinned_section), out);
        out.append("\nDrawer, other sections:\n");
        drawer(nav.findViewById(R.id.navigation_items_layout), out);
        System.out.println(out);
    }

    /** Section headers as "# name", entries as "  - title". */
    private static void drawer(View layout, StringBuilder out) {
        ViewGroup g = (ViewGroup) layout;
        for (int i = 0; i < g.getChildCount(); i++) {
            View row = g.getChildAt(i);
            List<String> t = AppDriver.texts(row);
            // Rows without any text are skipped.
            if (t.isEmpty()) {
                continue;
            }
            boolean header = row.findViewById(R.id.row_menudrawer_header) != null;
            out.append(header ? "  # " : "    - ").append(join(t)).append('\n');
        }
    }

    private static String join(List<String> texts) {
        StringBuilder sb = new StringBuilder();
        for (String s : texts) {
            // " | " goes before every part once the builder holds text, and newlines become
            // spaces. For example, ["A", "B\nC"] gives "A | B C"; an empty first text adds
            // nothing, so ["", "B"] gives "B".
            sb.append(sb.length() > 0 ? " | " : "").append(s.replace('\n', ' '));
        }
        return sb.toString();
    }
}
