/*
 * Holds one catalog event, either filled by setters or read from a cursor. The cursor constructor
 * reads each column by name and skips any the cursor lacks, so a row missing a column keeps that
 * field's default. Dates, coordinates and links stay as the text they were read as, with no
 * parsing.
 */
package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.model.baseDb.CachePidTable;

import java.io.Serializable;

/**
 * One event of the multi-event catalog, built from the catalog JSON or from a pid table row.
 */
public class Pid implements Serializable {

    /**
     * The pid column's text, kept as a String even if it looks numeric.
     */
    private String id;
    private String title;
    /**
     * Defaults to 1, so an event read from a cursor without an active column counts as active.
     */
    private int active = 1;
    /**
     * Start and end are stored as text in the form they were read. Nothing here parses or compares
     * them.
     */
    private String start_date;
    private String end_date;
    private String city;
    private String country;
    /**
     * Latitude and longitude stay strings, so they may be null or empty. Callers must parse them
     * before using them as numbers.
     */
    private String gps_lat;
    private String gps_lng;
    private String image;
    private String thumbImage;
    private String description;
    private String website;
    private String venue;
    private String original_id;
    private String original_code;
    private String registration_link;
    private String store_link;
    /**
     * -1 means the event has no category. This is the value whenever the cursor has no category
     * column.
     */
    private int category = -1;

    /**
     * The constructor sets no fields, so string fields start null and the two ints keep their
     * defaults.
     */
    public Pid() {
    }

    /**
     * Columns missing from the cursor (CachePidTable's projection has no category) keep their
     * defaults.
     */
    public Pid(Cursor c) {
        // Any column the cursor lacks makes getString return null here, and the same holds for the
        // other string fields below.
        id = getString(c, CachePidTable.COL_PID);
        title = getString(c, CachePidTable.COL_TITLE);
        // getColumnIndex returns -1 for a missing column. Checking for it keeps the default of 1
        // and avoids reading from a bad index.
        int i = c.getColumnIndex(CachePidTable.COL_ACTIVE);
        if (i != -1) {
            active = c.getInt(i);
        }
        start_date = getString(c, CachePidTable.COL_START);
        end_date = getString(c, CachePidTable.COL_END);
        city = getString(c, CachePidTable.COL_CITY);
        country = getString(c, CachePidTable.COL_COUNTRY);
        gps_lat = getString(c, CachePidTable.COL_LAT);
        gps_lng = getString(c, CachePidTable.COL_LNG);
        image = getString(c, CachePidTable.COL_PIC);
        thumbImage = getString(c, CachePidTable.COL_THUMB);
        description = getString(c, CachePidTable.COL_DES);
        website = getString(c, CachePidTable.COL_WEBSITE);
        venue = getString(c, CachePidTable.COL_VENUE);
        original_id = getString(c, CachePidTable.COL_ORIGINAL_ID);
        original_code = getString(c, CachePidTable.COL_ORIGINAL_CODE);
        registration_link = getString(c, CachePidTable.COL_REGISTRATION_LINK);
        store_link = getString(c, CachePidTable.COL_STORE_LINK);
        // The same -1 check as for active, so a missing category column leaves -1.
        i = c.getColumnIndex(CachePidTable.COL_CAT);
        if (i != -1) {
            category = c.getInt(i);
        }
    }

    /**
     * Returns null for a missing column, and also for a column that is present but holds NULL.
     */
    private static String getString(Cursor c, String col) {
        final int i = c.getColumnIndex(col);
        return i == -1 ? null : c.getString(i);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns 1 unless a cursor or setActive supplied another value.
     */
    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGps_lat() {
        return gps_lat;
    }

    public void setGps_lat(String gps_lat) {
        this.gps_lat = gps_lat;
    }

    public String getGps_lng() {
        return gps_lng;
    }

    public void setGps_lng(String gps_lng) {
        this.gps_lng = gps_lng;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    /**
     * Returns original_id, while its setter is named setOriginal_id. Keep both names in mind when
     * searching.
     */
    public String getOriginalId() {
        return original_id;
    }

    public void setOriginal_id(String original_id) {
        this.original_id = original_id;
    }

    public String getOriginal_code() {
        return original_code;
    }

    public void setOriginal_code(String original_code) {
        this.original_code = original_code;
    }

    public String getRegistration_link() {
        return registration_link;
    }

    public void setRegistration_link(String registration_link) {
        this.registration_link = registration_link;
    }

    public String getStore_link() {
        return store_link;
    }

    public void setStore_link(String store_link) {
        this.store_link = store_link;
    }

    /**
     * Returns -1 when no category was set. This matches pid.category values that
     * MultiEventCategory.getId compares with.
     */
    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
