/*
 * Keeps the per-user local SQLite store (favorites, notes, feedback answers, direct messages, live
 * stream messages and polls, leads) behind one lazily created instance. Its helper builds the
 * schema on first open and migrates older schema versions step by step. Static helpers elsewhere
 * reach the data through getInstance(context).getdb(). It also shows one-time prompts gated by
 * settings and preference flags, and routes an object type string to the matching favorites
 * table's status lookup. It turns a cursor's first column into a CSV string, and starts the
 * favorite, note, message, attendee and feedback syncs when the attendee is logged in.
 */
package com.selbero.azimov.model.userData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

public final class UserData {

    /**
     * Kinds of object that can be favorited; getFavoriteStatus dispatches on lowercase strings
     * such as "event" and "venue", not on these constants.
     */
    public enum FAVORITE_TYPES {
        EVENT,
        EVENT_TYPE,
        VENUE,
        ATTENDEE
    }

    /**
     * Event payload describing a favorite status change; the constructors take the serial as an
     * int and it is widened into the long field.
     */
    public static class OnFavoriteChanged {
        public String objectType;
        public long objectSerial;
        public int favoriteStatus;
        public boolean allChanged;
        public long fragmentHashCode;

        /**
         * Same as the full constructor with allChanged set to false.
         */
        public OnFavoriteChanged(String objectType, int objectSerial, int favoriteStatus, Fragment fragment) {
            this(objectType, objectSerial, favoriteStatus, fragment, false);
        }

        public OnFavoriteChanged(String objectType, int objectSerial, int favoriteStatus, Fragment fragment, boolean allChanged) {
            this.objectType = objectType;
            this.objectSerial = objectSerial;
            this.favoriteStatus = favoriteStatus;
            this.allChanged = allChanged;

            // Only the fragment's hash code is kept, not the fragment itself; with a null fragment
            // the field keeps its default of 0.
            if (fragment != null) {
                this.fragmentHashCode = fragment.hashCode();
            }
        }

    }

    public static ProgressDialog progressDialogSync;

    private DatabaseHelper mDbHelper;

    private static final String TAG = "UserData";

    //  Database Values
    private static final String DATABASE_NAME = "favorites.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion, so each new schema change needs both an upgrade step there and the matching
     * statement in createDbTables.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Preference key that reads true (the default) until askForSync has shown the sync prompt
     * once.
     */
    public static final String PREF_SYNCTOWEB_FIRSTTIME = "SYNCTOWEB_firsttime";

    public static final String PREF_REMINDER = "REMINDER";

    /**
     * Preference key that reads true (the default) until showRankingPopup has shown its dialog
     * once.
     */
    public static final String PREF_RANKING_POPUP_FIRSTTIME = "RANKING_POPUP_firsttime";

    // singleton
    private static UserData instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; only the context passed
     * on that first call is used to build the helper, and later contexts are ignored.
     */
    public static synchronized UserData getInstance(Context context) {

        if (instance == null) {
            instance = new UserData();
            instance.open(context);
        }

        return instance;
    }

