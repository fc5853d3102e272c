/*
 * Holds the "entity" SQLite table name and its column names, both bare and prefixed with "entity."
 * for joins. EntityColumns also inherits _ID and _COUNT from BaseColumns.
 */
package com.selbero.azimov.model.table;

import android.provider.BaseColumns;

public class EntityTable {

    public static final String TABLE_NAME = "entity";

    private EntityTable() {

    }

    public static final class EntityColumns implements BaseColumns {

        private EntityColumns() {
        }

        public static final String NAME = "name";
        public static final String SORT_ORDER = "sort_order";
        public static final String SERIAL = "serial";

        public static final String T_NAME = "entity.name";
        public static final String T_SORT_ORDER = "entity.sort_order";
        public static final String T_SERIAL = "entity.serial";
    }

}
