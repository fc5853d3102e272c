/*
 * Turns a JSON array of tab objects into an ordered list of FavTab entries and answers lookups
 * over that list. Each object gives a tab name, a comma-separated type string and an optional
 * table name. Entries keep array order, but an entry that fails to parse is skipped, which shifts
 * every later position down by one.
 */
package com.selbero.azimov.model.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabConfig {

    public static final String JSON_SPLIT_CHAR = ",";
    public static final String JSON_TAB_NAME = "tab_name";
    public static final String JSON_TYPE = "type";
    public static final String JSON_TABLE = "sql_table";

    List<FavTab> mTabList;

    public TabConfig(JSONArray json) {
        mTabList = new ArrayList<FavTab>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject tabObj = json.getJSONObject(i);
                String tabName = tabObj.getString(JSON_TAB_NAME);
                // optString gives "" when sql_table is absent, so a freshly parsed tab never has a
                // null table.
                String table = tabObj.optString(JSON_TABLE);
                // Splitting "e,et" gives ["e", "et"]. Nothing is trimmed, so "e, et" gives " et",
                // which isTypeInList("et") will not match.
                String[] types = tabObj.getString(JSON_TYPE).split(JSON_SPLIT_CHAR);
                mTabList.add(new FavTab(
                        types,
                        table,
                        tabName));
            } catch (JSONException e) {
                // A bad entry, such as one missing tab_name or type, is logged and dropped, and
                // the loop goes on with the next one.
                e.printStackTrace();
            }

        }
    }

    /**
     * This is an inner class, not a static one, so each FavTab keeps a reference to its TabConfig.
     * Its setters change tabs in place, and on the instance cached by FavConfig those changes stay
     * until resetInstance is called.
     */
    public class FavTab {
        private String[] mTypes;
        private String mTable;
        private String mTabName;

        public FavTab(String[] types, String table, String tabName) {
            this.mTypes = types;
            this.mTable = table;
            this.mTabName = tabName;
        }

        public String[] getTypes() {
            return mTypes;
        }

        public void setTypes(String[] types) {
            this.mTypes = types;
        }

        public String getTable() {
            return mTable;
        }

        public void setTable(String table) {
            this.mTable = table;
        }

        public String getTabName() {
            return mTabName;
        }

        public void setTabName(String tabName) {
            this.mTabName = tabName;
        }
    }

    /**
     * Scans every type of every tab and ignores case. With the default config, "ET" matches the
     * Speaker tab's "et".
     */
    public boolean isTypeInList(String type) {
        for (FavTab curTab : mTabList) {
            for (String curType : curTab.getTypes()) {
                if (curType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isTableInList(String table) {
        for (FavTab curTab : mTabList) {
            if (curTab.getTable().equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller also change later
     * lookups.
     */
    public List<FavTab> getTabList() {
        return mTabList;
    }

    public int getNumOfTabs() {
        return mTabList.size();
    }

    public String[] getTabNames() {
        String[] tabNames = new String[mTabList.size()];

        for (int i = 0; i < mTabList.size(); i++) {
            tabNames[i] = mTabList.get(i).getTabName();
        }

        return tabNames;
    }

    /**
     * Rebuilds the whole name array on each call. A position outside 0 to getNumOfTabs()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTabNameAt(int position) {
        return getTabNames()[position];
    }

    public FavTab getTabAt(int position) {
        return mTabList.get(position);
    }
}
