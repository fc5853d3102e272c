/*
 * Holds the "navigation_section" table name and bare column names, with no BaseColumns class and
 * no "table.column" forms.
 */
package com.selbero.azimov.model.table;

public class NavigationSectionTable {

    public static final String TABLE_NAME = "navigation_section";

    public static final String NAME = "name";
    public static final String SERIAL = "serial";
    public static final String PINNED = "pinned";
    public static final String SORT_ORDER = "sort_order";
    public static final String DEVICE = "device";

}
