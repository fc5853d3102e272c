package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object representing the setup data for a map overlay
 */
public class MapRegion extends DataObject{

    /** The log tag. */
    private static final String TAG = "MapRegion";

    /** The preference name where the user selected map region serial is stored. */
    public static final String PREF_NAME = "map_region_serial";

    /** Preference indicating that the overlay map files are currently being copied to the device. */
    public static final String PREF_OVERLAY_FILES_COPYING =
            "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING";

    /** Preference indicating that the overlay map files have been copied to the device. */
    private static final String PREF_OVERLAY_FILES_COPIED =
            "com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPIED";

    /** The projection of map regions info */
    public static final Projection PROJECTION_MAP_REGION_LIST = new Projection("map_region.serial _id",
            "map_region.name",
            "map_region.tiles_url",
            "map_region.gps_lat",
            "map_region.gps_long",
            "map_region.zoom_level",
            "map_region.show_main_map",
            "map_region.min_zoom",
            "map_region.max_zoom",
            "map_region.sort_order",
            "map_region.subtitle",
            "map_region.ocean_map"
            );

    /**
     * @see com.selbero.azimov.model.DataObject#getTableName()
     */
    @Override
    public String getTableName() {
        return "map_region";
    }

    /**
     * @see com.selbero.azimov.model.DataObject#do_hydrate()
     */
    @Override
    protected void do_hydrate() {
        // nothing to do, this information is part of projection
    }

    /**
     * Gets the current selected map region serial preference.
     *
     * @param context the context
     * @return the current map region serial.
     */
    public static long getCurrentMapRegionSerial(Context context) {

        // A stored preference always wins, even if that region is no longer visible. Otherwise the
        // first visible region by sort order is used, and -1 is returned when there is none.
        return Prefs.getInstance(context).contains(PREF_NAME) ?
                Prefs.getInstance(context).get(PREF_NAME, 0L)
                : getFirstMapRegionSerial(context);

    }

    /**
     * Sets the selected map region serial.
     *
     * @param context the context
     * @param mapRegionSerial the map region serial
     */
    public static void setCurrentMapRegionSerial(Context context, long mapRegionSerial) {

        // The serial is stored as given and is not checked against map_region.
        Prefs.getInstance(context).put(PREF_NAME, mapRegionSerial);

    }

    /**
     * Gets the overlay url for the current map region.
     *
     * @param context the context
     * @return the current overlay url
     */
    public static String getCurrentOverlayUrl(Context context) {

        long mapRegionSerial = getCurrentMapRegionSerial(context);
        String url = getOverlayUrl(context, mapRegionSerial);

        return url;

    }

    /**
     * Checks if map region is in ocean.
     *
     * @param context the context
     * @return true, if map region is in ocean
     */
    public static boolean isCurrentMapRegionInOcean(Context context) {

        long mapRegionSerial = getCurrentMapRegionSerial(context);

        return isMapRegionInOcean(context, mapRegionSerial);
    }

    /**
     * Checks if map region is in ocean.
     *
     * @param context the context
     * @param mapRegionSerial the map region serial
     * @return true, if map region is in ocean
     */
    public static boolean isMapRegionInOcean(Context context, long mapRegionSerial) {
        // Returns null when the region is missing, hidden (show_main_map other than 1) or the
        // query fails.
        String sValue = getMapRegionString(context, mapRegionSerial, "map_region.ocean_map");

        // A null value or any text other than "1" counts as not in the ocean.
        return "1".equals(sValue);
    }

    /**
     * Gets the number of map regions.
     *
     * @param context the context
     * @return the count
     */
    public static int getCount(Context context) {

        Cursor cursor = getMapRegionsCursor(context);
        // Only regions with show_main_map=1 are counted.
        int count = cursor.getCount();

        cursor.close();

        return count;

    }

    /**
     * Gets the first map region serial.
     *
     * @param context the context
     * @return the first map region serial
     */
    public static long getFirstMapRegionSerial(Context context) {

        // -1 is returned when no visible region exists or the query failed.
        long serial = -1;
        Cursor cursor = getMapRegionsCursor(context);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                // The first row follows the ORDER BY of getMapRegionsQuery, so this is the lowest
                // sort_order.
                serial = cursor.getLong(PROJECTION_MAP_REGION_LIST.index("_id"));

            }

