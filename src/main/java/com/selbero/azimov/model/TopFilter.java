package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;

public class TopFilter extends DataObject 
{	
	private static final String TABLE_NAME = "top_filter";
	
	private static final String TAG = "TopFilter";
	
	public static final String PREF_NAME = "com.selbero.azimov.model.TopFilter.PREF_NAME";
	
	public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.TopFilter.INTENT_URL";
	/** TopFilter serial key for the Intent */
	public static final String KEY_SERIAL        = "com.selbero.azimov.model.TopFilter.KEY_SERIAL";    
	/** TopFilter name key for the Intent */
	public static final String KEY_NAME          = "com.selbero.azimov.model.TopFilter.KEY_NAME";
	/** Sender class name */
	public static final String SENDER_CLASSNAME  = "com.selbero.azimov.model.TopFilter.SENDER_CLASSNAME";
	/** Serial that stands for all topfilters */
	public static final int ALL_serial = -1;
	
	public static final String MAX_serial = "100";
    
	private static final String TYPE = "top_filter";
    
    Bitmap full_, thumb_, row_bg_, row_bg_large_, row_left_, row_left_large_;
    
    public TopFilter(int serial) 
    {
        super(serial);
    }
    
    protected static DataObject.RowQuery HYDRATION_QUERY = new DataObject.RowQuery(
            "SELECT name, picture, picture_thumb, picture_url, picture_thumb_url FROM top_filter WHERE serial = ?1") 
    {
        @Override
        protected String signature(DataObject obj) 
        {
            return new StringBuffer("hydrate( ")
            .append(obj.serial())
            .append(" )")
            .toString();
        }
        
        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException 
        {
            TopFilter topFilter = (TopFilter)obj;
            // Column indexes 0 to 4 follow the order of the SELECT above; change them together.
            topFilter.mName = SqliteDB.utf8(cursor, 0);
            topFilter.full_ = DataObject.bitmapFromBlob(cursor.getBlob(1));
            topFilter.thumb_ = DataObject.bitmapFromBlob(cursor.getBlob(2));
            // Both URLs fall back to null when the column is empty.
            topFilter.mPicture_url = SqliteDB.string(cursor, 3, null);
            topFilter.mPicture_big_url = SqliteDB.string(cursor, 4, null);
        }
    };

    @Override
    protected void do_hydrate() 
    {
        HYDRATION_QUERY.run(this);
    }
    
    @Override
    public String getTableName() 
    {
    	return TABLE_NAME;
    }
    
    public final Bitmap thumb()
    {
    	return thumb_;
    }

    public final Bitmap full()
    {
    	return full_;
    }
    
    public final Bitmap row_bg()
    {
    	return row_bg_;
    }

    public final Bitmap row_bg_large()
    {
    	return row_bg_large_;
    }
    
    public final Bitmap row_left()
    {
    	return row_left_;
    }
    
    public final Bitmap row_left_large()
    {
        return row_left_large_;
    }
    
    /**
     * The earliest event start of this filter, truncated to midnight.
     */
    public final Date first_day()
    {
        return DateUtil.midnight(Database.getDB().get_datetime(
                "SELECT MIN(time_start) FROM event WHERE top_filter_ref = " + serial()));
    }
    
    /**
     * The latest event start of this filter, truncated to midnight, so it marks the start of that
     * day, not its end.
     */
    public final Date last_day()
    {
        return DateUtil.midnight(Database.getDB().get_datetime(
                "SELECT MAX(time_start) FROM event WHERE top_filter_ref = " + serial()));
    }
    
    
    /** true if no topfilters */
	public static boolean isEmpty()
	{		
		// isEmpty reports true whenever topfilter_count returns 0.
		return (topfilter_count() == 0);
	}
    
	/** Number of topfilters */
	public static int topfilter_count()
	{		
		StringBuilder sqlBuilder = new StringBuilder();		
		sqlBuilder.append("SELECT COUNT(*) FROM ")
				  .append(TABLE_NAME);
		
		// COUNT(*) is read as a double and truncated. 0.0 is the fallback the helper gets, so a
		// failure reads as empty.
		return db_double(sqlBuilder.toString(), 0.0).intValue();
	}
	    	
	/** retrieve all top filters */
	public static Cursor all()
	{			
		Cursor cursor = null;
		try
		{
			StringBuilder sqlBuilder = new StringBuilder();		
			sqlBuilder.append("SELECT serial as _id, name, picture, picture_thumb, picture_url, picture_thumb_url FROM ")
					  .append(TABLE_NAME);
			
			cursor = Database.getDB().query(sqlBuilder.toString());
		}
		catch(Throwable ex)
		{
			Logger.e(TAG + ".all", ex);
		}
		return cursor;
	}
	
