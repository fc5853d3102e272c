/*
 * Names the "event" SQLite table and its columns for building queries. EventColumns pairs each
 * bare column name, used where only this table is in scope, with an "event."-prefixed form for
 * joins; DOCUMENTS is the one bare name without a twin. TABLE_NAME matches the "event" sql_table
 * of FavConfig's default Schedule tab, so TabConfig.isTableInList("event") finds that tab.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventTable {

    public static final String TABLE_NAME = "event";

    /**
     * The class holds only static constants; the private constructor prevents instances.
     */
    private EventTable() {
    }

    /**
     * Implementing BaseColumns adds _ID ("_id") and _COUNT ("_count"). Android's CursorAdapter
     * requires a column named "_id" in the cursor it is given.
     */
    public static final class EventColumns implements BaseColumns {

        private EventColumns() {
        }

        /**
         * Bare names work only where "event" is the sole table in the query. "name", "parent_ref",
         * "sort_order", "serial" and others also exist in event_category, venue and entity, so a
         * join that uses a bare "name" fails in SQLite as ambiguous.
         */
        public static final String PARENT_REF = "parent_ref";
        public static final String NAME = "name";
        public static final String NAME_INDEX = "name_index";
        public static final String SUBTITLE = "subtitle";
        public static final String DESCRIPTION = "description";
        public static final String PICTURE_URL = "picture_url";
        public static final String PICTURE_BIG_URL = "picture_big_url";
        public static final String TBL_HEADER_TYPE = "tbl_header_type";
        public static final String TIME_START = "time_start";
        public static final String TIME_STOP = "time_stop";
        public static final String TIME_DISPLAY = "time_display";
        public static final String GROUP_EVENT = "group_event";
        public static final String REGISTRATION_REQUIREMENT = "registration_requirement";
        public static final String ACCESS_RESTRICTION = "access_restriction";
        public static final String ACCESS_EFFECT = "access_effect";
        public static final String TICKETS_TYPE = "tickets_type";
        public static final String PRICE = "price";
        public static final String TOP_FILTER_REF = "top_filter_ref";
        public static final String DETAILS_DISPLAY_TYPE = "details_display_type";
        public static final String DETAIL_COLOR_THEME = "detail_color_theme";
        public static final String SORT_ORDER = "sort_order";
        public static final String SERIAL = "serial";
        public static final String ORIGINAL_SERIAL = "original_serial";
        public static final String VENUE = "venue";
        public static final String SHOW_WHATSON = "show_whatson";
        public static final String HASHTAG = "hashtag";
        public static final String EVENTBRITE_ID = "eventbrite_id";
        public static final String SEARCH = "search";
        public static final String NEWS_ATOM_URL = "news_atom_url";
        public static final String PHOTOS_ATOM_URL = "photos_atom_url";
        public static final String PHOTOS_UGC_ATOM_URL = "photos_ugc_atom_url";
        public static final String VIDEOS_ATOM_URL = "videos_atom_url";
        public static final String WEATHER_ATOM_URL = "weather_atom_url";
        public static final String TRAFFIC_ATOM_URL = "traffic_atom_url";
        public static final String SHOP_ATOM_URL = "shop_atom_url";
        public static final String RELATED_EVENTS = "related_events";
        public static final String TICKETS_URL = "tickets_url";
        public static final String DATA_SOURCE = "data_source";
        public static final String RANK = "rank";
        /**
         * The constant name and its value differ: ISSTYLED holds "display_style", and its prefixed
         * twin is T_ISHIGHTED. When tracing uses of this column, search for the value as well as
         * both names.
         */
        public static final String ISSTYLED = "display_style";
        public static final String UGC_HASHTAG = "ugc_hashtag";
        /**
         * No T_ counterpart is declared, so a join that selects this column has to add the
         * "event." prefix itself.
         */
        public static final String DOCUMENTS = "documents";

        // Deprecated
        @Deprecated
        public static final String EVENT_TYPE = "event_type";

        /**
         * Each T_ value is a literal, not built from TABLE_NAME and the bare name. Renaming the
         * table or a column therefore means editing both constants; for example, T_NAME must stay
         * "event" + "." + NAME. Because they are compile-time constants, Java copies their values
         * into the code that uses them.
         */
        public static final String T_PARENT_REF = "event.parent_ref";
        public static final String T_NAME = "event.name";
        public static final String T_NAME_INDEX = "event.name_index";
        public static final String T_SUBTITLE = "event.subtitle";
        public static final String T_DESCRIPTION = "event.description";
        public static final String T_PICTURE_URL = "event.picture_url";
        public static final String T_PICTURE_BIG_URL = "event.picture_big_url";
        public static final String T_TBL_HEADER_TYPE = "event.tbl_header_type";
        public static final String T_TIME_START = "event.time_start";
        public static final String T_TIME_STOP = "event.time_stop";
        public static final String T_TIME_DISPLAY = "event.time_display";
        public static final String T_GROUP_EVENT = "event.group_event";
        public static final String T_REGISTRATION_REQUIREMENT = "event.registration_requirement";
        public static final String T_ACCESS_RESTRICTION = "event.access_restriction";
        public static final String T_ACCESS_EFFECT = "event.access_effect";
        public static final String T_PRICE = "event.price";
        public static final String T_TOP_FILTER_REF = "event.top_filter_ref";
        public static final String T_DETAILS_DISPLAY_TYPE = "event.details_display_type";
        public static final String T_DETAIL_COLOR_THEME = "event.detail_color_theme";
        public static final String T_SORT_ORDER = "event.sort_order";
        public static final String T_SERIAL = "event.serial";
        public static final String T_ORIGINAL_SERIAL = "event.original_serial";
        public static final String T_VENUE = "event.venue";
        public static final String T_SHOW_WHATSON = "event.show_whatson";
        public static final String T_HASHTAG = "event.hashtag";
        public static final String T_SEARCH = "event.search";
        public static final String T_NEWS_ATOM_URL = "event.news_atom_url";
        public static final String T_PHOTOS_ATOM_URL = "event.photos_atom_url";
        public static final String T_PHOTOS_UGC_ATOM_URL = "event.photos_ugc_atom_url";
        public static final String T_VIDEOS_ATOM_URL = "event.videos_atom_url";
        public static final String T_WEATHER_ATOM_URL = "event.weather_atom_url";
        public static final String T_TRAFFIC_ATOM_URL = "event.traffic_atom_url";
        public static final String T_SHOP_ATOM_URL = "event.shop_atom_url";
        public static final String T_RELATED_EVENTS = "event.related_events";
        /**
         * The T_ list follows a different order from the bare list (T_PRICE appears before
         * T_TICKETS_TYPE, for example), so pair constants by name, not by position.
         */
        public static final String T_TICKETS_TYPE = "event.tickets_type";
        public static final String T_TICKETS_URL = "event.tickets_url";
        public static final String T_EVENTBRITE_ID = "event.eventbrite_id";
        public static final String T_DATA_SOURCE = "event.data_source";
        public static final String T_RANK = "event.rank";
        public static final String T_ISHIGHTED = "event.display_style";
        public static final String T_UGC_HASHTAG = "event.ugc_hashtag";

        /**
         * This is the prefixed twin of the deprecated EVENT_TYPE and warns the same way.
         */
        @Deprecated
        public static final String T_EVENT_TYPE = "event.event_type";

    }
}
