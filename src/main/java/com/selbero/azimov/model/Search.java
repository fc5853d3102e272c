/*
 * Builds SQL searches over the event, event_type and venue tables and wraps them in
 * SqlCursorLoader instances on the app's SQLite database. eventsLoader and indexesLoader assemble
 * joins and category-group filters and pass them to the name-based getLoader, which scores each
 * row by weighted LIKE matches and sorts by that score. venuesLoader uses the other getLoader,
 * which takes its search column from Settings and adds order, column-start and word-start bonuses
 * plus an optional top filter. An empty query gives a loader whose selection 0=1 matches nothing,
 * and all runs one direct UNION query.
 */
package com.selbero.azimov.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Maintains queries that perform DB search.
 */
public class Search {

    private static final String TAG = "Search";

    /**
     * Returns a cursor with all search results.
     */
    @Deprecated
    public static SQLiteCursor all(final String str) {
        // Matches the pattern against event, venue and event_type names and tags each row with a
        // rank of 3, 2 or 1 plus a label, so ORDER BY 2 DESC lists events first. Any Throwable is
        // logged and null is returned.
        SQLiteCursor results = null;

        try {
            // ?1 is reused by all three branches, so one argument fills every LIKE; UNION also
            // drops rows that repeat across branches.
            final String query =
                    "SELECT event.serial as _id, 3, 'event' FROM event WHERE event.name like ?1" +
                            " UNION SELECT venue.serial as _id, 2, 'place' FROM venue WHERE venue.name like ?1 " +
                            " UNION SELECT event_type.serial as _id, 1, 'index' " +
                            " FROM event_type WHERE event_type.name like ?1 " +
                            " ORDER BY 2 DESC";

            // return the cursor
            results = (SQLiteCursor) (Database.getDB().query(query,
                    new String[]{"%" + str + "%"}));
        } catch (Throwable t) {
            Logger.e("Search.all( " + str + " )", t.toString());
        }

        return results;
    }

    /**
     * Constructs the selection on the search column, optionally restricted to a top filter.
     */
    private static String selectionFromTopFilter(int topFilterSerial) {

        String selection;

        // -1 means no top filter; any other serial adds an equality test on top_filter_ref, bound
        // as the second argument.
        if (topFilterSerial == -1) {
            selection = "search LIKE $1";
        } else {
            selection = "search LIKE $1 AND top_filter_ref = $2";
        }

        return selection;
    }

    /**
     * Constructs the selection args from the top filter
     */
    private static String[] selectionArgsFromTopFilter(String query, int topFilterSerial) {
        String[] selectionArgs;
        if (topFilterSerial == -1) {
            // Example: query "jazz" with serial 7 gives {"%jazz%", "7"}, and with -1 only
            // {"%jazz%"}; the count must match the placeholders from selectionFromTopFilter.
            selectionArgs = new String[]{"%" + query + "%"};
        } else {
            selectionArgs = new String[]{"%" + query + "%", String.valueOf(topFilterSerial)};
        }

        return selectionArgs;
    }

