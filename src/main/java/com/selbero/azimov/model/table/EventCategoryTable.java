/*
 * Names the "event_category" table and its columns for building queries. EventCategoryColumns
 * pairs each of its 25 bare column names with an "event_category."-prefixed twin. Use the bare
 * names where this is the only table in scope, and the prefixed ones in joins.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EventCategoryTable {

    public static final String TABLE_NAME = "event_category";

    /**
     * The class holds only static constants; the private constructor prevents instances.
     */
    private EventCategoryTable() {

    }

    /**
     * Implementing BaseColumns adds _ID ("_id") and _COUNT ("_count"). Android's CursorAdapter
     * requires a column named "_id" in the cursor it is given.
     */
    public static final class EventCategoryColumns implements BaseColumns {

        private EventCategoryColumns() {
        }

        /**
         * Columns such as "parent_ref", "name", "sort_order" and "serial" also exist in the event,
         * venue and entity tables. In a join with any of them, SQLite rejects a bare "name" as
         * ambiguous, so use the T_ form there.
         */
        public static final String PARENT_REF = "parent_ref";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String PICTURE = "picture";
        public static final String PICTURE_URL = "picture_url";
        public static final String PICTURE_BGROUND_URL = "picture_bground_url";
        public static final String SORT_ORDER = "sort_order";
        public static final String SERIAL = "serial";
        public static final String TOP_FILTER_REF = "top_filter_ref";
        public static final String SHOW_IN_LIST = "show_in_list";
        public static final String SHOW_IN_FILTERS = "show_in_filters";
        public static final String BACKGROUND_COLOR = "background_color";
        public static final String TEXT_COLOR = "text_color";
        public static final String DETAIL_COLOR_THEME = "detail_color_theme";
        public static final String FESTIVAL = "festival";
        public static final String JOININ = "joinin";
        public static final String OLYTORCH = "olytorch";
        public static final String PARATORCH = "paratorch";
        public static final String ORANGE = "orange";
        public static final String PINK = "pink";
        public static final String PURPLE = "purple";
        public static final String DATA_SOURCE = "data_source";
        public static final String EVENT_CATEGORY_FILTER = "event_category_filter";
        public static final String EVENT_CATEGORY_FILTER_REF = "event_category_filter_ref";
        public static final String DETAIL_BACKGROUND_COLOR_RGBA = "detail_background_color_rgba";

        /**
         * Each T_ value is written out as a literal rather than built from TABLE_NAME. Renaming
         * the table or a column therefore means editing both constants; for example, T_NAME must
         * stay "event_category" + "." + NAME. Because they are compile-time constants, Java copies
         * their values into the code that uses them.
         */
        public static final String T_PARENT_REF = "event_category.parent_ref";
        public static final String T_NAME = "event_category.name";
        public static final String T_DESCRIPTION = "event_category.description";
        public static final String T_PICTURE = "event_category.picture";
        public static final String T_PICTURE_URL = "event_category.picture_url";
        public static final String T_PICTURE_BGROUND_URL = "event_category.picture_bground_url";
        public static final String T_SORT_ORDER = "event_category.sort_order";
        public static final String T_SERIAL = "event_category.serial";
        public static final String T_TOP_FILTER_REF = "event_category.top_filter_ref";
        public static final String T_SHOW_IN_LIST = "event_category.show_in_list";
        public static final String T_SHOW_IN_FILTERS = "event_category.show_in_filters";
        public static final String T_BACKGROUND_COLOR = "event_category.background_color";
        public static final String T_TEXT_COLOR = "event_category.text_color";
        public static final String T_DETAIL_COLOR_THEME = "event_category.detail_color_theme";
        public static final String T_FESTIVAL = "event_category.festival";
        public static final String T_JOININ = "event_category.joinin";
        public static final String T_OLYTORCH = "event_category.olytorch";
        public static final String T_PARATORCH = "event_category.paratorch";
        public static final String T_ORANGE = "event_category.orange";
        public static final String T_PINK = "event_category.pink";
        public static final String T_PURPLE = "event_category.purple";
        public static final String T_DATA_SOURCE = "event_category.data_source";
        public static final String T_EVENT_CATEGORY_FILTER = "event_category.event_category_filter";
        public static final String T_EVENT_CATEGORY_FILTER_REF = "event_category.event_category_filter_ref";
        public static final String T_DETAIL_BACKGROUND_COLOR_RGBA = "event_category.detail_background_color_rgba";
    }

}