            cursor.close();
        }

        return serial;
    }

    /**
     * Gets the sql query for all visible map regions
     *
     * @return the map regions query
     */
    public static SqlQuery getMapRegionsQuery() {

        SqlQuery query = new SqlQuery();

        query.sqlAppend("SELECT ");
        query.sqlAppend(PROJECTION_MAP_REGION_LIST.columnsSql());
        query.sqlAppend(" FROM map_region");
        // Hidden regions are excluded from every list and lookup built on these queries.
        query.sqlAppend(" WHERE map_region.show_main_map=1");
        // Ties in sort_order are broken by name and then by subtitle, so regions with equal
        // sort_order appear alphabetically.
        query.sqlAppend(" ORDER BY map_region.sort_order, map_region.name, map_region.subtitle");

        return query;
    }

    /**
     * Gets the sql query for a single visible map region.
     *
     * @param key the map region serial
     * @return the map region query
     */
    public static SqlQuery getMapRegionQuery(long key){
        SqlQuery query = new SqlQuery();

        query.sqlAppend("SELECT ");
        query.sqlAppend(PROJECTION_MAP_REGION_LIST.columnsSql());
        query.sqlAppend(" FROM map_region");
        // The key is a long, so only digits are concatenated, e.g. 42 gives "serial=42". A hidden
        // region yields no row, the same as a missing one.
        query.sqlAppend(" WHERE map_region.show_main_map=1 AND serial=" + key);

        return query;
    }

    /**
     * Gets the map regions cursor loader.
     *
     * @param context the context
     * @return the map regions cursor loader
     */
    public static SqlCursorLoader getMapRegionsCursorLoader(Context context) {

        SqlQuery query = getMapRegionsQuery();

        return new SqlCursorLoader(context, query);
    }

    /**
     * Gets the cursor for the map region setup
     *
     * @param context the context
     * @param mapRegionSerial the map region serial
     * @return the map region cursor
     */
    public static Cursor getMapRegionCursor(Context context, long mapRegionSerial) {
        Cursor cursor = null;
        try{
            SqlQuery query = getMapRegionQuery(mapRegionSerial);
            // A SQLException is swallowed and null is returned, so callers must check for null.
            cursor = Database.getDB(context).query(query);
        }catch(SQLException e){
            // Do nothing
        }

        return cursor;
    }

    /**
     * Gets the map regions cursor.
     *
     * @param context the context
     * @return the map regions cursor
     */
    public static Cursor getMapRegionsCursor(Context context) {
        Cursor cursor = null;
        try{
            SqlQuery query = getMapRegionsQuery();
            cursor = Database.getDB(context).query(query.getSql());
        }catch(SQLException e){
            // Do nothing
        }
        // Null on a SQLException.
        return cursor;
    }

    /**
     * Gets the map region cursor from venue serial.
     * @param context the context
     * @param venueSerial the venue serial
     * @return the map region cursor
     */
    public static Cursor getMapRegionCursorFromVenueSerial(Context context,
                                                           long venueSerial) {

        // A venue without a region link gives -1, and -1 is then queried as the serial.
        long map_region_serial = getMapRegionSerialFromVenueSerial(context, venueSerial);

        Cursor cursor = getMapRegionCursor(context, map_region_serial);

        return cursor;
    }

    /**
     * Gets the map region serial from venue serial key.
     *
     * @param context the context
     * @param venueSerial the venue serial
     * @return the map region serial from venue serial
     */
    public static long getMapRegionSerialFromVenueSerial(Context context,
                                                         long venueSerial) {
        long map_region_serial = -1;

        Cursor cursor = null;

        try{
            // venueSerial is a long, so the concatenated SQL holds only digits.
            cursor = Database.getDB(context)
                    .query("SELECT map_region FROM venue_map_region_links WHERE venue=" + venueSerial);
        }catch(SQLException ex){}

        if(cursor != null){
            // Only the first linked region is used. The query has no ORDER BY, so when a venue has
            // several links, SQLite decides which one that is.
            if(cursor.moveToFirst()){
                map_region_serial = cursor.getLong(0);
            }
            // The serial stays -1 when the venue has no link or the query failed.
            cursor.close();
        }

        return map_region_serial;
    }

    /**
     * Gets the overlay url from venue serial key
     * The overlay url is the url to download offline map tiles.
     *
     * @param context the context
     * @param venueSerial the venue serial
     * @return the overlay url from venue serial
     */
    public static String getOverlayUrlFromVenueSerial(Context context,
                                                      long venueSerial) {

        long map_region_serial = getMapRegionSerialFromVenueSerial(context, venueSerial);

        String url = getOverlayUrl(context, map_region_serial);

        return url;

    }

    /**
     * Gets the overlay url from map region serial.
     *
     * @param context the context
     * @param mapRegionSerial the map region serial
     * @return the overlay url
     */
    public static String getOverlayUrl(Context context, long mapRegionSerial) {
        return getMapRegionString(context, mapRegionSerial, "tiles_url");
    }

    /**
     * Gets the map region string.
     *
     * @param context the context
     * @param mapRegionSerial the map region serial
     * @param columnKey the column key
     * @return the map region string
     */
    public static String getMapRegionString(Context context,
                                            long mapRegionSerial, String columnKey) {
        String value = null;

        SQLiteCursor cursor = null;

        try{
            SqlQuery query = getMapRegionQuery(mapRegionSerial);
            // Each call runs its own query, so reading several columns costs one query per column.
            cursor =  (SQLiteCursor) Database.getDB(context).query(query);
            if(cursor.moveToFirst()){
                // Only the first row is read. The value is null when there is no row or on a
                // SQLException.
                value = cursor.getString(PROJECTION_MAP_REGION_LIST.index(columnKey));
            }

        }catch(SQLException e){
            // Do nothing
        } finally {
            // Runs on both success and failure, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Gets the current map region name, subtitle information.
     *
     * @param context the context
     * @return the current map region name subtitle
     */
    public static String getCurrentMapRegionNameSubtitle(Context context){

        long serial = getCurrentMapRegionSerial(context);

        String name = getMapRegionString(context, serial, "name");
        String subtitle = getMapRegionString(context, serial, "subtitle");

        // The subtitle is appended only when it is non-empty, e.g. "Hall A" with "Level 2" gives
        // "Hall A - Level 2".
        if (TextUtils.isEmpty(subtitle) == false) {
            name = name + " - " + subtitle;
        }

        return name;

    }

    /**
     * Gets the overlay url from packaged map name.
     *
     * @param context the context
     * @param mapName the map name
     * @return the overlay url from packaged map name
     */
    public static String getOverlayUrlFromPackagedMapName(Context context, String mapName){

        String overlay_url = null;

        SQLiteCursor cursor = null;

        try{
            SqlQuery query = new SqlQuery();
            // Unlike getMapRegionQuery, this does not filter on show_main_map, so hidden regions
            // can also match.
            query.sqlAppend("SELECT tiles_url FROM map_region");
            // escape single quotes so the name stays inside the string literal
            query.sqlAppend(" WHERE tiles_url LIKE '%" + mapName.replace("'", "''") + "'");
            cursor =  (SQLiteCursor) Database.getDB(context).query(query);
            if(cursor.moveToFirst()){
                overlay_url = cursor.getString(0);
            }

        }catch(SQLException e){
            // Do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return overlay_url;

    }
    /**
     * Checks if is map region packaged.
     *
     * @param context the context
     * @param overlayUrl the overlay url
     * @return true, if checks if is map region packaged
     */
    public static boolean isMapRegionPackaged(Context context, String overlayUrl){

        boolean packaged = false;

        if(overlayUrl != null){
            AssetManager assetManager = context.getAssets();
            try {
                // Packaged overlays live under assets/overlays and are named after the end of a
                // region's tiles_url.
                String[] files = assetManager.list("overlays");

                for(String file : files){
                    // Every ".mp3" in the name is removed, e.g. "north.mp3" becomes "north".
                    String mapName = file.replace(".mp3", "");
                    // This runs one database query per asset file.
                    String packFileUrl = getOverlayUrlFromPackagedMapName(context, mapName);

                    // The loop does not stop at a match. The result is true if any asset resolves
                    // to exactly this url.
                    if(!TextUtils.isEmpty(packFileUrl) && packFileUrl.equals(overlayUrl)){
                        packaged = true;
                    }
                }

            } catch (IOException e) {
                // If the asset listing fails, the region is reported as not packaged.
                Log.e(TAG + ".isMapRegionPackaged()", "Failed to check assets overlays",
                        e);
            }
        }

        return packaged;

    }

    /**
     * Prepare map tiles (copy asset files and download all map tiles)
     *
     * @param context the context
     */
    public static void prepareMapTiles(final Context context) {

        // only support OpenGl 2 versions and later
        if (Util.isOpenGlV2Ready(context)) {

            // do the copying on a background thread because this is taking time
            Thread thread = new Thread(new Runnable() {
                // Runs off the main thread. prepareMapTiles returns before any copy or download
                // has finished.
                @Override
                public void run() {

                    // copy asset files to the device
                    if (Settings.getBoolean("CONFIG_maps_use_packaged", true) &&
                            (PrefsGlobal.getInstance(context).get(MapRegion.PREF_OVERLAY_FILES_COPIED, false) == false)
                            && (PrefsGlobal.getInstance(context).get(MapRegion.PREF_OVERLAY_FILES_COPYING, false) == false)) {


                        // COPYING is set before work starts, so a second run that reads it as true
                        // skips the copy block.
                        PrefsGlobal.getInstance(context)
                                .put(MapRegion.PREF_OVERLAY_FILES_COPYING, true);

                        AssetManager assetManager = context.getAssets();

                        try {
                            String[] files = assetManager.list("overlays");

                            for(String file : files) {

                                String mapName = file.replace(".mp3", "");
                                String overlayUrl = getOverlayUrlFromPackagedMapName(context, mapName);

                                // Check if the file is associated to a map region
                                if(!TextUtils.isEmpty(overlayUrl)) {

                                    // Only assets that resolve to a region's tiles_url are opened
                                    // and unzipped.
                                    InputStream is = assetManager.open("overlays/" + file);

                                    MapTileDownloader.unzipOverlay(context, is, 0L, null, overlayUrl);

                                    // Asset overlay is copied and needs to be refreshed in the map
                                    BusProvider.getInstance().post(new Places_F.OnMapRefresh(overlayUrl));
                                }
                            }

                        } catch (IOException e) {
                            Log.e(TAG + ".copyOverlaysToDevice()", "Failed to copy assets overlays",
                                    e);
                        }

                        // Both flags are set even after an IOException, so a failed copy is not
                        // retried on later runs.
                        PrefsGlobal.getInstance(context).put(MapRegion.PREF_OVERLAY_FILES_COPYING, false);
                        PrefsGlobal.getInstance(context).put(MapRegion.PREF_OVERLAY_FILES_COPIED, true);
                    }

                    // Download map tiles.
                    if (Settings.getBoolean("CONFIG_maps_download_all_overlays", false)) {
                        // This runs after the copy block on the same thread, so downloads start
                        // only once packaged overlays have been unzipped. Only visible regions are
                        // downloaded.
                        Cursor cursor = getMapRegionsCursor(context);

                        if(cursor != null) {
                            // A fresh cursor sits before the first row, so moveToNext visits every
                            // row, starting with the first.
                            while (cursor.moveToNext()) {
                                String tileUrl = cursor.getString(cursor.getColumnIndex("map_region.tiles_url"));
                                MapTileDownloader.downloadTilePackage(context, tileUrl, null);
                            }

                            cursor.close();
                        }
                    }

                }
            });
            // The thread is not joined. Callers cannot tell when preparation has finished.
            thread.start();
        }

    }
}
