/*
 * Turns JSON text into Pid objects and category arrays and writes them into the local cache
 * tables. refreshPidListCache accepts either a bare JSON array or an object with "featured" and/or
 * "events" arrays, and passes each array through getPidsFromJsonArray before handing the result to
 * CachePidTable.refreshPids with a flag of 1 for featured and 0 otherwise.
 * refreshCategoryListCache replaces the category table with the "categories" array. JSON errors
 * are caught and printed rather than thrown, so callers never see a parse failure.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiEventCatalogUtil implements Serializable {

    /**
     * A null context, or a null or empty string, returns at once with nothing written.
     */
    public static void refreshPidListCache(Context ctxt, String jsonString) {
        if (null == ctxt || TextUtils.isEmpty(jsonString)) {
            return;
        }

        JSONArray jsonArray = null;
        // A JSONException here only means the text is not a top-level array. It leaves jsonArray
        // null, which routes the text to the object branch below.
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
        }

        if (jsonArray != null) {
            ArrayList<Pid> pidArray = getPidsFromJsonArray(jsonArray);
            // The bare-array form is stored with flag 0, the same flag as "events". For example,
            // "[{...},{...}]" with two valid objects stores two pids under flag 0.
            CachePidTable.getInstance(ctxt).refreshPids(pidArray, 0);

        } else {
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null == jsonObject) {
                return;
            }

            // The two keys are checked on their own. An object with both makes two refreshPids
            // calls, featured (flag 1) first and then events (flag 0). An object with neither
            // writes nothing.
            if (jsonObject.has("featured")) {
                jsonArray = null;
                try {
                    jsonArray = jsonObject.getJSONArray("featured");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If "featured" is not an array, jsonArray stays null and getPidsFromJsonArray
                // returns an empty list, so refreshPids is still called, with an empty list and
                // flag 1.
                ArrayList<Pid> pidArray = getPidsFromJsonArray(jsonArray);
                CachePidTable.getInstance(ctxt).refreshPids(pidArray, 1);
            }

            if (jsonObject.has("events")) {
                // The reset keeps a failed "events" lookup from reusing the featured array that is
                // left in jsonArray.
                jsonArray = null;
                try {
                    jsonArray = jsonObject.getJSONArray("events");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ArrayList<Pid> pidArray = getPidsFromJsonArray(jsonArray);
                CachePidTable.getInstance(ctxt).refreshPids(pidArray, 0);
            }

        }
    }

    /**
     * Needs a non-null context and text that is a JSON object; a top-level array or unparsable
     * text returns without touching the table.
     */
    public static void refreshCategoryListCache(Context ctxt, String jsonString) {
        if (null == ctxt || TextUtils.isEmpty(jsonString)) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null == jsonObject) {
            return;
        }

        if (jsonObject.has("categories")) {
            JSONArray jsonArray = null;
            try {
                jsonArray = jsonObject.getJSONArray("categories");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Delete runs before add so the table ends up holding only this payload's categories.
            // It runs even when the lookup failed and jsonArray is null.
            CachePidCategoryTable.getInstance(ctxt).deleteCategories();
            CachePidCategoryTable.getInstance(ctxt).addCategories(jsonArray);
        }
    }

    /**
     * Never returns null: a null array gives an empty list. Elements that are not objects, or for
     * which buildPid returns null, are skipped, so the size can be smaller than the input. For
     * example, [{"id":"1"}, 5, {"id":"2"}] gives two pids, because getJSONObject throws on 5.
     */
    private static final ArrayList<Pid> getPidsFromJsonArray(JSONArray pidsJsonArray) {
        ArrayList<Pid> list = new ArrayList<Pid>();

        if (null != pidsJsonArray) {
            for (int i = 0; i < pidsJsonArray.length(); i++) {
                JSONObject jsonPidObj;
                try {
                    jsonPidObj = pidsJsonArray.getJSONObject(i);
                    Pid buildPid = PidBuilder.buildPid(jsonPidObj);
                    if (null != buildPid) {
                        list.add(buildPid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    public static class PidBuilder {

        /**
         * Copies each known key only when it is present, so absent keys keep the Pid's defaults.
         * Any type mismatch, such as a non-numeric "active" or a "store_links" that is not an
         * object, throws JSONException and discards the whole object, not just that field.
         */
        public static Pid buildPid(JSONObject jsonObject) {
            Pid pid = null;

            if (jsonObject == null) {
                return null;
            }

            try {
                pid = new Pid();
                if (jsonObject.has("id")) {
                    pid.setId(jsonObject.getString("id"));
                }
                if (jsonObject.has("title")) {
                    pid.setTitle(jsonObject.getString("title"));
                }
                if (jsonObject.has("active")) {
                    pid.setActive(jsonObject.getInt("active"));
                }
                if (jsonObject.has("start_date")) {
                    pid.setStart_date(jsonObject.getString("start_date"));
                }
                if (jsonObject.has("end_date")) {
                    pid.setEnd_date(jsonObject.getString("end_date"));
                }
                if (jsonObject.has("city")) {
                    pid.setCity(jsonObject.getString("city"));
                }
                if (jsonObject.has("country")) {
                    pid.setCountry(jsonObject.getString("country"));
                }
                if (jsonObject.has("gps_lat")) {
                    pid.setGps_lat(jsonObject.getString("gps_lat"));
                }
                if (jsonObject.has("gps_lng")) {
                    pid.setGps_lng(jsonObject.getString("gps_lng"));
                }
                if (jsonObject.has("image")) {
                    pid.setImage(jsonObject.getString("image"));
                }
                if (jsonObject.has("description")) {
                    pid.setDescription(jsonObject.getString("description"));
                }
                if (jsonObject.has("website") && !jsonObject.isNull("website")) {
                    pid.setWebsite(jsonObject.getString("website"));
                }
                if (jsonObject.has("thumb_image") && !jsonObject.isNull("thumb_image")) {
                    pid.setThumbImage(jsonObject.getString("thumb_image"));
                }
                if (jsonObject.has("venue") && !jsonObject.isNull("venue")) {
                    pid.setVenue(jsonObject.getString("venue"));
                }

                if (jsonObject.has("original_id") && !jsonObject.isNull("original_id")) {
                    pid.setOriginal_id(jsonObject.getString("original_id"));
                }
                if (jsonObject.has("original_code") && !jsonObject.isNull("original_code")) {
                    pid.setOriginal_code(jsonObject.getString("original_code"));
                }

                if (jsonObject.has("registration_url") && !jsonObject.isNull("registration_url")) {
                    pid.setRegistration_link(jsonObject.getString("registration_url"));
                }
                // Only store_links.android.launch is read. Both "store_links" and "android" must
                // be JSON objects when present, or the pid is dropped.
                if (jsonObject.has("store_links")) {
                    JSONObject jsonObject2 = jsonObject.getJSONObject("store_links");

                    if (jsonObject2.has("android")) {
                        JSONObject jsonObjectAndroid = jsonObject2.getJSONObject("android");
                        if (jsonObjectAndroid.has("launch") && !jsonObjectAndroid.isNull("launch")) {
                            pid.setStore_link(jsonObjectAndroid.getString("launch"));
                        }
                    }
                }

                // A missing or JSON-null category becomes -1, so every built Pid has a category
                // set.
                if (jsonObject.has("category") && !jsonObject.isNull("category")) {
                    pid.setCategory(jsonObject.getInt("category"));
                } else {
                    pid.setCategory(-1);
                }

            } catch (JSONException e) {
                // The partly filled Pid is discarded, so callers get either a fully read object or
                // null.
                pid = null;
            }

            return pid;
        }
    }
}