	/** create the filter cursor loader */
	public static SqlCursorLoader allCursorLoader(Context context, boolean addAll)
	{			
		SqlCursorLoader cursor = null;
		try
		{
			SqlQuery sqlQuery = new SqlQuery();		
			
			if(addAll)
			{
			    // The "All" row needs three columns to match the UNION's second SELECT (serial,
			    // name, color). The empty string fills the color column.
			    sqlQuery.sqlAppend("SELECT " + TopFilter.ALL_serial + " as _id, '"
			            + context.getString(R.string.all) + "' as name, '' UNION ");
			}
			
			sqlQuery.sqlAppend("SELECT serial as _id, name, color FROM " + TABLE_NAME);
			
			cursor = new SqlCursorLoader(context,sqlQuery);
			
		}
		catch(Throwable ex)
		{
			Logger.e(TAG + ".allCursorLoader", ex);
		}
		
		return cursor;
	}
	
	/* Return the name of the topfilter referenced by the give serial.
	 * If serial == -1 (ALL SERIAL) returns "All"
	 */
	public static String getTopFilterNameBySerial(Context context, int topFilterSerial)
	{
		// ALL_serial has no row in the table, so its name comes from resources.
		if (topFilterSerial == TopFilter.ALL_serial)
		{
			return context.getString(R.string.all);
		}
		else 
		{
			StringBuilder sql = new StringBuilder(); 
			sql.append("SELECT name FROM ").append(TABLE_NAME).append(" WHERE serial = ").append(topFilterSerial);
			// Null when no row has this serial.
			return db_ascii(sql.toString(), null);
		}
	}
	
	/**
	 * get the TopFilter serial for the given name
	 */
	public static int getTopFilterSerialByName(Context context, String topFilterName)
	{
	    if (!context.getString(R.string.all).equals(topFilterName))
	    {
    	    StringBuilder sql = new StringBuilder(); 
            sql.append("SELECT serial FROM ")
               .append(TABLE_NAME)
               .append(" WHERE name LIKE ")
               .append(DatabaseUtils.sqlEscapeString(topFilterName));
            
            // A name with no match also yields -1, the same value as ALL_serial, so callers cannot
            // tell the two apart.
            return db_int(sql.toString(), -1);	        
	    }
	    else
	    {
	        return TopFilter.ALL_serial;
	    }
	}
	
	/**
     * Returns an array of topfilter serials.
     * If addAll is set to true 'ALL_serial' will be inserted in the first possition of the array
     * 
     * @param addAll        add 'ALL_serial' to the first element of the array
     * @return              The array of topfilter serials
     */
    public static int[] getTopFilterSerials(boolean addAll)
    {
        return getTopFilterSerials(addAll, TABLE_NAME);
    }
    
