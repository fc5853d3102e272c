/*
 * Reads overlay map rows from the database: every tile URL, a tile URL picked by name, a cursor
 * loader for rows flagged to show on the main map, and the tile URL linked to a top-filter venue.
 * Zoom bounds for a tile URL are cached in Prefs under the URL plus "_minZoom" and "_maxZoom". On
 * a cache miss they come from the table's zoom columns, or else from the cached tile file, and are
 * written back to Prefs. Query failures are logged and give null or the default value.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;

import java.io.File;

@Deprecated
public class OverlayMap extends DataObject {

	private static final String TAG = "OverlayMap";
    
    public static Projection PROJECTION_OVERLAY_MAPS_CLOSEST = new Projection("overlay_map.tiles_url", "overlay_map.gps_lat", "overlay_map.gps_long");
	
	@Override
	public String getTableName() {
		return "overlay_map";
	}


	@Override
	protected void do_hydrate() {
		
	}

	public static Cursor overlaysUrls()
	{
			Cursor cursor = null;

			try 
			{
				// Stays null if the query throws, so callers must check for null before reading
				// the cursor.
				cursor = Database.getDB().query("SELECT tiles_url FROM overlay_map");
			
			} catch (Throwable t) {
				Logger.e("OverlayMap.overlaysUrls()", t);
			}

			return cursor;
	}
	
	public static String getOlympicParkUrl()
	{
			String overlayParkUrl = null;

			try 
			{
				overlayParkUrl = Database.getDB().getString("SELECT tiles_url FROM overlay_map WHERE name LIKE 'Olympic Park'");
			
			} catch (Throwable t) {
				Logger.e("OverlayMap.getOlympicParkUrl()", t);
			}

			return overlayParkUrl;
	}
	
	public static SqlCursorLoader getClosestOverlayCursorLoader(Context context) {
		return new SqlCursorLoader(context, Database.getDB().getSQLiteDatabase(), "overlay_map",  PROJECTION_OVERLAY_MAPS_CLOSEST.columnsSqlArray(), "overlay_map.show_main_map=1" , null, null);
		
	}
	
	public static int[] getOverlayMinMaxZooms(Context context, String TilesUrl)
	{
		// Result is {min, max}; it stays {0, 0} when nothing is cached, the columns are empty and
		// no cached tile file exists.
		int[] zoomBounds = new int[] {0,0};
		String PREFS_MIN_ZOOM = TilesUrl + "_minZoom";
		String PREFS_MAX_ZOOM = TilesUrl + "_maxZoom";
		
		// Both keys must be present; if only one is cached, the database is queried again.
		if(Prefs.getInstance(context).contains(PREFS_MIN_ZOOM) && Prefs.getInstance(context).contains(PREFS_MAX_ZOOM)){
			
			zoomBounds[0] = Prefs.getInstance(context).get(PREFS_MIN_ZOOM, 0);
			zoomBounds[1] = Prefs.getInstance(context).get(PREFS_MAX_ZOOM, 0);
		}
		else
		{
			String minZoom = null, maxZoom = null;
			// escape quotes so the url can't break out of the SQL literal
			String escapedUrl = TilesUrl == null ? null : TilesUrl.replace("'", "''");
			try 
			{
				minZoom = Database.getDB().getString("SELECT min_zoom FROM overlay_map WHERE tiles_url LIKE '"+escapedUrl+"'");
				maxZoom = Database.getDB().getString("SELECT max_zoom FROM overlay_map WHERE tiles_url LIKE '"+escapedUrl+"'");
			} catch (Throwable t) {
				Logger.e("OverlayMap.getOverlayMinMaxZooms()", t);
			}
			
			if(minZoom != null && maxZoom != null){
				
				
				try{
					// Table values are lowered by one before use and caching, e.g. min_zoom "12"
					// and max_zoom "18" give {11, 17}. Bounds read from the tile file are stored
					// as they are.
					zoomBounds[0] = Integer.parseInt(minZoom)-1;
					zoomBounds[1] = Integer.parseInt(maxZoom)-1;
					
					Prefs.getInstance(context).put(PREFS_MIN_ZOOM, zoomBounds[0]);
					Prefs.getInstance(context).put(PREFS_MAX_ZOOM, zoomBounds[1]);
					
				}
				catch(NumberFormatException e)
				{
					// If only max fails to parse, the result keeps the parsed min with a max of 0,
					// and nothing is cached.
					Logger.e("getOverlayMinMaxZooms()", "NumberFormatException");
				}
			}
			else {
				// Reached when either column is null; bounds found in the file replace the array
				// and are cached, so later calls are answered from Prefs.
				File repositoryFile = FileCache.getInstance().getFileCached(TilesUrl);
				if(repositoryFile != null){
					zoomBounds = MapOverlaysUtils.getOverlayMinMaxZoom(repositoryFile);	
					
					Prefs.getInstance(context).put(TilesUrl + "_minZoom", zoomBounds[0]);
					Prefs.getInstance(context).put(TilesUrl + "_maxZoom", zoomBounds[1]);
				}
			}
		}
		return zoomBounds;
	}
	
	public static String getOverlayFromTopFilterVenue(int topFilterVenueSerial){
		String url = null;
		
		try{
			// The overlay is found through top_filter_venue.overlay_map_ref, which points at
			// overlay_map.serial.
			String query = 	"SELECT overlay_map.tiles_url FROM overlay_map "+ 
							"JOIN top_filter_venue ON top_filter_venue.overlay_map_ref=overlay_map.serial "+
							"WHERE top_filter_venue.serial="+ topFilterVenueSerial;
				
			url = Database.getDB().getString(query);		
		}catch(Exception e){
			Logger.e("OverlayMap.getOverlayFromTopFilterVenue()", e);
		}
		return url;
	} 
}
