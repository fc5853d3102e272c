/*
 * Drives the app end to end under Robolectric through AppDriver: each test opens the demo event,
 * often logs in through the drawer, taps through screens, and then checks the views shown, the
 * user database, or the backend's state read back with SQL. Steps interleave taps with app.pump or
 * pumpUntil so that network replies, loaders and fragment changes land before the next check. The
 * helpers find views by walking the view tree for a text, then tap the nearest ancestor that has a
 * click listener or is clickable. A new AppDriver is made for each test and stopped afterwards.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.model.EventObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

/** Session live, quizzes, feedback and leads (J31-J35), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {

    /**
     * One driver per test: made in setUp, stopped in tearDown.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so a failed test still stops its driver.
        app.stop();
    }

    @Test
    public void j31SessionLive() throws Exception {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        // the info poll keeps its own rate, not the session close delay of the config
        assertEquals(2 * 60 * 1000, com.selbero.azimov.util.SessionLiveUtil.getDefaultInfoUpdate());
        // a join that the backend refuses (no one logged in) leaves the session inactive and
        // doesn't hold back the next join
        final com.selbero.azimov.services.SessionLiveApi live = com.selbero.azimov.services.SessionLiveApi.getInstance();
        // Activated before any login, so the backend refuses; the pump gives that reply time to
        // arrive before the check.
        live.activateSessionLive(nav, new com.selbero.azimov.model.Event(2), null);
        app.pump(3000);
        assertFalse(live.isActiveInEvent(nav, 2));
        // login returns the activity on top afterwards, which may be a new instance, so nav is
        // replaced.
        nav = login(nav);
        openDetails(nav, 2);
        // the session's own page: the pager also holds its neighbours' pages, each with a panel
        final View root = app.page(nav.getWindow().getDecorView(), "Live session: building offline apps");
        // The result is not asserted; if the panel never shows, the lookups below fail instead.
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                View v = root.findViewById(R.id.slide_top);
                return v != null && v.isShown();
            }
        }, 15000);
        View panel = root.findViewById(R.id.slide_top);
        // Walks up from the panel's top view to the sliding layout that owns it.
        while (!(panel instanceof com.selbero.azimov.view.SlidingUpPanelLayoutFix)) {
            panel = (View) panel.getParent();
        }
        ((com.selbero.azimov.view.SlidingUpPanelLayoutFix) panel).expandPane();
        // 100 steps of 20 ms give two seconds of looper time; computeScroll is called each step so
        // the panel's slide moves along with the clock.
        for (int i = 0; i < 100; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            panel.computeScroll();
        }
        // Looked up under the panel, not the page, so it is this panel's holder.
        final View holder = panel.findViewById(R.id.fml_session_live_holder);
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(holder, "Chat") != null;
            }
        }, 10000);
        assertNotNull(AppDriver.findText(holder, "Who's Here"));
        // joining the session (radar) is recorded on the backend
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Both the radar row for session event:::2 and the app's own active flag must hold
                // before the join counts as done.
                return backendHas("SELECT session_id FROM radar WHERE user_id = 1", "event:::2") && live.isActiveInEvent(root.getContext(), 2);
            }
        }, 15000));
        // a chat message is sent to the stream
        ((EditText) holder.findViewById(R.id.txt_submit)).setText("Hello from row 5");
        holder.findViewById(R.id.btn_submit).performClick();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return backendHas("SELECT message FROM stream", "Hello from row 5");
            }
        }, 15000));
        // the poll tab: pulled, it shows the session's open polls; an answer is sent on the next pull
        ((android.support.v4.view.ViewPager) holder.findViewById(R.id.pager)).setCurrentItem(1);
        final com.handmark.pulltorefresh.library.PullToRefreshListView polls =
                (com.handmark.pulltorefresh.library.PullToRefreshListView) holder.findViewById(R.id.pull_to_refresh_list);
        // Starts a refresh as a pull would, which syncs the session's polls.
        polls.setRefreshing(true);
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return textView(polls, "Which stores do you use?") != null && textView(polls, "Do you build offline-first apps?") != null;
            }
        }, 15000));
        // Climbs to the list's direct child so the option and its submit button are taken from
        // this poll's row only.
        View row = textView(polls, "Do you build offline-first apps?");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        textView(row, "Not yet").performClick();
        row.findViewById(R.id.btn_submit).performClick();
        // The first refresh is ended so the next setRefreshing starts a new pull, which sends the
        // answer.
        polls.onRefreshComplete();
        app.pump(500);
        polls.setRefreshing(true);
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The stored answers value is compared as text.
                return backendHas("SELECT answers FROM poll_answers WHERE poll_id = 1 AND user_id = 1", "[2]");
            }
        }, 15000));
    }

    @Test
    public void j32Quiz() throws Exception {
        Navigation_Activity nav = app.openEvent("Demo Conference");
        drawer(nav, "Quizzes");
        // The list activity is kept so the second quiz can be picked from it later.
        Activity list = app.waitFor(QuizzesList_Activity.class, 10000);
        tapRow(list, "Conference trivia");
        Activity quiz = app.waitFor(QuizDetails_Activity.class, 10000);
        View root = quiz.getWindow().getDecorView();
        // Picks one answer per question, in question order.
        answer(quiz, "Montreal", "Food Court");
        // one of two right: the score and its message
        assertTrue(AppDriver.texts(root).contains("50%"));
        assertTrue(AppDriver.texts(root).contains("Well played"));
        // the review lists each question with its answers
        tapText(root, "Review answers");
        assertTrue(AppDriver.texts(root).toString(), AppDriver.texts(root).contains("Old Port Pavilion"));
        // Goes back from the review to the score page, where the submit button sits.
        quiz.onBackPressed();
        app.pump(1000);
        // the submission form is posted to the quiz's submission URL
        quiz.findViewById(R.id.btn_submit_score).performClick();
        app.pump(1000);
        ((EditText) quiz.findViewById(R.id.name)).setText("Alice Martin");
        ((EditText) quiz.findViewById(R.id.email)).setText("alice@demo.test");
        ((EditText) quiz.findViewById(R.id.phone)).setText("5145550100");
        // Submit waits for the terms; the news box carries the quiz's own label
        assertFalse(quiz.findViewById(R.id.btn_next).isEnabled());
        TextView news = (TextView) quiz.findViewById(R.id.email_subscription);
        assertEquals("Send me news by email", news.getText().toString());
        // Ticking the news box is what makes the posted row carry "subscribe":1.
        news.performClick();
        // Accepting the terms enables btn_next.
        quiz.findViewById(R.id.terms_and_cond).performClick();
        quiz.findViewById(R.id.btn_next).performClick();
        // posted, then the finish page once the reply is in (before a next quiz could take that reply)
        final QuizDetails_Activity submitted = (QuizDetails_Activity) quiz;
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Both checks must hold: the posted row exists and the layout now holds the finish
                // fragment.
                return backendHas("SELECT user_name, email, quiz_id, answers, subscribe FROM quiz_submission", "\"subscribe\":1")
                        && submitted.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof com.selbero.azimov.fragments.QuizFinish_F;
            }
        }, 15000));

        // a quiz without terms or news text shows neither box, and Submit sends at once
        quiz.finish();
        tapRow(list, "Data basics");
        // Held so the wait below skips the first quiz while it is still on top during its close.
        final Activity first = quiz;
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return app.top() instanceof QuizDetails_Activity && app.top() != first;
            }
        }, 10000);
        quiz = app.top();
        answer(quiz, "SQLite", "Images");
        quiz.findViewById(R.id.btn_submit_score).performClick();
        app.pump(1000);
        // Neither the terms box nor the news box is visible for this quiz.
        assertFalse(quiz.findViewById(R.id.terms_and_cond).isShown() || quiz.findViewById(R.id.email_subscription).isShown());
        ((EditText) quiz.findViewById(R.id.name)).setText("Bob Singh");
        quiz.findViewById(R.id.btn_next).performClick();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The expected text holds quiz_id as a quoted string.
                return backendHas("SELECT user_name, quiz_id FROM quiz_submission", "{\"user_name\":\"Bob Singh\",\"quiz_id\":\"2\"}");
            }
        }, 15000));
    }

    @Test
    public void pollPastItsClosingTimeShowsResultsOnly() throws Exception {
        final Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        // the keynote's poll closed an hour ago (server.sql): pulled as the poll tab does
        com.selbero.azimov.services.SessionLiveApi.getInstance().syncPolls(nav, "event:::1", null);
        // An array carries the cursor out of the anonymous condition.
        final android.database.Cursor[] c = new android.database.Cursor[1];
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Each check loads a fresh cursor from the local table until the synced poll
                // appears.
                c[0] = com.selbero.azimov.model.userData.SessionLivePolls.getPollsBySessionId(nav, "event:::1").loadInBackground();
                return c[0].getCount() == 1;
            }
        }, 15000));
        // The adapter is built with no cursor and then given one; getView with a fresh ListView as
        // parent builds the row without a screen.
        com.selbero.azimov.adapter.PollAdapter adapter = new com.selbero.azimov.adapter.PollAdapter(nav, null);
        adapter.changeCursor(c[0]);
        View row = adapter.getView(0, null, new ListView(nav));
        assertNotNull(textView(row, "Was the keynote useful?"));
        // no submit, options locked, the results and total votes shown
        assertEquals(View.GONE, row.findViewById(R.id.btn_submit).getVisibility());
        // The option is still in the row but disabled.
        assertTrue(!textView(row, "Yes").isEnabled());
        assertEquals(View.VISIBLE, row.findViewById(R.id.total_votes).getVisibility());
        assertNotNull(row.findViewById(R.id.result_bar));
    }

    @Test
    public void j33SessionFeedback() throws Exception {
        final Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        // the backend marks two sessions' feedback as owed: the drawer counts them, Pending lists them
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The badge text is compared as a string, so a hidden badge ("") never matches.
                return "2".equals(drawerBadge(nav));
            }
        }, 15000));
        drawer(nav, "Feedback");
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return feedbackTab(nav, 0).contains("Opening keynote") && feedbackTab(nav, 0).contains("Data at scale");
            }
        }, 15000));
        final View root = nav.getWindow().getDecorView();
        // Opens this session's feedback form from the Pending tab.
        tapText(root, "Opening keynote");
        app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, "I did not attend") != null;
            }
        }, 15000);
        // a rating alone leaves the second required question (choice) empty: the form is refused
        android.widget.RatingBar bar = (android.widget.RatingBar) root.findViewById(R.id.genericRatingBar);
        // The listener is called by hand with fromUser true, as a touch would report it, after
        // setRating sets the bar.
        bar.setRating(4);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        tapText(root, "Submit feedback");
        // Refused means no dialog is left showing, so there is no confirm step.
        assertTrue(AppDriver.latestDialog() == null || !AppDriver.latestDialog().isShowing());
        // The rating is cleared so the next refusal comes from the rating alone, with the choice
        // answered.
        bar.setRating(0);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 0, true);
        // the first required question (rating) left empty: the form is refused, nothing is marked
        textView(root, "Somewhat").performClick();
        tapText(root, "Submit feedback");
        assertTrue(AppDriver.latestDialog() == null || !AppDriver.latestDialog().isShowing());
        // 0 means no answer is recorded for the required question of session "1".
        assertEquals(Integer.valueOf(0), com.selbero.azimov.model.userData.FeedbackAnswers.getRequiredFeedbackAnswer(nav, "1"));
        // another event's answer, still to be sent from this device, stays unsent after this event's sync
        final android.database.sqlite.SQLiteDatabase userDb = com.selbero.azimov.model.userData.UserData.getInstance(nav).getdb();
        // A row of another event, pid demo-expo, written straight into the user database to check
        // that this event's sync leaves it alone.
        userDb.execSQL("INSERT INTO FeedbackAnswers (pid, event_Serial, set_id, question_serial, ANSWER) VALUES ('demo-expo', 5, 1, 1, '3')");
        // rated and submitted: stored, synced, and the session moves to Completed
        bar.setRating(4);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
        tapText(root, "Submit feedback");
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // group_concat over rows ordered by question_id gives one line per session: rating
                // 4 on question 1, Somewhat on question 2, plus the -1 row, as
                // "-1=1,1=4,2=Somewhat".
                String sql = "SELECT group_concat(question_id || '=' || value) FROM (SELECT * FROM feedback WHERE object_id = '1' ORDER BY question_id)";
                return backendHas(sql, "-1=1,1=4,2=Somewhat")
                        && android.database.DatabaseUtils.longForQuery(userDb, "SELECT COUNT(*) FROM FeedbackAnswers WHERE pid = 'demo-event' AND synchronised = 0", null) == 0;
            }
        }, 15000));
        // The other event's row keeps synchronised 0.
        assertEquals(0, android.database.DatabaseUtils.longForQuery(userDb, "SELECT synchronised FROM FeedbackAnswers WHERE pid = 'demo-expo'", null));
        // Back to the feedback list, where the session moves from tab 0 to tab 1.
        nav.onBackPressed();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return feedbackTab(nav, 1).contains("Opening keynote") && !feedbackTab(nav, 0).contains("Opening keynote");
            }
        }, 15000));
        assertTrue(feedbackTab(nav, 0).contains("Data at scale"));
        // One session is still owed, so the badge drops from 2 to 1.
        assertEquals("1", drawerBadge(nav));
    }

    /** The texts of the feedback list's tab (0 pending, 1 completed). */
    private static java.util.List<String> feedbackTab(Navigation_Activity nav, int tab) {
        // Looks through each feedback list fragment's child pages for the one whose tab-type
        // argument is the enum value at position tab.
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            // getFragments can be null when no child fragments were ever added, so it is checked
            // first.
            if (f instanceof com.selbero.azimov.fragments.FeedbackList_Activity_Fragment && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    // Pages whose view is not built yet are skipped, since their texts cannot be
                    // read.
                    if (page != null && page.getView() != null && page.getArguments().getSerializable(com.selbero.azimov.fragments.FeedbackList_Activity_Fragment.KEY_TAB_TYPE)
                            == com.selbero.azimov.fragments.FeedbackList_Activity_Fragment.FeedbackTabType.values()[tab]) {
                        return AppDriver.texts(page.getView());
                    }
                }
            }
        }
        // An empty list lets the waiting conditions' contains checks return false until the tab is
        // built.
        return new java.util.ArrayList<String>();
    }

    /** The pending count shown on the drawer's Feedback row. */
    private static String drawerBadge(Activity activity) {
        // Climbs from the row's title to the first ancestor that holds a badge view.
        View row = textView(activity.findViewById(R.id.left_drawer), "Feedback");
        while (row.findViewById(R.id.row_menudrawer_badge) == null) {
            row = (View) row.getParent();
        }
        TextView badge = (TextView) row.findViewById(R.id.row_menudrawer_badge);
        // A hidden badge reads as "", the same as no count.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void j34AppFeedback() throws Exception {
        Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        drawer(nav, "App feedback");
        // Read from the top activity, since the feedback screen may not be nav.
        final View root = app.top().getWindow().getDecorView();
        // the configured set (2): a slider and a free-text question
        assertNotNull(AppDriver.findText(root, "How do you like the app?"));
        assertNotNull(AppDriver.findText(root, "What should we add?"));
        android.widget.SeekBar slider = (android.widget.SeekBar) root.findViewById(R.id.feedback_slider);
        // The listener comes from the shadow because SeekBar has no getter for it; the start,
        // change and stop calls copy a full drag, since setProgress alone reports fromUser false.
        android.widget.SeekBar.OnSeekBarChangeListener l = org.robolectric.Shadows.shadowOf(slider).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(slider);
        slider.setProgress(158);
        l.onProgressChanged(slider, 158, true);
        l.onStopTrackingTouch(slider);
        // text is kept when the box loses focus (the submit clears it)
        root.findViewById(R.id.feedbackEditText).requestFocus();
        ((EditText) root.findViewById(R.id.feedbackEditText)).setText("A dark theme");
        tapText(root, "Submit feedback");
        Dialog confirm = AppDriver.latestDialog();
        // The confirm may be a framework or an appcompat AlertDialog; each is handled, and
        // anything else is left unclicked.
        if (confirm instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (confirm instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // the answers are synced as event-wide (pid_list) feedback: the slider (7.9) snapped to 8, the text
        final String sql = "SELECT list || ':' || object_id || ':' || question_id || '=' || value FROM feedback WHERE user_id = 1";
        // On timeout, fail throws with the feedback rows, the screen's texts and the dialog, so
        // the failure message shows what was there.
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return backendHas(sql, "pid_list:demo-event:4=8.0") && backendHas(sql, "pid_list:demo-event:5=A dark theme");
            }
        }, 15000) || fail(AppDriver.state("SELECT * FROM feedback") + AppDriver.texts(root) + confirm));
    }

    @Test
    public void j35Leads() throws Exception {
        Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        drawer(nav, "Add lead");
        // Found by searching the top activity's fragments and their children.
        com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment scanner = scanner(app.top());
        assertNotNull(scanner);
        // a badge of bob's: code, name, company joined by the configured delimiter
        assertNotNull(scanner.decode(badge("B002^Bob Singh^Quarry Data")));
        app.pump(2000);
        // Only the parsed name fields make up the lead's name.
        assertEquals("[Bob Singh]", leads());
        // the lead edit page opens with Save and Cancel
        assertNotNull(AppDriver.findText(app.top().getWindow().getDecorView(), "Save"));
    }

    @Test
    public void j35LeadsFromCodeEditSearchDeleteExport() throws Exception {
        final Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        final View root = nav.getWindow().getDecorView();
        // a registration code adds the attendee as a lead and opens its edit page
        leadFromCode(nav, "R003");
        ((EditText) textView(root, "Tideline")).setText("Tideline Labs");
        tapText(root, "Save");
        leadFromCode(nav, "R002");
        tapText(root, "Save");
        // Listed in insertion order (ORDER BY _id), so the lead from R003 comes first.
        assertEquals("[Carla Rossi, Bob Singh]", leads());
        // the list, searched from the action bar
        drawer(nav, "Leads");
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.findText(root, "Bob Singh") != null;
            }
        }, 10000));
        // Climbs to the list's direct child so the list itself can be reached.
        View row = AppDriver.findText(root, "Bob Singh");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        final ListView list = (ListView) row.getParent();
        // Each row gives three texts in order: name, job title, company.
        assertEquals("[Carla Rossi, Designer, Tideline Labs, Bob Singh, Sales, Quarry Data]", AppDriver.texts(list).toString());
        menuItem(root, "Search").performClick();
        // The search field opens through delayed messages, so the looper clock has to advance.
        idle(500);
        ((EditText) nav.findViewById(R.id.collapsible_edittext)).setText("carl");
        idle(1000);
        assertTrue(AppDriver.texts(list).contains("Carla Rossi") && !AppDriver.texts(list).contains("Bob Singh"));
        ((EditText) nav.findViewById(R.id.collapsible_edittext)).setText("");
        idle(1000);
        // a lead deleted from its page
        row = textView(list, "Bob Singh");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int pos = list.getPositionForView(row);
        // A row click on the list opens that lead's page.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        app.pump(2000);
        menuItem(root, "Delete").performClick();
        app.pump(500);
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.pump(1500);
        // leads() counts only rows with active = 1, so this holds whether the row was removed or
        // only deactivated.
        assertEquals("[Carla Rossi]", leads());
        // the active leads exported as leads.csv through a share intent
        View export = textView(root, "Export all");
        // Climbs from the label to the view that carries the click listener.
        while (!export.hasOnClickListeners()) {
            export = (View) export.getParent();
        }
        export.performClick();
        // peekNextStartedActivity reads the share intent without taking it off Robolectric's
        // queue.
        android.content.Intent share = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND + " text/csv", share.getAction() + " " + share.getType());
        // The stream extra's path is read as a local file.
        java.io.File csv = new java.io.File(((android.net.Uri) share.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).getPath());
        assertEquals("leads.csv", csv.getName());
        // With \A as the delimiter, the scanner returns the whole file as one token.
        String text = new Scanner(csv, "UTF-8").useDelimiter("\\A").next();
        // Checks the header's first columns, the saved company edit, and that the deleted lead is
        // absent.
        assertTrue(text, text.startsWith("\"Id\",\"First Name\",\"Last Name\"") && text.contains("\"Carla\",\"Rossi\"") && text.contains("\"Tideline Labs\"") && !text.contains("Bob"));
    }

    /** Adds a lead by typing a registration code on the Add lead screen. */
    private void leadFromCode(Navigation_Activity nav, String code) {
        // Opens Add lead, switches to code entry, types the code and confirms; the pumps let each
        // screen and the lookup finish.
        drawer(nav, "Add lead");
        nav.findViewById(R.id.btn_from_code).performClick();
        app.pump(1500);
        ((EditText) nav.findViewById(R.id.edit_registration_code)).setText(code);
        nav.findViewById(R.id.btn_done).performClick();
        app.pump(2000);
    }

    private static View menuItem(View root, String title) {
        // Looks only at touchable views for an action bar item with that exact title; returns null
        // if none shows.
        for (View v : root.getTouchables()) {
            if (v instanceof android.support.v7.view.menu.ActionMenuItemView
                    && title.equals(String.valueOf(((android.support.v7.view.menu.ActionMenuItemView) v).getItemData().getTitle()))) {
                return v;
            }
        }
        return null;
    }

    /** Runs the main looper with its clock advancing (delayed messages, e.g. the search's). */
    private void idle(long ms) {
        // Each 50 ms step advances the main looper clock, then pumps the driver briefly; 1000 ms
        // gives 20 steps.
        for (long t = 0; t < ms; t += 50) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            app.pump(10);
        }
    }

    @Test
    public void badgeThatDoesNotParseAddsNoLead() throws Exception {
        Navigation_Activity nav = login(app.openEvent("Demo Conference"));
        drawer(nav, "Add lead");
        com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment scanner = scanner(app.top());
        // two entries where the configuration names three keys: refused, scanning goes on
        assertNotNull(scanner.decode(badge("B002^Bob Singh")));
        app.pump(1000);
        // No lead is stored.
        assertEquals("[]", leads());
        // a picture without a code reads nothing
        assertEquals(null, scanner.decode(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        // scanning still takes the next good badge
        assertNotNull(scanner.decode(badge("B003^Carla Rossi^Tideline")));
        app.pump(1000);
        assertEquals("[Carla Rossi]", leads());
    }

    /** The names of the leads in the user DB. */
    private static String leads() {
        // Opens the user database file directly; flag 0 is SQLiteDatabase.OPEN_READWRITE, and the
        // handle is closed before returning.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("favorites.db").getPath(), null, 0);
        android.database.Cursor c = db.rawQuery("SELECT first_name || ' ' || last_name FROM Lead WHERE active = 1 ORDER BY _id", null);
        java.util.List<String> names = new java.util.ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        db.close();
        return names.toString();
    }

    private static com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment scanner(Activity a) {
        // The activity must be a support FragmentActivity for this cast.
        return scanner(((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager());
    }

    /**
     * Depth-first through each fragment's child manager; returns the first scanner found, or null.
     */
    private static com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment scanner(android.support.v4.app.FragmentManager fm) {
        // The support library can return null here when no fragment was ever added.
        if (fm.getFragments() == null) {
            return null;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment) {
                return (com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment) f;
            }
            // Null entries can be in the list, so they are skipped before reaching into their
            // children.
            com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment found = f == null ? null : scanner(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A badge picture: the text as a QR code drawn by zxing's writer. */
    private static android.graphics.Bitmap badge(String text) throws Exception {
        // A 300 by 300 QR module matrix for the text.
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(m.getWidth(), m.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Each set module becomes an opaque black pixel and each clear one an opaque white
                // pixel.
                b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return b;
    }

    // ---- helpers

    /** Opens an event's details as a row tap in the schedule does. */
    private void openDetails(Navigation_Activity nav, long serial) {
        // Each navigation fragment found launches the details of that serial, as the schedule's
        // row tap does.
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            if (f instanceof Navigation_Activity_Fragment) {
                EventObj.launchDetailsPageFromEventSerial(f, serial, null);
            }
        }
        app.pump(2000);
    }

    /** Taps the row of a shown list under the activity's screen whose views show text. */
    /** Starts the quiz and picks one answer per question. */
    private void answer(Activity quiz, String... answers) {
        // Starts the quiz, then for each answer taps its row and moves to the next question;
        // answers are given in question order.
        quiz.findViewById(R.id.btn_start).performClick();
        app.pump(1000);
        for (String a : answers) {
            tapRow(quiz, a);
            quiz.findViewById(R.id.btn_next).performClick();
            app.pump(1000);
        }
    }

    /**
     * Waits until a shown list's adapter has a row with exactly this text; hit carries the list
     * and position out of the condition.
     */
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
        // A fresh row is built from the adapter, so the click is done on that copy's own listener
        // if it has one.
        View row = list.getAdapter().getView(pos, null, list);
        View v = textView(row, text);
        // Climbs from the matching text to the first view with a click listener, stopping at the
        // row.
        while (v != row && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // With no listener in the row, the click goes through the list as a row tap.
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
        app.pump(1500);
    }

    private static boolean findRow(View v, String text, Object[] hit) {
        // Hidden subtrees are skipped, so a list on a page that is not shown is never picked.
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // Rows are built from the adapter rather than read from the children, so rows not on
            // screen still count; an AdapterView's own children are never searched.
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

    /** The first text view under v showing text, shown or not. */
    private static View textView(View v, String text) {
        // Matches ignoring case and returns the first hit depth-first, unlike hasText below, which
        // matches case exactly.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = textView(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // Exact, case-sensitive match anywhere under v.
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

    /** Taps the nearest clickable view around the text view showing text. */
    private void tapText(View root, String text) {
        // Climbs to the nearest ancestor with a click listener; the walk ends with a failure when
        // none exists above the text.
        View v = textView(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.pump(1000);
    }

    /** Taps the drawer row titled title. */
    private void drawer(Activity activity, String title) {
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        // The pause lets the drawer open before its rows are searched.
        app.pump(500);
        View row = textView(activity.findViewById(R.id.left_drawer), title);
        // Drawer rows are found by isClickable, not by listener, so the climb stops at the
        // clickable row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        app.pump(1500);
    }

    /** Logs in as alice through the drawer's Login screen. */
    private Navigation_Activity login(Navigation_Activity nav) {
        // The Login screen may open as a dialog or as an activity; loginView handles both.
        drawer(nav, "Login");
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return loginView() != null;
            }
        }, 10000));
        View v = loginView();
        ((EditText) v.findViewById(R.id.username)).setText("alice");
        ((EditText) v.findViewById(R.id.password)).setText("alice123");
        v.findViewById(R.id.login).performClick();
        assertTrue(app.pumpUntil(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Login is done when no login view is left and a navigation activity is on top
                // again.
                return loginView() == null && app.top() instanceof Navigation_Activity;
            }
        }, 20000));
        app.pump(1000);
        // Returned because the activity on top may not be the one passed in.
        return (Navigation_Activity) app.top();
    }

    private View loginView() {
        // A dialog holding the username field takes precedence over the top activity.
        Dialog d = AppDriver.latestDialog();
        if (d != null && d.findViewById(R.id.username) != null) {
            return d.getWindow().getDecorView();
        }
        View v = app.top() == null ? null : app.top().findViewById(R.id.username);
        // The activity's form counts only while its username field is shown.
        return v != null && v.isShown() ? app.top().getWindow().getDecorView() : null;
    }

    /**
     * Declared boolean so it can sit in an || expression; it never returns normally.
     */
    private static boolean fail(String why) {
        throw new AssertionError(why);
    }

    private static boolean backendHas(String sql, String text) {
        // Any error while reading the backend counts as not yet, so a waiting condition keeps
        // polling instead of failing.
        try {
            return AppDriver.state(sql).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

}