	/**
     * Returns an array of topfilter serials.
     * If addAll is set to true 'ALL_serial' will be inserted in the first possition of the array
     * 
     * @param addAll        add all
     * @return              The array of topfilter serials
     */
    public static int[] getTopFilterSerials(boolean addAll, String tableName)
    {
        SQLiteCursor cursor = null;
        try 
        {
            StringBuilder sql = new StringBuilder();                        
            sql.append("SELECT name, serial FROM ").append(tableName).append(" ORDER BY serial");
            
            cursor = (SQLiteCursor) Database.getDB().query(sql.toString());
            int[] ids = null;
            if(addAll)
            {
                // One extra slot for ALL_serial, so an empty table yields a one-element array { -1
                // } rather than an empty one.
                ids = new int[cursor.getCount() + 1];
                ids[0] = TopFilter.ALL_serial;
                while(cursor.moveToNext())
                {
                    // With addAll the cursor rows shift by one so that index 0 keeps ALL_serial;
                    // rows stay sorted by serial.
                    ids[cursor.getPosition() + 1] = cursor.getInt(1);
                }
            }
            else
            {
                ids = new int[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    ids[cursor.getPosition()] = cursor.getInt(1);
                }
            }
                    
            return ids;
        } 
        catch (Throwable t) 
        {
            Logger.e(TAG + ".getTopFilterSerials(" + addAll + ")", t.toString());
        }       
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Returns an array of topfilter names.
     * If addAll is set to true the string 'All' will be inserted in the first possition of the array
     * 
     * @param addAll        add the string 'All' to the first element of the array
     * @return              The array of topfilter names
     */
    public static String[] getTopFilterNames(Context context, boolean addAll)
    {
        return getTopFilterNames(context, addAll, TABLE_NAME, "ORDER BY serial"); 
    }
    
    /**
     * Returns an array of topfilter names, ordered by name
     * If addAll is set to true the string 'All' will be inserted in the first possition of the array
     * 
     * @param addAll        add the string 'All' to the first element of the array
     * @return              The array of topfilter names
     */
    public static String[] getTopFilterNamesOrdered(Context context, boolean addAll)
    {
        return getTopFilterNames(context, addAll, TABLE_NAME, "ORDER BY name"); 
    }
    /**
     * Returns an array of topfilter names.
     * If addAll is set to true the string 'All' will be inserted in the first possition of the array
     * 
     * @param addAll    add the string 'All' to the first element of the array
     * @param tableName the table to retrieve topfilter names from
     * @param orderBy   the ORDER BY clause appended to the query
     * @return          The array of topfilter names
     */
    public static String[] getTopFilterNames(Context context, boolean addAll, String tableName, String orderBy)
    {
        SQLiteCursor cursor = null;
        try 
        {
            StringBuilder sql = new StringBuilder();                        
            sql.append("SELECT name, serial FROM ").append(tableName).append(" ").append(orderBy);
            
            cursor = (SQLiteCursor) Database.getDB(context).query(sql.toString());
            String[] sessionNames = null;
            if(addAll)
            {
                sessionNames = new String[cursor.getCount() + 1];
                sessionNames[0] = context.getString(R.string.topfilter_all);
                while(cursor.moveToNext())
                {
                    // Index 0 is taken by the "all" label, so each row lands one slot later,
                    // mirroring getTopFilterSerials.
                    sessionNames[cursor.getPosition() + 1] = cursor.getString(0); 
                }
            }
            else
            {
                sessionNames = new String[cursor.getCount()];
                while(cursor.moveToNext())
                {
                    sessionNames[cursor.getPosition()] = cursor.getString(0);
                }
            }
                    
            return sessionNames;
        } 
        catch (Throwable t) 
        {
            Logger.e(TAG + ".getTopFilterNames(context, " + addAll + ")", t.toString());
        }       
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Gets an arraylist with the serials and names of all topfilters
     * @param context   the context
     * @param db        the database object
     * @return          ArrayList of serials and names
     */
    public static ArrayList<Pair<Integer,String>> getTopFilters(Context context, SqliteDB db)
    {
        SQLiteCursor cursor = null;
        try 
        {            
            // No ORDER BY, so the order after the leading "all" entry comes from SQLite and is not
            // guaranteed.
            cursor = (SQLiteCursor) db.query("SELECT serial, name FROM top_filter");
            // Capacity is the row count plus the leading "all" entry.
            ArrayList<Pair<Integer,String>> sessionNames = new ArrayList<Pair<Integer,String>>(cursor.getCount() + 1);
            sessionNames.add(new Pair<Integer,String>(TopFilter.ALL_serial, context.getString(R.string.topfilter_all)));
            while(cursor.moveToNext())
            {
                sessionNames.add(new Pair<Integer,String>(cursor.getInt(0), cursor.getString(1)));
            }
            
            return sessionNames;
        } 
        catch (Throwable t) 
        {
            Logger.e(TAG + ".getTopFilters", t);
        }       
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Get the selected topfilter serial
     * @param context   the context
     * @return          the selected topfilter serial
     */
    public static int getSelected(Context context)
    {
        return getSerialFromPrefs(context);
    }
    
    /**
     * Select a topfilter
     * @param context
     * @param topFilterSerial
     */
    public static void select(Context context, int topFilterSerial)
    {
        saveSerialToPrefs(context, topFilterSerial); 
    }
    
    /**
     * Get the topfilter serial that was last selected by the user
     * 
     * @return  the selected topfilter serial else 'ALL_serial'
     */
    public static int getSerialFromPrefs(Context context)
    {
        // ALL_serial is returned when nothing has been saved yet.
        return Prefs.getInstance(context).get(PREF_NAME, ALL_serial);
    }

    /**
     * Save the selected topfilter serial to shared preferences
     * 
     * @param topFilterSerial   the topfilter serial to save
     */  
    public static void saveSerialToPrefs(Context context, int topFilterSerial)
    {
        Prefs.getInstance(context).put(PREF_NAME, topFilterSerial);        
    }
    
    /**
     * Send a broadcast that a Top Filter has changed
     * @param topFilterSerial   the new filter
     */
    public static void broadcastChange(Context c, int topFilterSerial, String sender)
    {
        if(c != null)
        {
            Intent intent = new Intent();
            intent.setAction(TopFilter.INTENT_ACTION_URI);
            intent.putExtra(TopFilter.KEY_SERIAL, topFilterSerial);
            intent.putExtra(TopFilter.SENDER_CLASSNAME, sender);
            LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
        }
    }
    
    /**
     * Get the color of the given topfilter
     * @param num	the topfilter serial
     * @return	the color
     */
    public static int getColor(int num)
    {
    	int color = R.color.transparent;
	    switch(num) 
	    {
	        case 1:
	        	color = R.color.topfilter_1;
	        	break; 
	        case 2:
	        	color = R.color.topfilter_2;
	        	break;
	        case 3:
	        	color = R.color.topfilter_3;
	        	break; 
	        case 4:
	        	color = R.color.topfilter_4;
	        	break;
	        case 5:
	        	color = R.color.topfilter_5;
	        	break;
	    
	    }
		return color;
    }
    
}
