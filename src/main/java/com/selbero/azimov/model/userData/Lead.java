/*
 * Stores event leads in a SQLite Lead table plus a key/value LeadDataExtension table, and provides
 * queries, loaders, edits and a CSV export over them. Queries filter on the current pid from
 * Model.getPid; updates that target a single _id do not. A lead can be built from an Attendee: the
 * row and all of the attendee's extensions are copied in one transaction, and then the clear badge
 * code is stored as its own extension. Instance methods read one lead by its serial, with
 * do_hydrate filling names and picture through HYDRATE_QUERY, while static methods work on the
 * table as a whole. Removing a lead sets active to 0 instead of deleting the row, and every read
 * filters on active = 1 except hydration and the extension lookups.
 */
package com.selbero.azimov.model.userData;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.fragments.LeadDetails_Activity_Fragment;
import com.selbero.azimov.fragments.LeadDetails_F;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>lead representation</h1>
 * object that represent leads in the database and app
 *
 */
public class Lead extends UserDataBase {

	/**
	 * Bundle key under which launchDetailsPageFromLeadSerial passes the lead serial to the details
	 * fragment.
	 */
	public static final String KEY_SERIAL = Lead.class.getName() + ".KEY_SERIAL";
	private static final String TAG = Lead.class.getSimpleName();
    private static final String EXPORT_CSV_FILE_NAME = "leads.csv";

	public static final String TYPE = "Lead";
	/**
	 * Short type code. It is written as a literal into the data-extension query rows and is used
	 * to look up details displays for the export.
	 */
	public static final String TYPE_SHORT = "lg";
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getTypeShort() {
		return TYPE_SHORT;
	}

	public static final String TABLE_NAME = "Lead";
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public static final String COL_ID = "_id";
	public static final String COL_FIRST_NAME = "first_name";
	public static final String COL_LAST_NAME = "last_name";
	public static final String COL_PICTURE_URL = "picture_url";
	public static final String COL_SEARCH = "search";
	public static final String COL_ACTIVE = "active";
	/**
	 * Serial of the attendee the lead was made from, or a random UUID for leads created through
	 * updateOrCreateLead.
	 */
	public static final String COL_ORIGINAL_SERIAL = "original_serial";
	public static final String COL_TIMESTAMP = "timestamp";
	public static final String COL_SYNCHRONISED = "synchronised";
	/**
	 * Flag read by isAdditionalInfoSynced and set to 1 by setAdditionalInfoSynced.
	 */
	public static final String COL_ADDITIONAL_INFO_SYNCED = "additional_info_synced";
	public static final String COL_PID = "pid";

	/**
	 * Extension key that holds the badge code in clear text; getLeadIdByBadgeId matches on it.
	 */
	public static final String DX_KEY_BADGE_CODE_CLEAR = "badge_code_clear";
	
	/**
	 * The UNIQUE (pid, original_serial) pair lets the CONFLICT_REPLACE insert in addLead replace a
	 * lead already made from the same attendee instead of adding a second one. The timestamp
	 * column defaults to insert time and is exported as "Met On".
	 */
	public static final String CREATE_v11a = "CREATE TABLE "
			+ TABLE_NAME
			+ " ( " + COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_PID + " TEXT, "
			+ COL_FIRST_NAME + " TEXT, "
			+ COL_LAST_NAME + " TEXT, "
            + COL_PICTURE_URL + " TEXT, "
			+ COL_SEARCH + " TEXT, "
			+ COL_ACTIVE + " INTEGER, "
			+ COL_ORIGINAL_SERIAL + " INTEGER, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ COL_SYNCHRONISED + " INTEGER DEFAULT(0), "
			+ COL_ADDITIONAL_INFO_SYNCED + " INTEGER DEFAULT(0), "
            + " UNIQUE (" + COL_PID + " , " + COL_ORIGINAL_SERIAL + ") "
			+ " );";

	public static final String CREATE_TABLE = CREATE_v11a;

    /**
     * Set by HYDRATE_QUERY from the Lead row.
     */
    String mFirstName;
    String mLastName;

    public String firstName() { return mFirstName; }
    public String lastName() { return mLastName; }
    