    /**
     * Runs one migration statement and logs any SQLException instead of throwing, so one failing
     * step, such as adding a column that already exists, does not stop the remaining upgrade
     * steps.
     */
    private static void updateDB(SQLiteDatabase db, String alterSQL) {
        try {
            db.execSQL(alterSQL);
        } catch (SQLException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Builds the full current schema in one pass. Fresh installs come here while upgraded installs
     * go through onUpgrade, so the result must match what running every upgrade step produces.
     */
    private static void createDbTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE EventFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, pid TEXT, reminder INTEGER DEFAULT(0), title TEXT, subtitle TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, calendar_event_id INTEGER DEFAULT(0), calendar_id INTEGER DEFAULT(0), active INTEGER DEFAULT(1), synchronised INTEGER DEFAULT(0) );");

        db.execSQL("CREATE TABLE IndexFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, pid TEXT, name TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, active INTEGER DEFAULT(1), synchronised INTEGER DEFAULT(0) );");

        db.execSQL("CREATE TABLE VenueFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, pid TEXT, name TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, active INTEGER DEFAULT(1), synchronised INTEGER DEFAULT(0) );");

        db.execSQL("CREATE TABLE NoteFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, pid TEXT, type TEXT, note TEXT, rating FLOAT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, active INTEGER DEFAULT(1), synchronised INTEGER DEFAULT(0) );");

        db.execSQL("CREATE TABLE AttendeeFavorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, pid TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, active INTEGER DEFAULT(1), synchronised INTEGER DEFAULT(0) );");

        db.execSQL("CREATE TABLE FeedbackAnswers ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, event_Serial INTEGER, set_id INTEGER, question_serial INTEGER, ANSWER TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0) );");

        // uuid is UNIQUE, so a second row with the same uuid violates the constraint.
        db.execSQL("CREATE TABLE DirectMessages ( _id INTEGER PRIMARY KEY AUTOINCREMENT, other_attendee_serial INTEGER, sent INTEGER, pid TEXT, message TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), read INTEGER DEFAULT(0), uuid TEXT UNIQUE  );");

        db.execSQL(SessionLiveStreamMessages.CREATE_TABLE);

        db.execSQL("CREATE TABLE SessionLivePolls ( _id INTEGER PRIMARY KEY, session_id TEXT, pid TEXT, question TEXT, type TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, options TEXT, results TEXT, num_users INTEGER, answers TEXT, answers_sent INTEGER DEFAULT(0), time_open TIMESTAMP, time_close TIMESTAMP, active INTEGER DEFAULT(1) );");

        // A lead row is unique per pid and original_serial pair, so one user cannot hold two rows
        // for the same original serial.
        db.execSQL("CREATE TABLE Lead ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, first_name TEXT, last_name TEXT, picture_url TEXT, search TEXT, active INTEGER, original_serial INTEGER, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), additional_info_synced INTEGER DEFAULT(0),  UNIQUE (pid , original_serial)  );");

        // Extension rows are unique per pid, serial_ref and key, which allows one value per key
        // for each referenced serial and user.
        db.execSQL("CREATE TABLE LeadDataExtension ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, serial_ref INTEGER, key TEXT, value TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0),  UNIQUE (pid , serial_ref , key)  );");

        // The class is named by a setting and receives the same database. This runs after the core
        // tables, both on first creation and after clearDatabase.
        Reflect.BuildClass.withClassNameSetting("CONFIG_favorites_createDbTable_class").setParameters(db).runConstructor(); // Allow module to perform table creation

    }

    /**
     * Drops and recreates the tables on the open database, which discards all stored user data.
     */
    public void clearDatabase() {
        clearDatabase(getdb());
    }

    /**
     * This drop list must track the core tables in createDbTables; tables added by the reflective
     * hook there are not listed here.
     */
    private static void clearDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS EventFavorites");
        db.execSQL("DROP TABLE IF EXISTS IndexFavorites");
        db.execSQL("DROP TABLE IF EXISTS VenueFavorites");
        db.execSQL("DROP TABLE IF EXISTS AttendeeFavorites");
        db.execSQL("DROP TABLE IF EXISTS FeedbackAnswers");
        db.execSQL("DROP TABLE IF EXISTS NoteFavorites");
        db.execSQL("DROP TABLE IF EXISTS DirectMessages");
        db.execSQL("DROP TABLE IF EXISTS SessionLiveStreamMessages");
        db.execSQL("DROP TABLE IF EXISTS SessionLivePolls");
        db.execSQL("DROP TABLE IF EXISTS Lead");
        db.execSQL("DROP TABLE IF EXISTS LeadDataExtension");