    /**
     * Search via the search column present on all tables.
     */
    private static SqlCursorLoader getLoader(Context context, String tableName, String query, String extraSelect, String extraJoin,
                                             String extraWhere, String group) {

        SqlCursorLoader loader;

        // For an empty or null query the loader selects serial AS _id with selection 0=1, so the
        // cursor has the _id column but no rows.
        if (TextUtils.isEmpty(query)) {
            loader = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), tableName, new String[]{"serial AS _id"}, "0=1",
                    null, "name");
        } else {

            // relevance search
            final String[] strs = query.replaceAll("'", "''").split(" ");
            String searchGaListColumn = "";
            String searchColumn = "";
            // Per-word terms are built only for multi-word queries, and only from words of two or
            // more characters. "red bus" gives LIKE('%RED%',name) *25 + LIKE('%BUS%',name) *25 +
            // and OR (name LIKE '%red%') OR (name LIKE '%bus%'). %S upper-cases the word, which
            // leaves ASCII matching unchanged because SQLite LIKE ignores ASCII case by default.
            if (strs.length > 1) {
                for (String str : strs) {
                    if (str.length() > 1) {
                        searchGaListColumn += String.format("LIKE('%%%S%%',name) *25 + ", str);
                        searchColumn += String.format(" OR (name LIKE '%%%s%%')", str);
                    }
                }
            }

            // The trailing comma puts the extra columns in front of bonus in the outer SELECT, and
            // an empty extraWhere becomes 1 so the outer WHERE stays valid SQL.
            if (!TextUtils.isEmpty(extraSelect)) {
                extraSelect = extraSelect + ",";
            }
            if (TextUtils.isEmpty(extraWhere)) {
                extraWhere = "1";
            }
            String extraWhereSQL = "";

            if (!TextUtils.isEmpty(group)) {
                extraWhereSQL += " GROUP BY " + group;
            }

            // the query is placed in double-quoted patterns, so double quotes are doubled
            final String quotedQuery = query.replace("\"", "\"\"");

            // extraSelect and extraWhereSQL go into the format pattern itself, so they must
            // contain no % sign. Arguments: 1 quoted query, 2 per-word scores, 3 per-word OR
            // clauses, 4 table, 5 extraJoin, 6 extraWhere. LIKE yields 1 or 0, so weights add up:
            // a name equal to the query scores 300+140+120+80+75+50+25 = 790, one starting with it
            // 140+120+75+25 = 360, and one containing it inside 120+25 = 145, plus 50 when the
            // search column contains it.
            final String queryGa = String.format("SELECT  "
                            + extraSelect + "bonus FROM ( " + "SELECT *, "
                            + "   LIKE(\"%1$s\", name) * 300 + "
                            + "   LIKE(\"%1$s%%\", name) * 140 + "
                            + "   LIKE(\"%%%1$s%%\", name) * 120 + "
                            + "   LIKE(\"%%%1$s\", name) * 80 + "
                            + "   LIKE(\"%1$s%%\", name) * 75 + "
                            + "   LIKE(\"%%%1$s\", name) * 50 + "
                            + "   LIKE(\"%%%1$s%%\", name) * 25 + "
                            + "   LIKE(\"%%%1$s%%\", IFNULL(search,'')) * 50 + %2$s "
                             + " 0 AS bonus " + " FROM %4$s " + " WHERE ((name LIKE \"%%%1$s%%\") "
                            + "   OR (search LIKE \"%%%1$s%%\") "
                             + " %3$s ) "
                             + ") as "
                             + tableName
                            + " %5$s WHERE %6$s " + extraWhereSQL + " ORDER BY bonus desc, "
                             + tableName + ".name asc", quotedQuery, searchGaListColumn,
                    searchColumn, tableName, extraJoin, extraWhere);

            // The inner SELECT is aliased with the table name, so joins and where clauses from the
            // public loaders can use table.column. No selection arguments are passed because every
            // value is already written into the SQL.
            loader = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(),
                    queryGa, null);

        }

        return loader;
    }

    /**
     * Search via the configured search column of the table.
     */
    @SuppressLint("DefaultLocale")
    private static SqlCursorLoader getLoader(Context context, String extraSelect, String extraJoin, String extraWhere, String extraGroupBy,
                                             String query, int topFilterSerial, String tableName) {

        SqlCursorLoader loader;

        if (!TextUtils.isEmpty(query)) {

            // Values are written directly into the SQL, with single quotes in terms doubled.
            // Splitting on a single space means two spaces in a row yield an empty term, and its
            // LIKE '%%' test matches any non-null column.
            String bonus = "0\n";
            String where = "";
            int part = 1;
            final String[] searchTerms = query.split(" ");
            String mEsc = null;

            // check individual per-table search column settings
            for (String mt : new String[]{"event", "event_type", "venue"}) {
                if (tableName.equals(mt)) {
                    mEsc = tableName + "." + Settings.getString("CONFIG_search_column_" + mt, "name");
                }
            }

            if (mEsc == null) {
                mEsc = tableName + "." + Settings.getString("CONFIG_search_column", "name");
            }

            // bonus if all terms match in the given order
            if (searchTerms.length > 1) {
                String allEsc = TextUtils.join("%", searchTerms);
                allEsc = allEsc.replaceAll("'", "''");
                bonus += String.format(
                        "\t+ %d * %d * LIKE('%%%s%%', COALESCE(%s, '')) /* order match bonus */\n",
                        part, searchTerms.length * 5, allEsc, mEsc);
            }

            if (where.length() == 0) {
                where += " WHERE (\n\t/* (top) filter */\n\t";

                // -1 disables the top filter with the constant 1; otherwise the serial is
                // formatted in as top_filter_ref = n.
                if (topFilterSerial == -1) {
                    where += " 1 ";
                } else {
                    where += String.format(" top_filter_ref = %d ", topFilterSerial);
                }

                where += "\n) AND (\n\t/* search term matches */\n\t(";
            } else {
                where += " OR\n\t";
            }

            // individual matches
            boolean s = true;
            for (String q : searchTerms) {

                q = q.replaceAll("'", "''");
                // Each term adds 2 when the column starts with it and 1 when a word inside starts
                // with it. COALESCE makes a NULL column score 0 instead of turning the whole sum
                // NULL.
                bonus += String
                        .format("\t+ %d * %d * LIKE('%s%%', COALESCE(%s, '')) /* column start bonus */\n",
                                part, 2, q, mEsc);
                bonus += String
                        .format("\t+ %d * %d * LIKE('%% %s%%', COALESCE(%s, '')) /* word start bonus */\n",
                                part, 1, q, mEsc);

                // Term tests are joined with AND, so every term must appear somewhere in the
                // column for a row to match.
                if (!s) {
                    where += " AND ";
                }
                where += String.format("(%s LIKE '%%%s%%')", mEsc, q);
                s = false;
            }
            where += ")";

            int multiplier = part * 10;

            where += "\n)\n";
            bonus += "AS _match_bonus_\n";

            // if extraWhere supplied, add to query.
            if (!TextUtils.isEmpty(extraWhere)) {
                where += " AND " + extraWhere;
            }

            // construct query
            String sql = "SELECT DISTINCT ";

            if (!TextUtils.isEmpty(extraSelect)) {
                sql += extraSelect + ", ";
            }

            // %<s reuses the table name, so for venue this yields venue.serial AS _id, 'venue' AS
            // 'table'.
            sql += String.format("%s.serial AS _id, '%<s' AS 'table', ", tableName);

            sql += bonus;

            sql += String.format(" FROM %s", tableName);

            if (!TextUtils.isEmpty(extraJoin)) {
                sql += " " + extraJoin + " ";
            }

            if (!TextUtils.isEmpty(extraGroupBy)) {
                where += " GROUP BY " + extraGroupBy;
            }

            // order and finish
            where += String
                    .format(" ORDER BY _match_bonus_ DESC, LENGTH(%s.name) ASC, LENGTH(%<s.subtitle) ASC, LENGTH(%<s.description) ASC, %<s.serial ASC LIMIT 500",
                            tableName);
            // Bonus ties are broken by shorter name, subtitle and description, then by serial, and
            // LIMIT 500 caps the rows; the table therefore needs name, subtitle and description
            // columns.
            sql += where;

            String[] selectionArgs = null;

            Log.d(Search.TAG, "sql=" + sql);

            loader = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), sql, selectionArgs);
        } else {
            loader = new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), tableName, new String[]{"serial AS _id"}, "0=1",
                    null, "name");
        }

        return loader;
    }

    /**
     * Loader for events.
     *
     * @param group group name of the search header
     * @return SqlCursorLoader
     */
    public static SqlCursorLoader eventsLoader(Context context, String query, int topFilterSerial, String group) {
        // Adds the event projection and left-joins the venue and its main parent venue (aliased
        // main_parent), so events without a venue stay in the result.
        final String extraSelect = Event.getProjectionEvents().columnsSql();
        String extraJoin = "";

        // add venue
        extraJoin += " LEFT JOIN venue ON event.venue = venue.serial";
        extraJoin += " LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial";

        // With category colours enabled, inner joins to the event's top-level category
        // (parent_ref=0) are added, which removes events that have no such category.
        boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);

        // that seems to be only relevant in schedule
        if (showCatColorInSchedule) {
            extraJoin +=
                    " JOIN event_event_category_links AS main_event_event_category_links ON main_event_event_category_links.event = event.serial " +
                            "JOIN event_category AS main_event_category ON main_event_category.serial = main_event_event_category_links" +
                            ".event_category AND main_event_category.parent_ref=0";
        }

        // left outer join obligatory for group name
        String extraWhere = "";

        // A non-empty group filters on the link's group_name, with quotes doubled. When the group
        // equals the SEMANTICS_search_event_header_M setting, events with no link (group_name IS
        // NULL after the left join) also match.
        if (!TextUtils.isEmpty(group)) {
            extraJoin +=
                    " LEFT JOIN event_event_category_links ON event.serial=event_event_category_links" +
                            ".event";
            extraJoin +=
                    " LEFT JOIN event_category ON event_category.serial=event_event_category_links" +
                            ".event_category";

            final String groupEsc = group.replaceAll("'", "''");

            // special case for search header: Also match non-header search content.
            if (group.equals(Settings.getString("SEMANTICS_search_event_header_M", ""))) {
                extraWhere += " (event_event_category_links.group_name IS NULL";
                extraWhere += " OR event_event_category_links.group_name = '" + groupEsc + "')";
            } else {
                extraWhere += " event_event_category_links.group_name = '" + groupEsc + "'";
            }
        }

        // Passes an empty group, so no GROUP BY is added to the name-scored query.
        return getLoader(context, "event", query, extraSelect, extraJoin, extraWhere, "");
    }

    /**
     * Loader for indexes.
     *
     * @param group group name of the search header
     * @return SqlCursorLoader
     */
    public static SqlCursorLoader indexesLoader(Context context, String query, int topFilterSerial, String group) {
        final String extraSelect = Index.PROJECTION_INDEX.columnsSql();
        // The join and where fragments start from Settings and default to empty; the category link
        // tables are left-joined in every case.
        String extraJoin = Settings.getString("CONFIG_search_index_extra_join", "");
        String extraWhere = Settings.getString("CONFIG_search_index_extra_where", "");

        // group the results by index
        final String extraWhereSQL = "event_type.serial";

        // left outer join obligatory for group name that is needed.
        extraJoin +=
                " LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type";
        extraJoin +=
                " LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category";

        // Same header rule as eventsLoader, but the header group comes from
        // SEMANTICS_search_index_header_M.
        if (!TextUtils.isEmpty(group)) {
            final String groupEsc = group.replaceAll("'", "''");

            if (group.equals(Settings.getString("SEMANTICS_search_index_header_M", ""))) {
                extraWhere += " (event_type_event_type_category_links.group_name IS NULL";
                extraWhere += " OR event_type_event_type_category_links.group_name = '" + groupEsc + "')";
            } else {
                extraWhere += " event_type_event_type_category_links.group_name = '" + groupEsc + "'";
            }
        }

        // Grouping by event_type.serial collapses the several rows that the category left joins
        // give an index with many links into one.
        return getLoader(context, "event_type", query, extraSelect, extraJoin, extraWhere,
                extraWhereSQL);
    }

    /**
     * Loader for venues.
     *
     * @return SqlCursorLoader
     */
    public static SqlCursorLoader venuesLoader(Context context, String query, int topFilterSerial) {
        // Only the venue search uses the configurable-column getLoader and the top filter, with no
        // extra select, join, where or group.
        return getLoader(context, null, null, null, null, query, topFilterSerial, "venue");
    }
}