    public Date getTimestamp() {
    	// Parses the stored timestamp text as an ISO date-time through DateUtil.
    	return DateUtil.datetime_from_iso(getString(COL_TIMESTAMP));
    }

    @Override
    protected void do_hydrate() {
    	HYDRATE_QUERY.run(this);
    }

	/**
	 * A single static query shared by every Lead instance; run resets its state before each
	 * execution.
	 */
	private static DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
		"SELECT first_name, last_name, picture_url FROM Lead WHERE _id = ?1"
		) {
		
		@Override protected void onRow(DataObject d, Cursor c) throws SQLException {
			
			Lead l = (Lead) d;
			
			// Columns are read by position, in the order of the SELECT
			int i = 0;
						
			// Name
			l.mFirstName = SqliteDB.string(c, i++, null);
			l.mLastName = SqliteDB.string(c, i++, null);
			// Display name joins the two parts with one space, e.g. "Ada" and "Lovelace" give "Ada
			// Lovelace".
			l.mName = l.mFirstName + " " + l.mLastName;

			// Picture
			l.mPicture_url = SqliteDB.string(c, i++, null);
			
			// Get out
			reset();
		}
		
		// Used as the log tag when the query fails.
		@Override protected String signature(DataObject d) {
			return "hydrate( " + d.serial() + " )";
		}
		// Runs the SELECT with the parameters from args(d) and maps only the first row. If no row
		// matches, the fields keep their previous values, and any error is logged rather than
		// thrown.
		@Override public void run(DataObject d) {
			String signature = signature(d);
			try {
				reset();
				mCursor = getDb(Controller.getInstance().getApplicationContext()).rawQuery(mSql, args(d));
				if (mCursor.moveToFirst()) {
					onRow(d, mCursor);
				}
			}
			catch (Throwable t) {
				Logger.e(signature, t);
			}
		}		
	};

	public Lead(long serial) { super(serial); }

	@Override
	public String subtitle() {
		// Position and company come from extension rows, one query each.
		Context ctx = Controller.getInstance().getApplicationContext();
		String position = getDataExtensionByKey(ctx, "position");
		String company = getDataExtensionByKey(ctx, "company");
		return subtitle(position, company);
	}

	/**
	 * Joins the non-empty parts with ", ": ("Sales lead", "Acme") gives "Sales lead, Acme", (null,
	 * "Acme") gives "Acme", and two empty inputs give "".
	 */
	public static String subtitle(String position, String company) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(position)) {
			sb.append(position);
		}
		if (!TextUtils.isEmpty(company)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
			sb.append(company);
		}
		return sb.toString();
	}

	@Override
	public String picture_big_url() {
		// Falls back to the small picture URL when no picture_big_url extension is stored or it is
		// empty.
		String pictureBigUrl = getDataExtensionByKey(Controller.getInstance().getApplicationContext(), "picture_big_url");
		if (TextUtils.isEmpty(pictureBigUrl)) {
			pictureBigUrl = picture_url();
		}
		return pictureBigUrl;
	}

	@Override
	public SqlCursorLoader getDataExtensionsByKeyCursorLoader(Context ctx, String key) {
		return new SqlCursorLoader(ctx, getDataExtensionsByKeySqlQuery(ctx, key), getDb(ctx));
	}

	@Override
	protected SqlQuery getDataExtensionsByKeySqlQuery(Context ctx, String key) {
		SqlQuery query = new SqlQuery();
		// The value sits at column index 1, which getDataExtensionByKey reads. The other columns
		// are fixed literals, except the lead type code and serial_ref. Key, serial and pid are
		// bound parameters.
		query.sqlAppend("SELECT 0 as _id, value, '', '', '', '', '" + TYPE_SHORT + "', serial_ref FROM LeadDataExtension WHERE key = ? AND serial_ref = ? AND pid = ?");
		query.sqlArgsAppend(key);
		query.sqlArgsAppend(Integer.toString(serial()));
		query.sqlArgsAppend(Model.getPid(ctx));
		return query;
	}
	
	@Override
	public String getDataExtensionByKey(Context ctx, String key) {
		// Returns the first matching value. It returns null when no row matches or the cursor is
		// null.
		SqlQuery sqlQuery = getDataExtensionsByKeySqlQuery(ctx, key);	
		Cursor c = new SqliteDB(getDb(ctx)).query(sqlQuery);
		String value = null;
		if (c != null) {
			if (c.moveToFirst()) {
				value = c.getString(1);
			}
			c.close();
		}
		return value;		
	}
	
	public static void launchDetailsPageFromLeadSerial(Fragment f, long serial) {
		launchDetailsPageFromLeadSerial(f, serial, false);
	}

	public static void launchDetailsPageFromLeadSerial(Fragment f, long serial, boolean isEditMode) {
		
		// Create the arguments
		Bundle args = new Bundle();
		args.putLong(KEY_SERIAL, serial);
		// The edit-mode flag travels under a literal key next to KEY_SERIAL.
		args.putBoolean("KEY_IS_EDIT_MODE", isEditMode);
		
		// If we're a dialog then we launch inside a dialog, otherwise inside a container
		if ( (f != null) && (f instanceof AzimovDialog_F) && ((AzimovDialog_F)f).isDialog() ) {
			LeadDetails_F fDetails = new LeadDetails_F();
			fDetails.setArguments(args);
			fDetails.show(f.getFragmentManager(), "dialog");
		} else {
			Fragment fParent = getNavigationFragment(f);
			if (fParent != null) {
				Fragment fFragment;
				// Dual-pane tablets get the plain details fragment; other devices get the activity
				// variant.
				if (Util.isTabletDualPane(fParent)) {
					fFragment = new LeadDetails_F();
				} else {
					fFragment = new LeadDetails_Activity_Fragment();
				}
				launchDetailsPage(fParent, args, fFragment);				
			}
		}
	}
	
	public static SqlCursorLoader getAllActiveLeads(Context context) {
        // The two subqueries refer to the outer table as l, which the "Lead AS l" table name below
        // supplies. Resulting columns: id, first name, last name, picture, position, company.
        String[] projection = new String[]{
                COL_ID, COL_FIRST_NAME, COL_LAST_NAME, COL_PICTURE_URL,
                getDataExtensionSubquery(context, "position"),
                getDataExtensionSubquery(context, "company")
        };
		String selection = COL_PID + " = ? AND " + COL_ACTIVE + " = 1";
		String[] selectionArgs = new String[]{ Model.getPid(context) };
		// Sorts by last name without regard to case.
		String sort = COL_LAST_NAME + " COLLATE NOCASE ASC";
		return new SqlCursorLoader(
                context, getDb(context), TABLE_NAME + " AS l",
                projection, selection, selectionArgs, sort
        );
	}

	/**
	 * Builds a correlated subquery that returns one lead's value for a given key. It only works
	 * inside queries that alias Lead as l. The pid and key are written in as quoted literals
	 * rather than bound.
	 */
	protected static String getDataExtensionSubquery(Context context, String key) {
		return "(SELECT lde.value" +
				" FROM LeadDataExtension lde " +
				"WHERE lde.pid = '"+ Model.getPid(context) +"' " +
				"AND lde.serial_ref = l."+ COL_ID +" " +
				"AND lde.key = '"+ key +"')";
	}

    public static int getCount(Context context) {
        // Counts the active leads of the current pid; the long result is narrowed to int.
        return (int) DatabaseUtils.longForQuery(
                getDb(context),
                "SELECT COUNT(*) FROM "+ TABLE_NAME +" WHERE "+ COL_PID +" = ? AND "+ COL_ACTIVE +" = 1",
                new String[]{ Model.getPid(context) }
        );
    }
	
    /**
     * Returns the _id of the first active lead made from that attendee in this pid, or null when
     * there is none.
     */
    public static Long getLeadIdByAttendeeSerial(Context context, long attendeeSerial) {
        Cursor cur = getDb(context).query(
                TABLE_NAME,
                new String[]{ COL_ID },
                COL_ORIGINAL_SERIAL + " = ? AND "+ COL_PID +" = ? AND "+ COL_ACTIVE +" = 1",
                new String[]{Long.toString(attendeeSerial), Model.getPid(context)},
                null, null, null
        );
        Long leadId = null;
        if (cur != null) {
            if (cur.moveToNext()) {
                leadId = cur.getLong(0);
            }
            cur.close();
        }
        return leadId;
    }
	
    public static Long getLeadIdByBadgeId(Context context, String badgeIdClear) {
    	// The key and value filters sit in the join's ON clause, which comes before WHERE in the
    	// built SQL. That is why whereArgs lists key, value, then pid, in that order.
    	String table = TABLE_NAME +
    	        " JOIN LeadDataExtension " +
    	        "ON "+ TABLE_NAME +"."+ COL_ID +" = serial_ref AND key = ? AND value = ?";
        String[] columns = new String[]{ TABLE_NAME +"."+ COL_ID };
        String where = TABLE_NAME +"."+ COL_PID +" = ? AND "+ TABLE_NAME +"."+ COL_ACTIVE +" = 1";
        // Returns the first active lead whose badge_code_clear extension equals the given text, or
        // null.
        String[] whereArgs = new String[]{ Lead.DX_KEY_BADGE_CODE_CLEAR, badgeIdClear, Model.getPid(context) };
    	Cursor cur = getDb(context).query(
    	        table,
    	        columns,
                where,
    	        whereArgs,
    	        null, null, null
        );
        Long leadId = null;
        if (cur != null) {
            if (cur.moveToNext()) {
            	leadId = cur.getLong(0);
            }
            cur.close();
        }      
        return leadId;
    }	

    public static Long addLeadFromAttendee(Context context, Attendee attendee, String badgeIdClear) {
    	// Names are read from the attendee's extensions, while search comes from its own column.
    	String firstName = attendee.getDataExtensionByKey(context, "first_name");
    	String lastName  = attendee.getDataExtensionByKey(context, "last_name");
    	String pictureUrl = attendee.picture_url();
    	String search = attendee.getString("search");
    	SQLiteDatabase db = getDb(context); 
    	Long leadSerial = null;
    	try {
            // Groups the lead row, the copied extensions and the badge code. Any exception is
            // logged and the transaction ends without being marked successful, so it is rolled
            // back.
            db.beginTransaction();
            long originalSerial = attendee.serial();
            leadSerial = addLead(context, firstName, lastName, pictureUrl, search, originalSerial);
            addLeadDataExtensionsFromAttendee(context, db, attendee, leadSerial);
            // Written after the copy so that the given badge code replaces any badge key copied
            // from the attendee. An empty or null code deletes that key instead.
            updateLeadDataExtensions(context, db, leadSerial, Collections.singletonMap(DX_KEY_BADGE_CODE_CLEAR, badgeIdClear));
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Logger.e(TAG, e);
        } finally {
            db.endTransaction();
        }
    	// Null when an exception is thrown before addLead returns.
    	return leadSerial;    	
    }

    public static long addLead(Context context, String firstName, String lastName, String pictureUrl, String search, long originalSerial) {
    	ContentValues cv = new ContentValues();
        cv.put(COL_FIRST_NAME, firstName);
        cv.put(COL_LAST_NAME, lastName);
        cv.put(COL_SEARCH, search);
        cv.put(COL_PICTURE_URL, pictureUrl);
        cv.put(COL_ORIGINAL_SERIAL, originalSerial);
        cv.put(COL_ACTIVE, 1);
        cv.put(COL_SYNCHRONISED, 0);
        cv.put(COL_PID, Model.getPid(context));
    	// Returns the new row id, or -1 on error. An existing row with the same pid and
    	// original_serial is replaced rather than causing a failure.
    	return getDb(context).insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);    	
    }
    
    public static void addLeadDataExtensionsFromAttendee(Context context, SQLiteDatabase db, Attendee attendee, long leadSerial) {
    	// Transfer over all the data extensions contents from the attendee
    	Cursor cur = attendee.getAllDataExtensionsCursor(context);
    	if (cur != null) {
    		while(cur.moveToNext()) {
    	    	ContentValues cv = new ContentValues();
    	        cv.put("serial_ref", leadSerial);
    	        cv.put("key", cur.getString(1));
    	        cv.put("value", cur.getString(2));
    	        cv.put(COL_SYNCHRONISED, 0);
                cv.put(COL_PID, Model.getPid(context));
    	    	// Each copied row is marked unsynchronised, stamped with the current pid and
    	    	// replaces any conflicting row.
    	    	db.insertWithOnConflict("LeadDataExtension", null, cv, SQLiteDatabase.CONFLICT_REPLACE);    			
    		}
    		cur.close();
    	}    	
    }
    
    /**
     * A leadSerial of -1 or less creates a new lead; any other value updates that _id. first_name
     * and last_name go into columns and are removed from the map, so the caller's map is changed
     * and must be mutable when it holds them.
     */
    public static long updateOrCreateLead(Context context, long leadSerial, Map<String, String> leadDataExtMap) {
    	ContentValues cv = new ContentValues();
    	if (leadDataExtMap.containsKey("first_name")) {
    		cv.put(COL_FIRST_NAME, leadDataExtMap.get("first_name"));
    		leadDataExtMap.remove("first_name");
    	}
    	if (leadDataExtMap.containsKey("last_name")) {
    		cv.put(COL_LAST_NAME, leadDataExtMap.get("last_name"));
    		leadDataExtMap.remove("last_name");
    	}
    	SQLiteDatabase db = getDb(context);
    	try {
            db.beginTransaction();
	    	// Skipped for an update with no name changes, so active and synchronised stay as they
	    	// were and only extensions change. Example: {"company":"Acme"} for lead 5 writes just
	    	// the extension, while {"first_name":"Ada"} with -1 inserts a row and returns its new
	    	// _id.
	    	if (cv.size() > 0 || leadSerial <= -1) {
                cv.put(COL_ACTIVE, 1);
                cv.put(COL_SYNCHRONISED, 0);
	    		if (leadSerial > -1) {
                    String whereClause = COL_ID +" = ?";
	    			db.update(TABLE_NAME, cv, whereClause, new String[]{Long.toString(leadSerial)});
	    		} else {
	    			// A random UUID fills original_serial so a manually created lead does not take
	    			// the unique (pid, original_serial) pair of another lead.
	    			cv.put(COL_ORIGINAL_SERIAL, UUID.randomUUID().toString());
	    			cv.put(COL_PID, Model.getPid(context));
	    			leadSerial = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	    		}
	    	}
	    	if (!leadDataExtMap.isEmpty()) {
	    		updateLeadDataExtensions(context, db, leadSerial, leadDataExtMap);
	    	}
	    	db.setTransactionSuccessful();
    	} catch(Exception e) {
            Logger.e(TAG, e);
        } finally {
            db.endTransaction();
        }
    	// Returns the input serial for updates and the inserted _id for creates. Errors are
    	// logged, not thrown.
    	return leadSerial;
    }    

    /**
     * Public entry point that wraps the private loop in its own transaction. Failures are logged
     * and roll the batch back.
     */
    public static void updateLeadDataExtensions(Context context, long leadSerial, Map<String, String> leadDataExtMap) {
    	SQLiteDatabase db = getDb(context);
        try {
            db.beginTransaction();
            updateLeadDataExtensions(context, db, leadSerial, leadDataExtMap);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Logger.e(TAG, e);
        } finally {
            db.endTransaction();
        }
    }
    
    private static void updateLeadDataExtensions(Context context, SQLiteDatabase db, long leadSerial, Map<String, String> leadDataExtMap) {
    	for (Map.Entry<String, String> entry : leadDataExtMap.entrySet()) {
    		ContentValues cv = new ContentValues();
    		String key = entry.getKey();
    		String val = entry.getValue();
    		// An empty or null value deletes that key for this lead and pid. Otherwise the row is
    		// inserted, replacing on conflict, and marked unsynchronised.
    		if (TextUtils.isEmpty(val)) {
    			String whereClause = "serial_ref = ? AND key = ? AND pid = ?";
    			db.delete("LeadDataExtension", whereClause, new String[] { Long.toString(leadSerial), key, Model.getPid(context) } );
    		} else {
                cv.put("serial_ref", leadSerial);
	        	cv.put("key", key);
	        	cv.put("value", val);
	            cv.put(COL_SYNCHRONISED, 0);
                cv.put(COL_PID, Model.getPid(context));
	        	db.insertWithOnConflict("LeadDataExtension", null, cv, SQLiteDatabase.CONFLICT_REPLACE);    			
    		}    		
    	}
    }
    
    /**
     * Ranks active leads whose first name, last name or search column contains the text, highest
     * bonus first, with ties ordered by last name.
     */
    public static Loader<Cursor> searchLeads(Context context, String s) {
		SqlQuery query = new SqlQuery();
		// The search text is bound as parameter ?1
		String sql =
                "SELECT " + COL_ID + ", " + COL_FIRST_NAME + ", " + COL_LAST_NAME + ", " + COL_PICTURE_URL + ", " +
						getDataExtensionSubquery(context, "position") + ", " +
						getDataExtensionSubquery(context, "company") +
				" FROM ( SELECT *,    "
						+   "LIKE(?1, "                + COL_FIRST_NAME + ") * 300 +    "
						+   "LIKE(?1, "                + COL_LAST_NAME + ") * 300 +    "
						+   "LIKE(?1 || '%', "         + COL_FIRST_NAME + ") * 140 +    "
						+   "LIKE(?1 || '%', "         + COL_LAST_NAME + ") * 140 +    "
						+   "LIKE('%' || ?1 || '%', "  + COL_FIRST_NAME + ") * 120 +    "
						+   "LIKE('%' || ?1 || '%', "  + COL_LAST_NAME + ") * 120 +    "
						+   "LIKE('%' || ?1, "         + COL_FIRST_NAME + ") * 80 +    "
						+   "LIKE('%' || ?1, "         + COL_LAST_NAME + ") * 80 +    "
						+   "LIKE(?1 || '%', "         + COL_FIRST_NAME + ") * 75 +    "
						+   "LIKE(?1 || '%', "         + COL_LAST_NAME + ") * 75 +    "
						+   "LIKE('%' || ?1, "         + COL_FIRST_NAME + ") * 50 +    "
						+   "LIKE('%' || ?1, "         + COL_LAST_NAME + ") * 50 +    "
						+   "LIKE('%' || ?1 || '%', "  + COL_FIRST_NAME + ") * 25 +    "
						+   "LIKE('%' || ?1 || '%', "  + COL_LAST_NAME + ") * 25 +    "
						+   "LIKE('%' || ?1 || '%', IFNULL(" + COL_SEARCH + ",'')) * 50 + 0 AS bonus  "
						+ "FROM  " + TABLE_NAME + " "
						+ "WHERE "+ COL_PID + " = ?2 AND " + COL_ACTIVE + " = 1 AND ((" + COL_FIRST_NAME + " LIKE '%' || ?1 || '%') "
						+ "OR (" + COL_LAST_NAME + " LIKE '%' || ?1 || '%') "
						+ " OR (" + COL_SEARCH + " LIKE '%' || ?1 || '%')) "
						+ ") "
						+ " AS l ORDER BY bonus desc, " + COL_LAST_NAME + " asc";
		query.sqlAppend(sql);
		// ?1 is the search text reused by every pattern and ?2 is the pid, so the append order
		// must stay as it is.
		query.sqlArgsAppend(s);
		query.sqlArgsAppend(Model.getPid(context));
		return new SqlCursorLoader(context, query, getDb(context));
	}
    
	/**
	 * Sets active to 0 for each _id in one transaction. The rows and their extensions stay in
	 * place and synchronised is left untouched.
	 */
	public static void deleteLeads(Context context, long[] serials) {
		SQLiteDatabase db = getDb(context);
    	try {
            db.beginTransaction();
    		for (Long serial : serials) {
    	    	ContentValues cv = new ContentValues();
    	    	cv.put(COL_ACTIVE, 0);
    	        String whereClause = COL_ID + " = ?";
    	    	db.update(TABLE_NAME, cv, whereClause, new String[]{Long.toString(serial)});
    		}
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Logger.e(TAG, e);
        } finally {
            db.endTransaction();
        }
	}

    public static void exportAllLeads(Activity activity) {
        // A null id list exports every active lead of the current pid.
        exportLeads(activity, null);
    }

    /**
     * Writes a quoted CSV of active leads to leads.csv in the app cache folder, then offers it
     * through an ACTION_SEND intent.
     */
    public static void exportLeads(Activity activity, long[] leadIds) {
        BufferedWriter fileWriter = null;
        try {
			File leadsFile = new File(Model.getAppCacheFolder(activity), EXPORT_CSV_FILE_NAME);
			fileWriter = new BufferedWriter(new FileWriter(leadsFile));

            // Create the header
            appendCsvValue(fileWriter, "Id");
            appendCsvValue(fileWriter, "First Name");
            appendCsvValue(fileWriter, "Last Name");
            appendCsvValue(fileWriter, "Picture");
            appendCsvValue(fileWriter, "Met On");

			// Each active details display with a non-empty key becomes one extra column. The
			// LinkedHashMap keeps cursor order, so each row's extension values line up with the
			// header.
			Cursor activeDetailsDisplayCur = DetailsDisplay.getDetailsDisplaysForTypeCursor(activity, TYPE_SHORT, true);
			Map<String, String> activeDetailsDisplayMap = new LinkedHashMap<>(activeDetailsDisplayCur.getCount());
			while (activeDetailsDisplayCur.moveToNext()) {
				String key = activeDetailsDisplayCur.getString(3);
				String options = activeDetailsDisplayCur.getString(4);

				if (!TextUtils.isEmpty(key)) {
					activeDetailsDisplayMap.put(key, options);

					String title = activeDetailsDisplayCur.getString(1);
					if (!TextUtils.isEmpty(options)) {
						try {
							JSONObject jsonOptions = new JSONObject(options);
							// Header text prefers subtitle_txt, then title_txt, then cursor column
							// 1. Options that fail to parse are logged, and the plain title is
							// kept.
							title = jsonOptions.optString("subtitle_txt", jsonOptions.optString("title_txt", title));
						} catch (JSONException e) {
							Logger.e(TAG, e);
						}
					}
					appendCsvValue(fileWriter, title);
				}
			}
			activeDetailsDisplayCur.close();

            fileWriter.newLine();

            String[] projection = new String[]{COL_ID, COL_FIRST_NAME, COL_LAST_NAME, COL_PICTURE_URL, COL_TIMESTAMP};
            String selection = COL_PID + " = ? AND " + COL_ACTIVE + " = 1";
            if (leadIds != null) {
                // Restricts the export to the given ids. An empty array yields IN ('') and so
                // exports no rows.
                selection += " AND " + COL_ID + " IN ('" + TextUtils.join("','", Util.longArrayToStringArray(leadIds)) + "')";
            }
            String[] selectionArgs = new String[]{Model.getPid(activity)};
            String sortOrder = COL_ID + " ASC";
            Cursor cur = getDb(activity).query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);

            String[] projectionDX = new String[]{"key", "value"};
            String selectionDX = COL_PID + " = ? AND serial_ref = ?";
            // Loop over the main Leads table
			while (cur.moveToNext()) {
                // Retrieve Lead columns
                long leadId = cur.getLong(0);
                appendCsvValue(fileWriter, Long.toString(leadId));
                appendCsvValue(fileWriter, cur.getString(1));
                appendCsvValue(fileWriter, cur.getString(2));
                appendCsvValue(fileWriter, cur.getString(3));

				String timestampIso = cur.getString(4);
				// The "Met On" value is the insert timestamp, reformatted with the pattern from
				// the CONFIG_lead_gen_details_met_on_format setting; a new formatter is built for
				// each row.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Settings.getString("CONFIG_lead_gen_details_met_on_format"));
				String timestampVal = simpleDateFormat.format(DateUtil.datetime_from_iso(timestampIso));
				appendCsvValue(fileWriter, timestampVal);

                // Now loop over the data extensions and write them in the order of the details display columns
                String[] selectionArgsDX = new String[]{Model.getPid(activity), Long.toString(leadId)};
                // Runs one extension query per lead. A repeated key overwrites the earlier value
                // in dxMap.
                Cursor curDX = getDb(activity).query("LeadDataExtension", projectionDX, selectionDX, selectionArgsDX, null, null, null);
                // Create the HashMap sized to the number of properties at hand
                Map<String, String> dxMap = new HashMap<>(curDX.getCount());
                while (curDX.moveToNext()) {
                    dxMap.put(curDX.getString(0), curDX.getString(1));
                }
                curDX.close();

                for (Map.Entry<String, String> entryDD : activeDetailsDisplayMap.entrySet()) {
                    String keyDD = entryDD.getKey();
                    String jsonDD = entryDD.getValue();
                    String entryDX = dxMap.get(keyDD);

                    // Example: answers ["Yes","No"] with a stored "1" exports "No". A negative
                    // index exports "", and an empty stored value stays empty.
                    if (!TextUtils.isEmpty(jsonDD) && jsonDD.contains("answers")) {
                        // The stored value is an answer index; replace it with the answer text
                        try {
                            JSONObject jsonOptions = new JSONObject(jsonDD);
                            JSONArray answers = jsonOptions.getJSONArray("answers");
                            if (!TextUtils.isEmpty(entryDX)) {
                                int answerIdx = Integer.parseInt(entryDX);
                                entryDX = (answerIdx > -1) ? answers.getString(answerIdx) : "";
                            }
                        } catch (JSONException e) {
                            Logger.e(TAG, e);
                        }
                    }

                    // Keys with no stored value write an empty quoted field, which keeps the
                    // columns aligned with the header.
                    appendCsvValue(fileWriter, entryDX);
                }

                fileWriter.newLine();
            }
            cur.close();

            // Once the CSV file has been created, ask the user to share it
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");
            // Shares the file as a file Uri with type text/csv.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(leadsFile));
            activity.startActivity(shareIntent);
        } catch (IOException e) {
            Logger.e(TAG, "Error while exporting leads", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    Logger.e(TAG, "Error while closing the leads csv export file", e);
                }
            }
        }
    }

    /**
     * Wraps each value in double quotes, doubling any quote inside it, and always appends a comma,
     * so every line ends with a trailing comma. Example: He said "hi" becomes "He said ""hi""",
     * and null becomes "",.
     */
    private static void appendCsvValue(BufferedWriter fileWriter, String value) throws IOException {
        String safeValue = (value == null ? "" : value.replace("\"", "\"\""));
        fileWriter.append("\"").append(safeValue).append("\"").append(",");
    }

	public boolean isAdditionalInfoSynced() {
		// True only when the column text is exactly "1".
		return getString(COL_ADDITIONAL_INFO_SYNCED, "0").equals("1");
	}	
	
	public String getBadgeIdClear(Context context) {
		return getDataExtensionByKey(context, DX_KEY_BADGE_CODE_CLEAR);
	}
	
	/**
	 * Updates by _id alone and runs outside any transaction.
	 */
	public static void setAdditionalInfoSynced(Context context, long leadSerial) {
    	ContentValues cv = new ContentValues();
        cv.put(COL_ADDITIONAL_INFO_SYNCED, 1);
        String whereClause = COL_ID + " = ?";
    	getDb(context).update(TABLE_NAME, cv, whereClause, new String[]{Long.toString(leadSerial)});
	}
	
	/**
	 * Builds a key-to-value map of this lead's extensions in the current pid. HashMap order is not
	 * kept, and a repeated key keeps the last row read.
	 */
	public Map<String, String> getAllDataExtensionsMap(Context context) {
        String[] projectionDX = new String[]{"key", "value"};
        String selectionDX = COL_PID + " = ? AND serial_ref = ?";
        String[] selectionArgsDX = new String[]{Model.getPid(context), Long.toString(serial())};
		Cursor curDX = getDb(context).query("LeadDataExtension", projectionDX, selectionDX, selectionArgsDX, null, null, null);
		// Create the HashMap sized to the number of properties at hand
		Map<String, String> dxMap = new HashMap<>(curDX.getCount());
		while (curDX.moveToNext()) {
			dxMap.put(curDX.getString(0), curDX.getString(1));
		}
		curDX.close();
		return dxMap;
	}

}
