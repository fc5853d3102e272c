/*
 * Names the "venue" SQLite table and its columns in three spellings. Bare names are for queries
 * over this table alone, T_ names are "venue."-qualified for joins, and N_ names join table and
 * column with no separator. TABLE_NAME matches the "venue" sql_table of FavConfig's default Venue
 * tab, so TabConfig.isTableInList("venue") finds that tab.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class VenueTable {

    public static final String TABLE_NAME = "venue";

    /**
     * The class holds only static constants; the private constructor prevents instances.
     */
    private VenueTable() {

    }

    /**
     * Implementing BaseColumns adds _ID ("_id") and _COUNT ("_count"). Android's CursorAdapter
     * requires a column named "_id" in the cursor it is given.
     */
    public static final class VenueColumns implements BaseColumns {

        private VenueColumns() {
        }

        /**
         * Bare names work only where "venue" is the sole table in scope. Names such as
         * "parent_ref", "name", "sort_order" and "serial" are shared with event, event_category
         * and entity, so a join that uses them unqualified fails in SQLite as ambiguous.
         */
        public static final String CONF_REF = "conf_ref";
        public static final String PARENT_REF = "parent_ref";
        public static final String NAME = "name";
        public static final String NAME_INDEX = "name_index";
        public static final String SUBTITLE = "subtitle";
        public static final String DESCRIPTION = "description";
        public static final String PICTURE_URL = "picture_url";
        public static final String PICTURE_BIG_URL = "picture_big_url";
        /**
         * Latitude and longitude are separate columns, and each has T_ and N_ spellings below.
         */
        public static final String GPS_LAT = "gps_lat";
        public static final String GPS_LONG = "gps_long";
        public static final String ADDRESS_ZIP = "address_zip";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_PROVINCE = "address_province";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String ADDRESS_STREET = "address_street";
        public static final String PHONE = "phone";
        public static final String WEB_LINK = "web_link";
        public static final String VENUE_CATEGORY_REF = "venue_category_ref";
        public static final String OVERLAY_MAP_REF = "overlay_map_ref";
        public static final String WEATHER_URL = "weather_url";
        public static final String VENUE_MAIN_REF = "venue_main_ref";
        public static final String TOP_FILTER_REF = "top_filter_ref";
        public static final String TOP_FILTER_VENUE_REF = "top_filter_venue_ref";
        public static final String DETAILS_DISPLAY_TYPE = "details_display_type";
        public static final String DETAIL_COLOR_THEME = "detail_color_theme";
        public static final String SORT_ORDER = "sort_order";
        public static final String SERIAL = "serial";
        public static final String ORIGINAL_SERIAL = "original_serial";
        public static final String HASHTAG = "hashtag";
        public static final String DATA_SOURCE = "data_source";
        public static final String REALTIME_TRAFFIC_SERIAL = "realtime_traffic_serial";
        public static final String SPECTATOR_JOURNEY_SERIAL = "spectator_journey_serial";
        public static final String DESCRIPTION_TOP_TIPS = "description_top_tips";
        public static final String DESCRIPTION_ABOUT = "description_about";
        public static final String DESCRIPTION_VISITORINFO = "description_visitorinfo";
        public static final String PIN_PICTURE_URL = "pin_picture_url";
        public static final String IS_FLOORPLAN = "is_floorplan";
        public static final String MAX_ZOOM = "max_zoom";
        public static final String MIN_ZOOM = "min_zoom";
        public static final String TITLE = "title";
        public static final String VENUE_FILTER_REF = "venue_filter_ref";

        /**
         * Each of the 41 bare columns has a T_ twin written as a literal, so renaming the table or
         * a column means editing both. For example, T_GPS_LAT must stay "venue" + "." + GPS_LAT.
         * The order differs from the bare list (T_VENUE_FILTER_REF follows T_VENUE_MAIN_REF, and
         * T_NAME_INDEX comes late), so pair constants by name.
         */
        public static final String T_CONF_REF = "venue.conf_ref";
        public static final String T_PARENT_REF = "venue.parent_ref";
        public static final String T_NAME = "venue.name";
        public static final String T_SUBTITLE = "venue.subtitle";
        public static final String T_DESCRIPTION = "venue.description";
        public static final String T_PICTURE_URL = "venue.picture_url";
        public static final String T_PICTURE_BIG_URL = "venue.picture_big_url";
        public static final String T_GPS_LAT = "venue.gps_lat";
        public static final String T_GPS_LONG = "venue.gps_long";
        public static final String T_ADDRESS_ZIP = "venue.address_zip";
        public static final String T_ADDRESS_CITY = "venue.address_city";
        public static final String T_ADDRESS_PROVINCE = "venue.address_province";
        public static final String T_ADDRESS_COUNTRY = "venue.address_country";
        public static final String T_ADDRESS_STREET = "venue.address_street";
        public static final String T_PHONE = "venue.phone";
        public static final String T_WEB_LINK = "venue.web_link";
        public static final String T_VENUE_CATEGORY_REF = "venue.venue_category_ref";
        public static final String T_OVERLAY_MAP_REF = "venue.overlay_map_ref";
        public static final String T_WEATHER_URL = "venue.weather_url";
        public static final String T_VENUE_MAIN_REF = "venue.venue_main_ref";
        public static final String T_VENUE_FILTER_REF = "venue.venue_filter_ref";
        public static final String T_TOP_FILTER_REF = "venue.top_filter_ref";
        public static final String T_TOP_FILTER_VENUE_REF = "venue.top_filter_venue_ref";
        public static final Object T_DETAILS_DISPLAY_TYPE = "venue.details_display_type";
        public static final String T_DETAIL_COLOR_THEME = "venue.detail_color_theme";
        public static final String T_SORT_ORDER = "venue.sort_order";
        public static final String T_SERIAL = "venue.serial";
        public static final String T_ORIGINAL_SERIAL = "venue.original_serial";
        public static final String T_NAME_INDEX = "venue.name_index";
        public static final String T_HASHTAG = "venue.hashtag";
        public static final String T_DATA_SOURCE = "venue.data_source";
        public static final String T_REALTIME_TRAFFIC_SERIAL = "venue.realtime_traffic_serial";
        public static final String T_SPECTATOR_JOURNEY_SERIAL = "venue.spectator_journey_serial";
        public static final String T_DESCRIPTION_TOP_TIPS = "venue.description_top_tips";
        public static final String T_DESCRIPTION_ABOUT = "venue.description_about";
        public static final String T_DESCRIPTION_VISITORINFO = "venue.description_visitorinfo";
        public static final String T_TITLE = "venue.title";
        public static final String T_PIN_PICTURE_URL = "venue.pin_picture_url";
        public static final String T_IS_FLOORPLAN = "venue.is_floorplan";
        public static final String T_MAX_ZOOM = "venue.max_zoom";
        public static final String T_MIN_ZOOM = "venue.min_zoom";
        /**
         * These four have no dot, so SQL reads "venuegps_lat" as one identifier, not as column
         * gps_lat of table venue. Such a name matches only a column or alias spelled exactly that
         * way. Only GPS_LAT, GPS_LONG, NAME and ADDRESS_STREET have this form.
         */
        public static final String N_GPS_LAT = "venuegps_lat";
        public static final String N_GPS_LONG = "venuegps_long";
        public static final String N_NAME = "venuename";
        public static final String N_ADDRESS_STREET = "venueaddress_street";

    }

}