        createDbTables(db);
    }

    /**
     * Closes any earlier helper before replacing it; getInstance calls this once, right after
     * building the instance.
     */
    private void open(Context context) {
        close();
        mDbHelper = new DatabaseHelper(context);
    }

    private void close() {
        if (mDbHelper != null)
            mDbHelper.close();
    }

    /**
     * Goes through getWritableDatabase, which opens the file and runs onCreate or onUpgrade on
     * first use, so schema work happens at the first query rather than inside getInstance.
     */
    public SQLiteDatabase getdb() {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * The prompt appears only when the favorite syncing setting is on and the first-time flag is
     * still true. The flag is cleared right after showing, so later calls do nothing.
     */
    public static void askForSync(Context context) {

        // Should we ask for favoriting
        if (Settings.getBoolean("CONFIG_enable_favorite_syncing", false)) {
            PrefsGlobal prefs = PrefsGlobal.getInstance(context);

            if (prefs.get(PREF_SYNCTOWEB_FIRSTTIME, true)) {
                Sync.displaySync(context);
                prefs.put(PREF_SYNCTOWEB_FIRSTTIME, false);
            }
        }
    }

    /**
     * Shown once, and only when more than two favorite degrees are configured and the popup
     * setting is not false. With the default maximum of 2, the popup never appears.
     */
    public static void showRankingPopup(Context context) {
        // Should Ranking be enabled
        if ((getMaxFavoriteDegree() > 2) && Settings.getBoolean("CONFIG_favorite_degree_show_popup", true)) {
            PrefsGlobal prefs = PrefsGlobal.getInstance(context);

            if (prefs.get(PREF_RANKING_POPUP_FIRSTTIME, true)) {
                // Build message
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);
                // 10 dp is converted to pixels so the padding scales with screen density.
                int pad = Util.dpToPixel(context, 10);
                ll.setPadding(pad, pad, pad, pad);
                ll.setBackgroundColor(Color.WHITE);

                ImageView img = new ImageView(context);
                img.setImageDrawable(
                    Theme.DrawableBuilder.with(context).res(R.drawable.favorite_degree_popup).build());

                LinearLayout.LayoutParams imgParam =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imgParam.gravity = Gravity.CENTER;
                ll.addView(img, imgParam);

                TextView msg = new AzimovTextView(context);
                msg.setText(context.getString(R.string.favorite_ranking_popup_message));
                msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                msg.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams msgParam =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                msgParam.gravity = Gravity.CENTER;
                msgParam.setMargins(0, Util.dpToPixel(context, 10), 0, 0);
                ll.addView(msg, msgParam);

                // Build and show dialog box
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setView(ll);
                alert.create();
                alert.setPositiveButton(R.string.close, null).show();

                // The flag is cleared right after show() is called, so the popup is not offered
                // again regardless of how the user dismisses it.
                prefs.put(PREF_RANKING_POPUP_FIRSTTIME, false);
            }
        }
    }

    /**
     * Defaults to 2; a configured value above 2 enables the ranking popup.
     */
    public static int getMaxFavoriteDegree() {
        return Settings.getInt("CONFIG_favorite_degree_max", 2);
    }

    /**
     * Matches the type string exactly and case-sensitively. An unknown type returns 0 without any
     * query, and a null type throws NullPointerException from equals.
     */
    public static int getFavoriteStatus(Context context, String object_type, int object_serial) {
        // Get info
        int status = 0;

        if (object_type.equals("event")) {
            status = EventFavorites.getFavoriteStatus(context, object_serial);
        } else if (object_type.equals("event_type")) {
            status = IndexFavorites.getFavoriteStatus(context, object_serial);
        } else if (object_type.equals("venue")) {
            status = VenueFavorites.getFavoriteStatus(context, object_serial);
        } else if (object_type.equals("attendee")) {
            status = AttendeeFavorites.getFavoriteStatus(context, object_serial);
        }

        return status;
    }

    /**
     * Returns the serials of the current user's active rows in the given table as comma-separated values.
     */
    protected static String getActiveSerialCSV(Context context, String TABLE_NAME, String COL_SERIAL, String COL_PID, String COL_ACTIVE) {
        // Only the current pid's rows with an active value of 1 or more qualify, and rows with 0
        // are left out. For example, active serials 5 and 9 give "5,9".
        Cursor c = getInstance(context).getdb()
                       .query(TABLE_NAME,
                              new String[]{ COL_SERIAL }, COL_PID + " = ? AND " + COL_ACTIVE + " >= 1", new String[]{ Model.getPid(context) },
                              null, null, null);

        final String result = getCSVStringFromCursorFirstItem(c);
        c.close();

        return result;
    }

    /**
     * Reads column 0 of each row from the cursor's current position onward and leaves the cursor
     * open. For example, rows 12, 40 and 7 give "12,40,7", and no rows give an empty string.
     */
    public static String getCSVStringFromCursorFirstItem(Cursor c) {
        // Allocate the buffer
        StringBuilder sb = new StringBuilder();

        while (c.moveToNext()) {
            // A comma is added only before a value that follows another, so the string never has a
            // leading or trailing comma.
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(c.getString(0));
        }

        // Return the CSV
        return sb.toString();
    }

    /**
     * Does nothing unless the attendee is logged in; the five sync calls are made in sequence, and
     * only the attendee sync passes a callback.
     */
    public static void syncAllUserData(Activity context) {
        if (AttendeeApi.getInstance().isLoggedIn(context)) {
            FavoriteSyncApi.getInstance().syncFavorites(context, null);
            NoteSyncApi.getInstance().syncNotes(context, null);
            AttendeeMessagingApi.getInstance().syncDirectMessages(context, null);
            AttendeeApi.getInstance().sync(context, null, new OnFinishListener() {
                @Override
                public void onFinish(Boolean result) {
                    // result is a boxed Boolean, so the null check avoids an unboxing
                    // NullPointerException; OnAttendeeDbReady is posted only for a true result.
                    if ((result != null) && result) {
                        BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
                    }
                }
            });
            FeedbackSyncApi.getInstance().sync(context, null);
        }
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Passes a null cursor factory so default cursors are used; the name and version decide
         * which file opens and whether onCreate or onUpgrade runs.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * create the tables
         *
         * @param db database
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createDbTables(db);
        }

        /**
         * upgrade the table
         *
         * @param db         database
         * @param oldVersion old database version
         * @param newVersion new database version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Versions below 3 are not migrated: every table is dropped and rebuilt with the
            // current schema, which discards the data.
            if (oldVersion < 3) {
                Logger.e(TAG,
                             "Upgrading database from version " + oldVersion + " to " + newVersion + ", " + "which will destroy all old data");

                clearDatabase(db);
            } else {
                // The steps are separate ifs, not else-ifs, so they accumulate: a version 6
                // database runs the steps for 7 through 11 in order and ends at the schema that
                // createDbTables builds.
                if (oldVersion < 4) {
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                }

                if (oldVersion < 5) {
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN calendar_event_id INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE EventFavorites ADD COLUMN calendar_id INTEGER DEFAULT(0)");
                }

                if (oldVersion < 6) {
                    updateDB(db, "ALTER TABLE NoteFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE IndexFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                }

                if (oldVersion < 7) {
                    // Feedback
                    updateDB(db, "ALTER TABLE FeedbackAnswers ADD COLUMN timestamp TIMESTAMP DEFAULT(0)");
                    updateDB(db, "ALTER TABLE FeedbackAnswers ADD COLUMN synchronised INTEGER DEFAULT(0)");

                    // Module messaging
                    updateDB(db,
                                 "CREATE TABLE DirectMessages ( _id INTEGER PRIMARY KEY AUTOINCREMENT, other_attendee_serial INTEGER, sent INTEGER, pid TEXT, message TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), read INTEGER DEFAULT(0), uuid TEXT UNIQUE  );");

                    updateDB(db, SessionLiveStreamMessages.CREATE_v7);

                    // The table is created without time_open, time_close and active; the version 8
                    // step below adds those columns, so the two steps must stay in this order.
                    updateDB(db,
                                 "CREATE TABLE SessionLivePolls ( _id INTEGER PRIMARY KEY, session_id TEXT, pid TEXT, question TEXT, type TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, options TEXT, results TEXT, num_users INTEGER, answers TEXT, answers_sent INTEGER DEFAULT(0) );");
                }

                if (oldVersion < 8) {
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN time_open TIMESTAMP");
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN time_close TIMESTAMP");
                    updateDB(db, "ALTER TABLE SessionLivePolls ADD COLUMN active INTEGER DEFAULT(1)");
                }

                if (oldVersion < 9) {
                    updateDB(db, "ALTER TABLE VenueFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                    updateDB(db, "ALTER TABLE AttendeeFavorites ADD COLUMN synchronised INTEGER DEFAULT(0)");
                }

                if(oldVersion < 10) {
                    updateDB(db, "ALTER TABLE SessionLiveStreamMessages ADD COLUMN visible INTEGER DEFAULT(1)");
                }

                if(oldVersion < 11) {
                    updateDB(db, "ALTER TABLE SessionLiveStreamMessages ADD COLUMN orig_uuid TEXT");

                    // These statements match the ones in createDbTables, so upgraded installs and
                    // new installs end up with the same Lead tables.
                    updateDB(db,
                             "CREATE TABLE Lead ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, first_name TEXT, last_name TEXT, picture_url TEXT, search TEXT, active INTEGER, original_serial INTEGER, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), additional_info_synced INTEGER DEFAULT(0),  UNIQUE (pid , original_serial)  );");

                    updateDB(db,
                             "CREATE TABLE LeadDataExtension ( _id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, serial_ref INTEGER, key TEXT, value TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0),  UNIQUE (pid , serial_ref , key)  );");
                }
            }
        }
    }
}
