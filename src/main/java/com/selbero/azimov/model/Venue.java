package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.fragments.PlacesFilters_F;
import com.selbero.azimov.fragments.Venue_Activity_Fragment;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Venue extends DataObject {
    /**
     * Column order here must match the cursor indexes 0 through 5 read in onRow().
     */
    private static final RowQuery HYDRATION_QUERY = new RowQuery(
            "SELECT name, address_street, gps_lat, gps_long, picture_url, picture_big_url " +
                    "FROM venue " +
                    "WHERE serial = ?1") {

        @Override
        protected String signature(final DataObject obj) {
            // For serial 42, this gives "hydrate( 42 )".
            return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
        }

        @Override
        protected void onRow(final DataObject $this, final Cursor cursor) throws SQLException {
            // The cast holds because this query is run only from Venue.do_hydrate().
            final Venue venue = (Venue) $this;
            venue.mName = SqliteDB.utf8(cursor, 0);
            venue.address_street_ = SqliteDB.utf8(cursor, 1);
            venue.gps_lat_ = SqliteDB.doubleObj(cursor, 2);
            venue.gps_long_ = SqliteDB.doubleObj(cursor, 3);
            venue.mPicture_url = SqliteDB.string(cursor, 4, null);
            venue.mPicture_big_url = SqliteDB.string(cursor, 5, null);

        }
    };
    public static final String TABLE_NAME = "venue";
    /**
     * KEY for the venue details
     */
    public final static String KEY_LAT = "com.selbero.azimov.model.Venue.KEY_LAT";
    public final static String KEY_LONG = "com.selbero.azimov.model.Venue.KEY_LONG";
    public final static String KEY_NAME = "com.selbero.azimov.model.Venue.KEY_NAME";
    /**
     * Type name of a Venue
     */
    public final static String TYPE = "venue";
    public final static String TYPE_SHORT = "v";

    /**
     * Kept as a double because it is the default passed to db_double().
     */
    public static final double NO_VENUE_CATEGORY = -1;
    private static final String TAG = Venue.class.getSimpleName();
    String address_street_ = null;
    Double gps_lat_ = null;
    Double gps_long_ = null;

    /**
     * Open the details page of a venue, as a dialog if the current fragment is shown as a dialog.
     *
     * @param currentFragment the fragment launching the details page.
     * @param venueSerial the serial of the venue to display.
     */
    public static void launchDetailsPageFromVenueSerial(final Fragment currentFragment, final long venueSerial) {
        // If the caller is itself shown as a dialog, the details open as a dialog too. Otherwise
        // they are pushed through the navigation fragment.
        if (currentFragment != null && currentFragment instanceof AzimovDialog_F
                && ((AzimovDialog_F) currentFragment).isDialog()) {
            launchVenueDetailsDialogFragment(currentFragment.getActivity(), venueSerial);
        } else {
            final Fragment navigationFragment = getNavigationFragment(currentFragment);
            // Without a navigation fragment, nothing is launched.
            if (navigationFragment != null) {
                final Fragment newFragment;
                // In tablet dual pane, the shared content fragment is reused. Otherwise a fresh
                // fragment is created for each launch.
                if (Util.isTabletDualPane(navigationFragment)) {
                    newFragment = Venue_Activity.getContentFragmentStatic();
                } else {
                    newFragment = new Venue_Activity_Fragment();
                }
                launchDetailsPage(navigationFragment, getVenueDetailBundle(venueSerial), newFragment);
            }
        }
    }

    public static void launchVenueDetailsDialogFragment(final Activity activity, final long serial) {
        final DialogFragment fragment = Venue_Activity.getContentFragmentStatic();
        final Bundle bundle = getVenueDetailBundle(serial);
        fragment.setArguments(bundle);
        // The dialog is shown without a title bar but keeps the fragment's theme.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, fragment.getTheme());
        fragment.show(((Azimov_Activity) activity).getSupportFragmentManager(),
                Event_Activity_Fragment.class.getSimpleName());
    }

    public static Bundle getVenueDetailBundle(final long venueSerial) {
        final Bundle bundle = new Bundle();
        // Both launch paths pass the venue only through this "serial" entry.
        bundle.putLong("serial", venueSerial);
        return bundle;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    /**
     * @param serial
     * @deprecated Use long version instead
     */
    @Deprecated
    public Venue(final int serial) {
        super(serial);
    }

    public Venue(final long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected final void do_hydrate() {
        HYDRATION_QUERY.run(this);
    }

    /**
     * Returns the name of the venue.
     * <p/>
     * This method is different from most of the others type-oriented model objects, since some venues
     * may have no name, in which case a user-friendly, localized alternative text should be displayed
     * instead of an empty field.
     *
     * @param c a Context instance.
     * @param name the venue name.
     * @return the {@link Venue} name; if the name is null or empty returns "TBA".
     */
    public static String getName(final Context c, final String name) {
        // A null or empty name is replaced by the localized VenueTBA text.
        return (!TextUtils.isEmpty(name)) ? name : c.getString(R.string.VenueTBA);
    }

    public static String getName(final Context c, final int venueSerial) {
        final Venue venue = new Venue(venueSerial);
        return getName(c, venue.name());
    }

    public int venueCategoryRef() {
        // If no value is found, NO_VENUE_CATEGORY is used, so the int result is -1.
        return db_double("SELECT venue_category_ref FROM " + TABLE_NAME + " " + "WHERE serial = " + serial(), NO_VENUE_CATEGORY).intValue();
    }

    public String facebook_places_ref() {
        return getString("facebook_places_id", null);
    }

    public String website_link() {
        String website_link = getString("website_link", null);
        // Only null falls through to web_link. An empty website_link is returned as it is.
        if (website_link != null) {
            return website_link;
        }

        return getString("web_link", null);
    }

    public String address_street() {
        hydrate();
        // Returns "" rather than null, so address() and addressLine() can call equals() on it.
        return address_street_ != null ? address_street_ : "";
    }

    // Tiles
    public int parent_ref(Context context) { //context is used to check if the field exists or not.
        // don't check for hydration...we don't care...
        return SqliteDB.fieldExists(Database.getDB(context), TABLE_NAME, "parent_ref") ? getInt("parent_ref", 0).intValue() : 0;
    }

    public boolean isFloor(Context context) { //context is used to check if the field exists or not.
        return SqliteDB.fieldExists(Database.getDB(context), "venue", "is_floorplan") && getInt("is_floorplan", 0).intValue() > 0;
    }

    public boolean isBuilding(Context c) {
        return parent_ref(c) <= 0;
    }

    public boolean hasTiles(final Context c) {
        // A venue has tiles if it has a parent, or if it is flagged as a floorplan.
        return !(isBuilding(c)) || isFloor(c);
    }

    // Locatable

    public String distance(final Context c) {
        return LocationUtil.distance(c, location());
    }

    public Location location() {
        hydrate();
        return location(gps_lat_, gps_long_);
    }

    public Double gpsLat() {
        hydrate();
        return gps_lat_;
    }

    public Double gpsLong() {
        hydrate();
        return gps_long_;
    }

    public LatLng latLng() {
        hydrate();
        return latLng(gps_lat_, gps_long_);
    }

    /**
     * Check if directions are available.
     * This method may not work properly when called on Venue in Indoor Map
     * as buildings have no addresses/coordinates
     *
     * @return true if directions are available to the venue
     */
    public boolean isDirectionsAvailable() {
        return isDirectionsAvailable(gpsLat(), gpsLong(), address());
    }

    /**
     * Constructs and returns the <code>Location</code> of a <code>gpsLat</code> and <code>gpsLon</code>
     * pair of coordinates, if (and only if) both <code>gpsLat</code> and <code>gpsLon</code> are not null;
     * otherwise, it returns null.
     *
     * @param gpsLat the latitude
     * @param gpsLon the longitude
     * @return a {@link Location} instance representing <code>gpsLat</code> and <code>gpsLon</code>.
     */
    public static Location location(final Double gpsLat, final Double gpsLon) {
        Location location = null;
        if (gpsLat != null && gpsLon != null) {
            // Built with an empty provider name. Only latitude and longitude are set.
            location = new Location("");
            location.setLatitude(gpsLat);
            location.setLongitude(gpsLon);
        }
        return location;
    }

    /**
     * Constructs and returns the {@link LatLng} instance of a <code>gpsLat</code> and <code>gpsLon</code>
     * pair of coordinates, if (and only if) both <code>gpsLat</code> and <code>gpsLon</code> are not null
     * and not zero; otherwise, it returns null.
     *
     * @param gpsLat the latitude
     * @param gpsLon the longitude
     * @return a {@link LatLng} instance representing <code>gpsLat</code> and <code>gpsLon</code>.
     */
    public static LatLng latLng(final Double gpsLat, final Double gpsLon) {
        // A coordinate of exactly 0.0 is treated as unset, so latLng(0.0, 12.5) returns null.
        // location() does not apply this check and would build a Location for the same pair.
        return (gpsLat == null || gpsLon == null || gpsLat.doubleValue() == 0.0 || gpsLon.doubleValue() == 0.0)? null : new LatLng(gpsLat, gpsLon);
    }


    /**
     * Check if directions are available to a venue based on its coordinates and address, if (and only if)
     * both (gpsLat, gpsLong) are not null and address is not empty;
     * e.g. "<em>CONFIG_enable_schedule_distance</em>" is set to true
     * !!!This method may not work properly when called on Venue in Indoor Map
     * as buildings have no addresses/coordinates
     *
     * @param gpsLat
     * @param gpsLong
     * @param address
     * @return true if directions are available for (Index, Venue, Event) object
     */
    public static boolean isDirectionsAvailable(Double gpsLat, Double gpsLong, String address) {
        // Directions need three things: the setting, which defaults to true; both coordinates
        // non-null and non-zero, per latLng(); and a non-empty address.
        return (Settings.getBoolean("CONFIG_enable_schedule_distance", true) && latLng(gpsLat, gpsLong) != null && !TextUtils.isEmpty(address));
    }

    /**
     * Return the max value for maps zoom value.
     *
     * @return the value previously set or null.
     */
    public Float maxZoom() {
        String string = getString("max_zoom");
        Float maxZoom = null;
        // An empty or unparseable value yields null rather than throwing. "12.5" gives 12.5f.
        if (!TextUtils.isEmpty(string)) {
            try {
                maxZoom = Float.parseFloat(string);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }

        return maxZoom;
    }

    // address ----------------------


    public String addressCity() { //used by address() below.
        return getString("address_city", "");
    }

    public String addressProvince() { //used by address() below.
        return getString("address_province", "");
    }

    public String addressCountry() { //used by address() below.
        return getString("address_country", "");
    }

    public String addressZip() { //used by address() below
        return getString("address_zip", "");
    }

    /**
     * Get the street, city, province, country and zip of the {@link Venue}.
     *
     * @return a String representing the {@link Venue} address.
     */
    public final String address() {
        final String street = address_street();
        final String city = addressCity();
        final String province = addressProvince();
        final String country = addressCountry();
        final String zip = addressZip();

        StringBuilder sb = new StringBuilder(street);

        // city and province.
        if (!city.equals("") || !province.equals("")) {
            if (!street.equals("")) sb.append("\n");
            if (!city.equals("") && !province.equals("")) sb.append(city).append(", ").append(
                    province);
            else sb.append(city).append(province);
        }
        // country and zip
        if (!country.equals("") || !zip.equals("")) {
            // This tests the whole buffer, not only the street. A blank street with a city still
            // puts country and zip on their own line.
            if (!sb.toString().equals("")) sb.append("\n");
            if (!country.equals("") && !zip.equals("")) sb.append(country).append(", ").append(zip);
            else sb.append(country).append(zip);
        }

        return sb.toString();
    }

    /**
     * Build a comma separated line from the selected pieces of the venue's address.
     *
     * @param street  Whether to include the street name.
     * @param city    Whether to include the city name.
     * @param province Whether to include the province name.
     * @param country Whether to include the country name.
     * @param postcode Whether to include the zip code.
     * @return A string containing the information needed.
     */
    public final String addressLine(final boolean street, final boolean city, final boolean province, final boolean country, final boolean postcode) {
        final String address_street = address_street();
        final String address_city = addressCity();
        final String address_province = addressProvince();
        final String address_country = addressCountry();
        final String address_zip = addressZip();

        String result = "";
        // Parts are appended in a fixed order, and empty ones are skipped. With only street and
        // city requested and the city empty, the result is just the street, with no trailing
        // comma.
        result = append_String(result, street, address_street);
        result = append_String(result, city, address_city);
        result = append_String(result, province, address_province);
        result = append_String(result, country, address_country);
        result = append_String(result, postcode, address_zip);

        return result;
    }

    /**
     * Append (or just return unmodified) text to a given String.
     *
     * @param text a String with the resulting string.
     * @param append a boolean indicating if this String should be appended to te final string.
     * @param whatToAppend the String to append.
     * @return a String with appended <code>whatToAppend</code> if  <code>append</code> is true; otherwise, returns the String unchanged.
     */
    public static String append_String(String text, boolean append, final String whatToAppend) {

        // whatToAppend must be non-null whenever append is true, because equals() is called on it.
        if (append && !whatToAppend.equals("")) {
            if (!text.equals("")) text += ", ";
            text += whatToAppend;
        }

        return text;
    }

    public String description() {
        return getString("description", "");
    }

    public String phone() {
        return getString("phone", "");
    }

    public String pinPictureUrl() {
        return getString("pin_picture_url");
    }

    public String title() {
        return getString("title", "");
    }

    @Override
    public String subtitle() {
        return getString("subtitle", "");
    }

    // -------------------------
    // Favorites

    @Override
    public boolean isFavorite(final Context c) {
        return VenueFavorites.isFavorite(c, mSerial);
    }

    @Override
    public void setFavorite(Context c) {
        VenueFavorites.addVenue(c, this);
    }

    @Override
    public void removeFavorite(Context c) {
        VenueFavorites.deactivateVenue(c, mSerial);
    }

    @Override
    public boolean invertFavorite(Context c) {
        return VenueFavorites.invertVenueFavorite(c, this);
    }

    @Override
    public int moveToNextStatus(final Context c, final int iconState) {
        return VenueFavorites.moveToNextStatus(c, this, iconState);
    }

    // ------------------------------------------------------------------------
    // 'Statics' ...

    public static Cursor favoritesCursor(final Context c) {
        return VenueFavorites.getVenuesByNameCursor(c);
    }

    /**
     * @param serial the serial value of the venue
     * @return the original_serial value of the venue identified by the specified serial.
     */
    public static String getOriginalSerial_from_serial(final int serial) {
        return db_ascii("SELECT " + "original_serial" + " FROM " + TABLE_NAME + " WHERE serial = " + "'" + serial + "'", null);

    }

    /**
     * @param originalSerial the original_serial value of the venue.
     * @return the serial value of the venue identified by the specified original_serial.
     */
    public static int getSerial_from_originalSerial(final String originalSerial) {
        // escape single quotes so the value stays inside the SQL string literal
        final String escapedOriginalSerial = originalSerial == null ? null : originalSerial.replace("'", "''");
        // Returns -1 when no venue has this original_serial.
        return db_int("SELECT serial FROM " + TABLE_NAME + " " + "WHERE " + "original_serial" + " = " + "'" + escapedOriginalSerial + "'", -1);
    }

    public static int nbVenues(final Context c) {
        int nb_venues = 0;
        final SQLiteCursor query = (SQLiteCursor) Database.getDB(c).query("SELECT COUNT(serial) FROM venue");
        // The count stays 0 if the query returns null or no row. The cursor is closed in either
        // case.
        if (query != null) {
            if (query.moveToFirst()) {
                nb_venues = query.getInt(0);
            }
            query.close();
        }
        return nb_venues;
    }

    // Calculate the number of events linked to the specified venue.
    public final int nb_events(final Context c) {
        int nb_events = 0;
        try {
            SQLiteCursor queryNbEventPerVenue = (SQLiteCursor) Database.getDB(c).query("SELECT COUNT(e.serial) FROM event e JOIN venue v ON e.venue=v.serial WHERE v.serial=" + serial());
            // COUNT yields exactly one row, so the loop reads it once. Any failure is logged, and
            // 0 is returned.
            while (queryNbEventPerVenue.moveToNext()) {
                nb_events = queryNbEventPerVenue.getInt(0);
            }
            queryNbEventPerVenue.close();
        } catch (Throwable e) {
            Logger.e("Venue.nb_events()", e.toString());
        }
        return nb_events;
    }

    // returns the next event linked to the venue.
    public String nextEvent(final Context c) {
        String nextEvent = null;
        try {
            SQLiteCursor nextEventInVenue = (SQLiteCursor) Database.getDB(c).query("SELECT time_start, time_stop, name FROM event WHERE venue=" + serial() + " AND time_start >= '" + SqliteDB.datetime(new Date()) + "' ORDER BY time_start");
            // Only events starting at or after now are read, earliest first, so the first row is
            // the next one. Unparseable dates are caught here and leave the result null, and the
            // cursor is still closed below.
            if (nextEventInVenue.moveToFirst()) {
                try {
                    SimpleDateFormat customNextTimeStartFormat = new SimpleDateFormat(c.getString(R.string.map_box_line_2_time_start_format));
                    SimpleDateFormat customNextTimeStopFormat = new SimpleDateFormat(c.getString(R.string.map_box_line_2_time_stop_format));
                    nextEvent = c.getString(R.string.x_events_next, nb_events(c)) + customNextTimeStartFormat.format(DateUtil.datetime_from_iso(nextEventInVenue.getString(0))) + "-" + customNextTimeStopFormat.format(DateUtil.datetime_from_iso(nextEventInVenue.getString(1))) + " " + nextEventInVenue.getString(2);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
            // Any other failure is logged by the outer catch, and null is returned.
            nextEventInVenue.close();
        } catch (Throwable e) {
            Logger.e("Venue.nextEvent()", e.toString());
        }
        return nextEvent;
    }

    /**
     * Retrieve the list of venues based on the current filters and the list of regions. This Activity uses this to
     * display the pins for venues that are hosting events
     *
     * @param context a Context instance.
     * @param scheduleDate the Maps date
     * @param mapRegionSerial the map region serial into which we want to be constrained (if any)
     * @param zoomLevel the current Maps zoom level
     * @param latLngBounds the bounds (null if not used)
     * @return a SqlCursorLoader over the resulting list of Venue records.
     */
    public static SqlCursorLoader placesCursorLoader(final Context context,
                                                     final Date scheduleDate,
                                                     final long mapRegionSerial,
                                                     final float zoomLevel,
                                                     final LatLngBounds latLngBounds) {
        final SqlQuery sqlQuery = placesQuery(context, scheduleDate,mapRegionSerial, zoomLevel, latLngBounds);
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Create an {@link SqlQuery} to retrieve the list of venues based on the current filters and the list of regions.
     * This method is shared by the Places Activity (List View) and by the Place Map.
     *
     * @param context a Context instance.
     * @param from the Date object representing the the start date.
     * @param zoomLevel any specified zoom level (null if no constraints)
     * @param mapRegionSerial the serial of the constraining map region (if any)  -1 if none
     * @param latLngBounds an optional constraining LatLngBounds
     * @return an SqlQuery instance.
     */
    public static SqlQuery placesQuery(final Context context, final Date from, final long mapRegionSerial, final Float zoomLevel, final LatLngBounds latLngBounds) {
        SqlQuery sqlQuery = new SqlQuery();

        // venue listing must be distinct.
        sqlQuery.sqlAppend("SELECT DISTINCT(v.serial) AS venue FROM venue v");
        // With a date given, the later e.time_start range turns this LEFT JOIN into a filter: a
        // venue with no event in the window has a NULL time_start and drops out, so only venues
        // hosting events that day are listed.
        if (from != null) sqlQuery.sqlAppend(" LEFT JOIN event e ON e.venue=v.serial");
        // limit venues based on map_regions
        if (mapRegionSerial != -1) sqlQuery.sqlAppend(" JOIN venue_map_region_links vmrl ON vmrl.venue=v.serial");
        // constrain the venue with favorites and/or events.
        boolean onlyFavorites = PlacesFilters_F.isMyFavoritesFilterOn(context);
        if (onlyFavorites) {
            // link events. don't rejoin the events if you joined them on the date filter above...
            if (from == null) sqlQuery.sqlAppend(" LEFT JOIN event e ON e.venue=v.serial");
            sqlQuery.sqlAppend(" LEFT JOIN event_type et ON et.venue_ref=v.serial");
        }

        // "WHERE 1" is always true, so every later clause can begin with AND no matter which
        // filters are active.
        sqlQuery.sqlAppend(" WHERE 1");

        if (mapRegionSerial != -1) sqlQuery.sqlAppend(" AND vmrl.map_region=" + mapRegionSerial);
        //Add query for Venue Categories.
        sqlQuery.sqlAppend(venueCategoryFilters(context));

        // constraint on my favorites if required
        if (onlyFavorites) {
            String places = VenueFavorites.getActiveVenuesSerialCSV(context);
            String events = EventFavorites.getActiveEventsSerialCSV(context);
            String indexes = IndexFavorites.getActiveIndexesSerialCSV(context);
            sqlQuery.sqlAppend(" AND ( v.serial IN (" + places + ") " + " OR e.serial IN (" + events + ") " + " OR et.serial IN (" + indexes + ") )");
        }

        // filter by date: events starting within one day of 'from'
        if (from != null) {
            sqlQuery.sqlAppend(" AND e.time_start >= ?1 AND e.time_start < ?2");
            sqlQuery.sqlArgsAppend(SqliteDB.datetime(from));
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. Events must start at or after from and
            // strictly before from plus one day, so an event starting exactly one day later is
            // excluded.
            sqlQuery.sqlArgsAppend(SqliteDB.datetime(new Date(from.getTime() + 86400000L)));
        }

        // An empty or NULL min_zoom counts as 0 and an empty or NULL max_zoom as 23. A venue with
        // min_zoom '' and max_zoom 15 is therefore included for zoom levels 0 through 15, both
        // ends inclusive.
        if (zoomLevel != null)
            sqlQuery.sqlAppend(" AND IFNULL(CASE v.min_zoom WHEN '' THEN null ELSE v.min_zoom END, 0) <=" + zoomLevel
                    + " AND IFNULL(CASE v.max_zoom WHEN '' THEN null ELSE v.max_zoom END, 23) >=" + zoomLevel
            );

        if (latLngBounds != null) {
            final double minLong = latLngBounds.southwest.longitude;
            final double maxLong = latLngBounds.northeast.longitude;
            final double minLat = latLngBounds.southwest.latitude;
            final double maxLat = latLngBounds.northeast.latitude;

            // The bounds are inclusive on all four sides and compare longitude and latitude
            // separately against the southwest and northeast corners.
            sqlQuery.sqlAppend(" AND v.gps_long >= " + minLong + " AND v.gps_long <= " + maxLong + " AND v.gps_lat" + " >= " + minLat + " AND v.gps_lat <= " + maxLat);
        }

        return sqlQuery;
    }

    /**
     * Filter clause restricting venues to the selected venue categories.
     *
     * @param context the Context instance.
     * @return the SQL substring to include, or an empty string if no category is selected.
     */
    public static String venueCategoryFilters(final Context context) {
        String filters = "";
        ArrayList<Long> categories = VenueCategory.getSelected(context);

        for (final Long category_serial : categories) {
            if (!filters.equals("")) filters += " OR ";
            // Selected categories [3, 7] give " AND (  v.venue_category_ref=3  OR
            // v.venue_category_ref=7  ) ". With no selection the result is "", which leaves the
            // query unfiltered.
            filters += " v.venue_category_ref=" + category_serial + " ";
        }

        if (!filters.equals("")) filters = " AND ( " + filters + " ) ";

        return filters;
    }


    public static SqlCursorLoader getTopLevelVenuesCursorLoader(final Context context, final int categoryCurrentFilter) {
        SqlQuery sqlQuery = new SqlQuery();
        // Only top-level venues, those with parent_ref 0, are listed. A categoryCurrentFilter of
        // -1 means no category filter.
        sqlQuery.sqlAppend("SELECT serial as _id FROM " + TABLE_NAME + " WHERE parent_ref=0");

        if (categoryCurrentFilter != -1) sqlQuery.sqlAppend(" " + "AND" + " " + "venue_category_ref=" + categoryCurrentFilter);
        sqlQuery.sqlAppend(" ORDER BY name");
        return new SqlCursorLoader(context, sqlQuery);
    }

    // Sub-venues

    /**
     * Get a cursor enumerating the sub-venues of this one.
     *
     * @return a Cursor instance or null if error.
     */
    public final Cursor subVenues(final Context context) {
        Cursor query;
        try {
            // ?1 is bound to this venue's serial. On any failure this returns null, and a non-null
            // cursor must be closed by the caller.
            query = Database.getDB(context).query(getSubvenuesSqlQuery(), new String[] { String.valueOf(serial()) });
        } catch (Throwable e) {
            Logger.e("Venue.subVenues()", e.toString());
            query = null;
        }

        return query;
    }

    /**
     * Get the sql string for subvenues query.
     *
     * @return the query.
     */
    private String getSubvenuesSqlQuery() {
        // Sub-venues are sorted by name, ignoring case.
        return "select serial as _id from venue where parent_ref = ?1 ORDER BY name COLLATE NOCASE"; // <- binding ?1 into the Venue's serial
    }

    /**
     * Return a cursor loader over the subvenues (e.g. Floors) of this Venue
     *
     * @param context the Context instance.
     * @return a SqlCursorLoader instance over db records.
     */
    public final SqlCursorLoader subvenuesCursorLoader(final Context context) {

        SqlCursorLoader subvenues = null;
        try {
            // Any failure is logged and yields a null loader, so callers must handle null.
            subvenues = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), getSubvenuesSqlQuery(), new String[] { String.valueOf(serial()) });

        } catch (Throwable e) {
            Logger.e("Venue.subvenuesCursorLoader()", e.toString());
        }

        return subvenues;
    }

    public static long relatedIndexSerial(final Context context, final long venueSerial) {
        long venue_index_serial = 0;
        try {
            SQLiteCursor venue_index = (SQLiteCursor) Database.getDB(context).query("SELECT et.serial FROM event_type et JOIN venue v ON et.venue_ref=v.serial WHERE v.serial=" + venueSerial);
            // Only an unambiguous match counts. Zero rows or more than one row both leave the
            // result at 0.
            if (venue_index.getCount() == 1) {
                venue_index.moveToFirst();
                venue_index_serial = venue_index.getLong(0);
            }
            venue_index.close();
        } catch (Throwable e) {
            Logger.e("Venue.relatedIndexSerial()", e.toString());
        }
        return venue_index_serial;
    }

    /**
     * Query the venues related to this venue.
     *
     * @return a cursor over the related venues, or null if the links table is missing or on error.
     */
    public final SQLiteCursor relatedVenues(final Context context) {
        try {
            SqliteDB db = Database.getDB(context);
            // If the links table is missing, null is returned instead of a failed query. A
            // returned cursor belongs to the caller, who must close it.
            if (SqliteDB.tableExists(context, db, "venue_related_venue_links")) {
                String sqlQuery = "select related_venue from venue_related_venue_links where venue = ?1";
                return (SQLiteCursor) db.query(sqlQuery, new String[]{String.valueOf(serial())});
            }
        } catch (Throwable e) {
            Logger.e("Venue.relatedVenues()", e.toString());
        }
        return null;
    }

    /**
     * Return a cursor over the events related to this venue.
     *
     * @param context a Context instance.
     * @return a SqlCursorLoaded over events for this venue.
     */
    public final SqlCursorLoader eventsCursorLoader(final Context context) {
        SqlQuery query = new SqlQuery();

        query.sqlAppend("SELECT " + Event.getProjectionEvents().columnsSql() + " FROM " + "event");
        query.sqlAppend(" LEFT JOIN " + Venue.TABLE_NAME + " ON " + "event" + "." + "venue" + " = " + Venue
                .TABLE_NAME + "." + "serial");
        query.sqlAppend(" LEFT JOIN " + Venue.TABLE_NAME + " AS main_parent ON " + Venue.TABLE_NAME + "." + "venue_main_ref" + " = main_parent." + "serial");

        // Color
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        // This is an inner join. With the setting on, events that have no category with a
        // non-empty background_color are left out entirely.
        if (showCatColorInSchedule) {
            query.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links.event_category AND main_event_category.background_color<>''");
        }

        // For a floor, the query matches events whose venue has this floor as parent_ref, not
        // events held on the floor row itself. Both branches bind the single ? to this venue's
        // serial.
        if (Venue.this.isFloor(context)){
            query.sqlAppend(" WHERE " + Venue.TABLE_NAME + ".parent_ref = ?");
        } else {
            query.sqlAppend(" WHERE " + Venue.TABLE_NAME + "." + "serial" + " = ?");
        }
        // The category joins can return an event several times. Grouping by event serial keeps one
        // row per event.
        query.sqlAppend(" GROUP BY " + "event" + "." + "serial");
        query.sqlAppend(" ORDER BY " + "event" + "." + "time_start");

        query.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, query);
    }

    public SqlCursorLoader eventTypesCursorLoader(final Context context){
        //Multiple Event Types Categories per Event Type.
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + Index.PROJECTION_INDEX.columnsSql() + " FROM event_type");
        // LEFT JOINs keep event types that have no category. GROUP BY then collapses the extra
        // rows from types with several categories.
        sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON " + "event_type" + "." + "serial" + "=" + "event_type_event_type_category_links" + "." + "event_type");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON " + "event_type_category" + "." + "serial" + "=" + "event_type_event_type_category_links" + "." + "event_type_category");

        // The single ? is bound to this venue's serial below.
        sqlQuery.sqlAppend(" WHERE "+ "event_type" +"."+ "venue_ref" +" = ? ");
        sqlQuery.sqlAppend(" GROUP BY "+ "event_type" +"."+ "serial");

        //Index Category Sort Order, Group Name, Category Name, Index Sort Order, Index Name.
        sqlQuery.sqlAppend(" ORDER BY " + "event_type_category" + "." + "sort_order" + ", " + "event_type_event_type_category_links" + "." + "group_name" + ", " + "event_type_category" + "." + "name" + ", " + "event_type" + "." + "sort_order" + ", " + "event_type" + "." + "name" + " COLLATE NOCASE");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, sqlQuery);
    }
}
