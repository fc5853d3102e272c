/*
 * Stores each user's notes and ratings on app objects in a local SQLite table. An object is keyed
 * by a type string and a serial, and every query is limited to the current pid from Model.getPid.
 * Local edits go through saveEditedNote, which marks rows unsynchronised and posts OnNoteChanged
 * on the bus. Sync code reads those rows with getUnSynchronised and flags them with
 * setSynchronised, while server copies arrive through addNoteFromSync already marked synchronised.
 * A note counts as filled when it is active and has non-empty text or a rating above zero; the
 * serial list, the count and the combined cursor all use this filter.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.List;

public class NoteFavorites extends UserDataBase {

    private static final String TAG = NoteFavorites.class.getSimpleName();
    public static final String TABLE_NAME = "NoteFavorites";

    public static final String COL_ID = "_id";
    public static final String COL_SERIAL = "serial";
    public static final String COL_PID = "pid";
    public static final String COL_TYPE = "type";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_TEXT = "note";
    public static final String COL_ACTIVE = "active";
    public static final String COL_RATING = "rating";
    public static final String COL_SYNCHRONISED = "synchronised";
    /**
     * New rows default to active=1 and synchronised=0, so a plain insert from saveEditedNote
     * counts as an unsynced local note; timestamp defaults to the SQLite current time.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERIAL + " INTEGER, "
            + COL_PID + " TEXT, "
            + COL_TYPE + " TEXT, "
            + COL_TEXT + " TEXT, "
            + COL_RATING + " FLOAT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_ACTIVE + " INTEGER DEFAULT(1), "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0)"
            + " );";

    /**
     * Migration adding the synchronised column; rows that already exist get 0 and so are returned
     * by getUnSynchronised.
     */
    public static final String UPDATE_v6a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";

    /**
     * In-memory copy of one row; serial stays -1 and type and text stay empty until filled from a
     * cursor or by the caller.
     */
    public static class Note {
        public final static String KEY_ID = "id";
        public String type = "";
        public int serial = -1;
        public Date date;
        public String text = "";
        public float rating = 0f;

        @Override
        public String toString() {
            // Text is cut to its first 15 characters, so a 40-character note shows characters 0 to
            // 14 and a 5-character note shows all of them.
            return type + " " + serial + " " + DateUtil.getDatetimeAsUtcIsoString(date) + " " + text.substring(0, Math.min(text.length(), 15));
        }
    }

    public static boolean isSyncEnabled() {
        return true;
    }

    /**
     * Saves a user edit: text is made non-null and trimmed, then the row found by loadNote is
     * updated. If there is no row, one is inserted only when there is text or a rating above 0, so
     * an empty edit of a note that does not exist writes nothing and posts no event.
     */
    public static void saveEditedNote(Context c, String type, int serial, String text, float rating, int active) {
        if (text == null) {
            text = "";
        }
        text = text.trim();

        final SQLiteDatabase db = UserDataBase.getDb(c);
        boolean hasBeenUpdated = false;
        // The lookup decides between insert and update; loadNote matches on pid, type and serial,
        // the same keys the update and delete use.
        final Note n = loadNote(c, type, serial);
        if (n == null) {
            if (!TextUtils.isEmpty(text) || rating > 0) {
                final ContentValues v = new ContentValues();
                v.put(COL_TYPE, type);
                v.put(COL_SERIAL, serial);
                // The pid ties the row to the current user; every read and write in this class
                // filters on it.
                v.put(COL_PID, Model.getPid(c));
                v.put(COL_TEXT, text);
                v.put(COL_RATING, rating);
                db.insert(TABLE_NAME, null, v);
                hasBeenUpdated = true;
            }
        } else {
            //if sync of notes is disabled and all data is empty, the note is deleted
            if (!isSyncEnabled() && TextUtils.isEmpty(text) && rating <= 0f) {
                // Type is matched with IS rather than =, so a null type also finds its row.
                db.delete(TABLE_NAME, COL_PID + " = ? AND " + COL_TYPE + " IS ? AND " + COL_SERIAL + " = ?",
                        new String[]{Model.getPid(c), type, String.valueOf(serial)});
                hasBeenUpdated = true;
            } else {
                final ContentValues v = new ContentValues();
                v.put(COL_TEXT, text);
                v.put(COL_RATING, rating);
                // Resetting synchronised to 0 makes the edit appear in getUnSynchronised until
                // setSynchronised flags it again.
                v.put(COL_SYNCHRONISED, 0);
                // The timestamp is set explicitly because the column default only applies on
                // insert.
                v.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
                v.put(COL_ACTIVE, active);
                db.update(TABLE_NAME, v, COL_PID + " = ? AND " + COL_TYPE + " IS ? AND " + COL_SERIAL + " = ?",
                        new String[]{Model.getPid(c), type, String.valueOf(serial)});
                hasBeenUpdated = true;
            }
        }

        // The event follows an insert, update or delete, but not a skipped empty new note.
        if (hasBeenUpdated) {
            BusProvider.getInstance().post(new OnNoteChanged(type, serial));
        }
    }

    /**
     * Bus event carrying the type and serial of the changed note, so listeners can refresh that
     * one object.
     */
    public static class OnNoteChanged {
        public String objectType;
        public int objectSerial;

        public OnNoteChanged(String type, int serial) {
            objectType = type;
            objectSerial = serial;
        }
    }

    /**
     * Writes a note received from the server with synchronised=1, so getUnSynchronised does not
     * send it back. A null timestamp becomes now; any other value is parsed as ISO 8601 and stored
     * again as a UTC string. Rating is not written, so an inserted row has no rating.
     */
    public static void addNoteFromSync(Context c, String type, int serial, String text, int active, String timestamp) {
        final ContentValues v = new ContentValues();
        v.put(COL_SYNCHRONISED, 1);
        v.put(COL_ACTIVE, active);
        v.put(COL_TEXT, text);

        final String date;
        if (timestamp == null) {
            date = DateUtil.getDatetimeAsUtcIsoString(new Date());
        } else {
            date = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));
        }
        v.put(COL_TIMESTAMP, date);

        // Type, serial and pid are added only on insert; an update keeps them and finds the row by
        // all three.
        final Note n = loadNote(c, type, serial);
        if (n == null) {
            v.put(COL_TYPE, type);
            v.put(COL_SERIAL, serial);
            v.put(COL_PID, Model.getPid(c));
            final SQLiteDatabase db = getDb(c);
            db.insert(TABLE_NAME, null, v);
        } else {
            final SQLiteDatabase db = getDb(c);
            db.update(TABLE_NAME, v, COL_TYPE + " = ? AND " + COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{type, Integer.toString(serial), Model.getPid(c)});
        }
    }

    /**
     * Returns the first row for the current pid, type and serial as a Note, or null when no row
     * matches or the cursor is null; the stored timestamp is parsed back into date.
     */
    public static Note loadNote(Context c, String type, int serial) {
        final SQLiteDatabase db = UserDataBase.getDb(c);
        final Cursor curNote = db.query(TABLE_NAME,
                new String[]{COL_TEXT, COL_RATING, COL_TIMESTAMP},
                COL_PID + " = ? AND " + COL_TYPE + " IS ? AND " + COL_SERIAL + " = ?",
                new String[]{Model.getPid(c), type, String.valueOf(serial)},
                null,
                null,
                null);

        if (curNote != null) {
            Note note = null;
            if (curNote.moveToFirst()) {
                note = new Note();
                note.type = type;
                note.serial = serial;

                note.text = curNote.getString(curNote.getColumnIndexOrThrow(COL_TEXT));
                note.rating = curNote.getFloat(curNote.getColumnIndexOrThrow(COL_RATING));
                note.date = DateUtil.datetime_from_iso(curNote.getString(curNote.getColumnIndexOrThrow(COL_TIMESTAMP)));
            }

            curNote.close();
            return note;
        }
        return null;
    }

    /**
     * Each of these four loaders passes the comma-separated serials of filled notes of one type to
     * another class's loader; notes on events 4 and 9 give "4,9".
     */
    public static SqlCursorLoader getEventsNotesByDateCursorLoader(Context c, String[] projection) {
        return EventFavorites.getEventsOrderByDateCursorLoader(c, getActiveNotesSerialCSV(c, "event"), projection);
    }

    public static SqlCursorLoader getIndexesNotesCursorLoader(Context c, String[] projection) {
        return IndexFavorites.getIndexesCursorLoader(c, getActiveNotesSerialCSV(c, "event_type"), projection);
    }

    public static SqlCursorLoader getAttendeesNotesCursorLoader(Context c, String[] projection) {
        return Attendee.getAttendeesCursorLoader(c, getActiveNotesSerialCSV(c, "attendee"), projection);
    }

    public static SqlCursorLoader getVenuesNotesCursorLoader(Context c, String[] projection) {
        return VenueFavorites.getVenuesForTypesCursorLoader(c, getActiveNotesSerialCSV(c, "venue"), projection);
    }

    /**
     * Collects the serials of active rows of one type that have text or a rating above 0, in query
     * order; no matching rows give an empty string.
     */
    public static String getActiveNotesSerialCSV(Context c, String type) {
        final Cursor cursor = UserDataBase.getDb(c).query(TABLE_NAME,
                new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + " = 1 AND " + COL_TYPE + " IS ? AND ( length(" + COL_TEXT + ")>0 OR ( " + COL_RATING + ">0 AND length(" + COL_RATING + ")>0 ) )",
                new String[]{Model.getPid(c), type},
                null,
                null,
                null
        );

        final StringBuilder sb = new StringBuilder();

        while (cursor.moveToNext()) {
            final String serial = cursor.getString(0);
            // A comma goes only between items, so serials 3 and 7 give "3,7" with no leading or
            // trailing comma.
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(serial);
        }

        cursor.close();
        return sb.toString();
    }

    /**
     * Removes synchronised, active rows that hold neither text nor a rating. A row with null text
     * is kept, because length(NULL)=0 is not true in SQL.
     */
    public static void deleteSyncedEmptyNotes(Context c) {
        UserDataBase.getDb(c).delete(TABLE_NAME, COL_PID + " = ? " +
                        " AND " + COL_ACTIVE + " = 1 AND " + COL_SYNCHRONISED + " = 1 AND ( length(" + COL_TEXT + ")=0 AND ( " + COL_RATING + "=0 OR length(" + COL_RATING + ")=0 ) )",
                new String[]{Model.getPid(c)}
        );
    }

    /**
     * Builds one raw SQL UNION with a SELECT for each event, event_type and attendee note. Each
     * SELECT adds original_serial, event_type_category and catOrder columns, so the three kinds
     * share one column set. With empty=false only filled notes are kept; with onlyUnsynced only
     * rows with synchronised=0 are kept.
     */
    public static Cursor getNotesCursor(Context ctx, boolean empty, boolean onlyUnsynced) {
        final SQLiteDatabase db = getDb(ctx);

        // The pid is escaped and inlined because this condition is appended both to the
        // parameterised lookups and to the raw UNION string, which has no arguments.
        String condition = " AND " + COL_ACTIVE + " =1 AND " + COL_PID + " = " + DatabaseUtils.sqlEscapeString(Model.getPid(ctx)) + " ";
        if (!empty) {
            condition += " AND "
                    + " ( length(" + COL_TEXT + ")>0 OR ( " + COL_RATING + ">0 AND length(" + COL_RATING + ")>0 ) )"
                    + " ";
        }

        if (onlyUnsynced) {
            condition += " AND " + COL_SYNCHRONISED + " = 0";
        }

        Cursor curAllEventNotes = UserDataBase.getDb(ctx).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_TYPE + " IS ? " + condition, new String[]{"event"}, null, null, null);
        String queryEvents = "";
        while (curAllEventNotes.moveToNext()) {
            final int type_serial = curAllEventNotes.getInt(curAllEventNotes.getColumnIndexOrThrow(COL_SERIAL));
            // One event serial can match several event rows; each adds its own SELECT carrying
            // that row's original_serial.
            final Cursor curEvent = Database.getDB(ctx).select("event", new String[]{"original_serial"}, "serial = ? ", new String[]{String.valueOf(type_serial)}, null, null, null);
            while (curEvent.moveToNext()) {

                String original_serial = curEvent.getString(curEvent.getColumnIndex("original_serial"));
                original_serial = original_serial.trim();

                // The first part starts with SELECT and later parts with UNION SELECT; UNION also
                // removes identical rows.
                if (TextUtils.isEmpty(queryEvents)) {
                    queryEvents += "SELECT";
                } else {
                    queryEvents += " UNION SELECT";
                }
                queryEvents += " *, " + DatabaseUtils.sqlEscapeString(original_serial) + " AS original_serial, '' AS event_type_category, '' AS catOrder FROM NoteFavorites WHERE " + COL_TYPE + "  IS 'event' AND " + COL_SERIAL + " = " + type_serial + condition;
            }
            curEvent.close();
        }
        curAllEventNotes.close();


        Cursor curAllIndexNotes = UserDataBase.getDb(ctx).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_TYPE + " IS ?" + condition, new String[]{"event_type"}, null, null, null);
        while (curAllIndexNotes.moveToNext()) {
            final int serial = curAllIndexNotes.getInt(curAllIndexNotes.getColumnIndexOrThrow(COL_SERIAL));

            // Left joins keep an event type that has no category, giving null name and sort; only
            // the first result row is read, so a type linked to several categories gets one of
            // them.
            final String queryIndice = "SELECT t.original_serial AS original_serial, c.name AS event_type_category"
                    + ", c.sort_order AS sort"
                    + " FROM event_type AS t"
                    + " LEFT JOIN event_type_event_type_category_links AS l ON t.serial = l.event_type"
                    + " LEFT JOIN event_type_category AS c ON c.serial= l.event_type_category"
                    + " WHERE t.serial = " + serial;
            Cursor indice = Database.getDB(ctx).query(queryIndice);
            if (indice.moveToFirst()) {
                String ori_serial = indice.getString(indice.getColumnIndexOrThrow("original_serial"));
                ori_serial = ori_serial.trim();
                String cat = indice.getString(indice.getColumnIndexOrThrow("event_type_category"));
                String sort = indice.getString(indice.getColumnIndexOrThrow("sort"));

                indice.close();
                // A null category or sort becomes an empty string, which is then inlined as ''.
                if (TextUtils.isEmpty(cat)) {
                    cat = "";
                }
                if (TextUtils.isEmpty(sort)) {
                    sort = "";
                }
                if (TextUtils.isEmpty(queryEvents)) {
                    queryEvents += "SELECT";
                } else {
                    queryEvents += " UNION SELECT";
                }
                queryEvents += " *, " + DatabaseUtils.sqlEscapeString(ori_serial) + " AS original_serial, " + DatabaseUtils.sqlEscapeString(cat) + " AS event_type_category, " + DatabaseUtils.sqlEscapeString(sort) + " AS catOrder FROM NoteFavorites WHERE " + COL_TYPE + "  IS 'event_type' AND " + COL_SERIAL + " = " + serial + "" + condition;
            }
        }
        curAllIndexNotes.close();


        Cursor curAllAttendeeNotes = UserDataBase.getDb(ctx).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_TYPE + " IS ?" + condition, new String[]{"attendee"}, null, null, null);
        while (curAllAttendeeNotes.moveToNext()) {
            final int serialAuthor = curAllAttendeeNotes.getInt(curAllAttendeeNotes.getColumnIndexOrThrow(COL_SERIAL));

            if (TextUtils.isEmpty(queryEvents)) {
                queryEvents += "SELECT";
            } else {
                queryEvents += " UNION SELECT";
            }
            // Attendee notes use their own serial as original_serial and have no category.
            queryEvents += " *, '" + serialAuthor + "' AS original_serial, '' AS event_type_category, '' AS catOrder FROM NoteFavorites WHERE " + COL_TYPE + "  IS 'attendee' AND " + COL_SERIAL + " = " + serialAuthor + "" + condition;

        }
        curAllAttendeeNotes.close();


        if (TextUtils.isEmpty(queryEvents)) {
            // With no notes at all, the query returns no rows but still has NoteFavorites'
            // columns, instead of running an empty SQL string.
            queryEvents = "SELECT * FROM NoteFavorites WHERE 1 = 0";
        } else {
            // The ORDER BY applies to the whole UNION: by type, then category order, then rating
            // ascending, then newest timestamp first.
            queryEvents += " ORDER BY " + COL_TYPE + ", "
                    + "catOrder" + ", "
                    + COL_RATING + ", "
                    + COL_TIMESTAMP + " DESC";
        }

        // The caller receives an open cursor and must close it.
        Cursor curAll = db.rawQuery(queryEvents, null);


        return curAll;
    }

    public static boolean hasNotes(Context context) {
        return getNbNotes(context) > 0;
    }

    /**
     * retrieves number of notes active and filled with (text or rating)
     *
     * @param context the context
     * @return number of notes active and filled with (text or rating)
     */
    public static int getNbNotes(Context context) {
        final SQLiteDatabase db = getDb(context);
        final Cursor curNoteCount = db.rawQuery(
                "SELECT count(*)" +
                        " FROM " + TABLE_NAME +
                        " WHERE " + COL_PID + " = ?" +
                        " AND " + COL_ACTIVE + " = 1"
                        + " AND ( length(" + COL_TEXT + ")>0 OR ( " + COL_RATING + ">0 AND length(" + COL_RATING + ")>0 ) )"
                , new String[]{Model.getPid(context)});
        // count(*) always returns exactly one row, so moveToFirst succeeds even when there are no
        // notes.
        curNoteCount.moveToFirst();
        int nb = curNoteCount.getInt(0);
        curNoteCount.close();
        return nb;
    }

    /**
     * Reads the filled active notes through getNotesCursor and passes them to exportNotes. Date is
     * not read, so exported notes carry none.
     */
    public static void exportAllNotes(Context context) {
        final Cursor curAll = NoteFavorites.getNotesCursor(context, false, false);

        // The array is sized by the row count, so the loop fills every slot.
        final Note[] notes = new Note[curAll.getCount()];
        int i = 0;
        while (curAll.moveToNext()) {

            final Note note = new Note();
            note.type = curAll.getString(curAll.getColumnIndexOrThrow(NoteFavorites.COL_TYPE));
            note.serial = curAll.getInt(curAll.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));
            note.rating = curAll.getFloat(curAll.getColumnIndexOrThrow(NoteFavorites.COL_RATING));
            note.text = curAll.getString(curAll.getColumnIndexOrThrow(NoteFavorites.COL_TEXT));
            notes[i] = note;
            i++;
        }
        curAll.close();

        exportNotes(context, notes);
    }

    /**
     * Builds an email. The subject is the export subject string, a space and the app name. For
     * each note the body has the object name, the date and time for events, the rating if above 0
     * and the text if non-empty, then a blank line. The result is handed to Util.email.
     */
    public static void exportNotes(Context c, Note... notes) {
        final StringBuffer message = new StringBuffer();
        final StringBuffer subject = new StringBuffer();

        subject.append(c.getString(R.string.export_note_subject)).append(" ").append(c.getString(R.string.app_name));

        for (Note note : notes) {
            // The note's type and serial are resolved to the app object whose name heads its
            // entry.
            final DataObject o = DataObject.getObject(note.type, note.serial);
            message.append(o.name()).append("\n");

            if (o instanceof Event) {
                message.append(((Event) o).getDateTimeString(c)).append("\n");
            }

            if (note.rating > 0) {
                message.append(c.getString(R.string.export_note_body_my_rating)).append(" ").append(note.rating).append("\n");
            }

            if (!TextUtils.isEmpty(note.text)) {
                message.append(c.getString(R.string.export_note_body_my_notes)).append(" ").append(note.text).append("\n");
            }
            message.append("\n");
        }


        Util.email(c, null, subject.toString(), message.toString(), null, null);


    }


    /**
     * Returns every row with synchronised=0 for the pid, including inactive and empty ones. The
     * _id is included so the caller can pass the uploaded ids to setSynchronised.
     */
    public static Cursor getUnSynchronised(Context ctx) {
        String column = COL_PID + " = ? AND " + NoteFavorites.COL_SYNCHRONISED + "=0";
        String[] selectionArgs;
        selectionArgs = new String[]{Model.getPid(ctx)};
        return UserDataBase.getDb(ctx).query(
                TABLE_NAME,
                new String[]{
                        COL_ID,
                        NoteFavorites.COL_TYPE,
                        NoteFavorites.COL_SERIAL,
                        NoteFavorites.COL_TEXT,
                        NoteFavorites.COL_TIMESTAMP,
                        NoteFavorites.COL_ACTIVE
                },
                column,
                selectionArgs,
                null,
                null,
                null);
    }

    /**
     * Flags the listed _id rows of the current pid as synchronised; the ids are joined into the IN
     * list, so [5, 8] gives IN (5,8).
     */
    public static void setSynchronised(Context context, List<Integer> ids) {
        final ContentValues val = new ContentValues();
        val.put(COL_SYNCHRONISED, 1);
        UserDataBase.getDb(context).update(
                TABLE_NAME,
                val,
                NoteFavorites.COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ? ",
                new String[]{
                        Model.getPid(context)
                }
        );
    }
}
