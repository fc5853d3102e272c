/*
 * Caches one TabConfig built from the "CONFIG_fav_tabs" JSON setting, read through Settings with a
 * three-tab default array. resetInstance clears the cache, so the next getInstance call reads and
 * parses the setting again.
 */
package com.selbero.azimov.model.json;

import com.selbero.azimov.Settings;

import org.json.JSONArray;

public class FavConfig {
    private static TabConfig sInstance;

    public static TabConfig getInstance() {
        if (sInstance == null) {
            JSONArray json = Settings.getJSONArray("CONFIG_fav_tabs",
                    "[{\"tab_name\":\"Schedule\",\"type\":\"e\",\"sql_table\":\"event\"}, " +
                            "{\"tab_name\":\"Speaker\",\"type\":\"et\",\"sql_table\":\"event_type\"}, " +
                            "{\"tab_name\":\"Venue\",\"type\":\"v\",\"sql_table\":\"venue\"}]");

            sInstance = new TabConfig(json);
        }
        return sInstance;
    }

    public static void resetInstance() {
        sInstance = null;
    }

    private FavConfig() {
    }
}
