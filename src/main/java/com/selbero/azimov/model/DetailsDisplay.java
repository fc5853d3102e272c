/*
 * Reads the details_display table to get, in sort_order, the sections that describe one record or
 * one record type, and turns each section's style text into a style value. Both cursor methods
 * return the same six columns and use the same visibility rule: in edit mode only rows with
 * editable = 1, otherwise rows whose hidden is not 1. DisplayStyle.with builds its instance
 * through the class named by a setting, whose String constructor parses the style name and falls
 * back to DEFAULT when the name is empty or unknown.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.Serializable;
import java.lang.reflect.Constructor;

public class DetailsDisplay {
	//{{CONSTANTS
    public static final String TABLE_NAME = "details_display";

    //}}CONSTANTS

    public enum EStyle implements IStyle {

        /**
         * Constants are matched against the stored style text after upper-casing it, while the
         * query filter compares the lower-cased constant names; DEFAULT is the fallback for empty
         * or unknown names.
         */
        HEADER,
        HEADER_WIDE,
        HEADER_CENTERED_TITLE,
        HEADER_LONGBREATHED_TITLE_AND_CATEGORY,
        IBGAME,
        ADD_FAVORITE, VENUE_MAP, VENUE, SCHEDULE, DESCRIPTION_SHOW_MORE,
        SUBINDEX_BY_GROUP, SUBINDEX_COMBINED, SUBVENUES, SUBEVENTS, PARTICIPANTS, PARENT_OBJS,
        RELATED,
        SPONSORS, CATEGORIES, NOTES, MULTILINE_TEXT, VIDEO, MUSIC, GOOGLE_PLAY, ACTION_WEB, ACTION_FACEBOOK, ACTION_TWITTER, ACTION_LINKEDIN,
        ACTION_EMAIL, ACTION_PHONE, ACTION_ADDRESS, ACTION_TICKETS,
        SHARE_FACEBOOK, SHARE_TWITTER, SHARE_EMAIL, SHARE_SMS, SHARE_LINKEDIN, FEEDBACK, SHARE_MY_SCHEDULE,
        REGISTRATION, DOCUMENTS, ATTENDEE_CATEGORIES, ATTENDEE_MESSAGING,
        COUNTDOWN, FLICKR_SET, FLICKR_GROUP, SESSION_LIVE, DEEP_LINK, DEEP_LINK_FIX, LINK_REPLACE,
        SINGLE_LINE,
        QUESTION,
        DEFAULT
    }

    //IStyle
    public static interface IStyle {
    }

    //  DisplayStyle
    //
    // Class that represents a DisplayStyle element
    public static class DisplayStyle implements Serializable {
        protected static final String TAG = "DisplayStyle";

        /**
         * Typed as IStyle rather than EStyle, so a subclass can store any IStyle value, not only
         * EStyle constants.
         */
        protected IStyle mStyle;

        public DisplayStyle(IStyle style) {
            mStyle = style;
        }

        //with
        //
        // Returns a new instance of the display style class configured in the settings,
        // built from the given style string
        public static DisplayStyle with(String style) {
            DisplayStyle displayStyle = null;
            try {
                Class<?> myClass = Util.getClassFromSettings("CONFIG_details_display_class", DisplayStyle.class);
                // The chosen class must declare a constructor taking one String;
                // getDeclaredConstructor also finds a protected one, and setAccessible allows
                // calling it from here.
                Constructor<?> constructor = myClass.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);

                displayStyle = (DisplayStyle) constructor.newInstance(style);
            } catch (Exception e) {
                // Any failure, such as a class without that constructor, is only printed, and the
                // method then returns null, so callers have to check the result.
                e.printStackTrace();
            }

            return displayStyle;
        }

        protected DisplayStyle(String style) {

            if (!TextUtils.isEmpty(style)) {
                try {
                    // Matching ignores the case of the input: "venue_map" becomes VENUE_MAP, while
                    // "foo" throws, is logged, and leaves mStyle null for the fallback below.
                    mStyle = EStyle.valueOf(style.toUpperCase());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unknown style: " + style);
                }
            }

            // Fall back to DEFAULT style if needed
            if (mStyle == null) {
                mStyle = EStyle.DEFAULT;
            }
        }

        //getStyle
        public IStyle getStyle() {
            return mStyle;
        }
    }

	//{{STATIC METHODS

    //getDetailsDisplaysForDataObjCursor
    public static Cursor getDetailsDisplaysForDataObjCursor(Context context, DataObject anObject, boolean editmode, String[] section_display_style) {
        SqlQuery query = new SqlQuery();

        // The join finds the object's own row by serial, bound to ?, and uses its
        // details_display_type as the section type, so objects in one table can use different
        // section sets.
        query.sqlAppend("SELECT dd.sort_order, dd.header_title, dd.style, dd.data_extension_key, dd.options, dd.access_restriction FROM details_display AS dd JOIN " + anObject.getTableName() + " AS t ON dd.type = t.details_display_type AND t.serial = ?");
        if (editmode) {
            query.sqlAppend(" WHERE dd.editable = 1");
        } else {
            // A NULL hidden would make hidden<>1 unknown and drop the row, so NULL and empty
            // values are listed explicitly as visible.
            query.sqlAppend(" WHERE (dd.hidden IS NULL OR dd.hidden='' OR dd.hidden<>1)");
        }

        query.sqlArgsAppend(Integer.toString(anObject.serial()));


        // A null filter means every EStyle name, so no section is dropped because of its style.
        if (section_display_style == null) {
            EStyle styles[] = EStyle.values();
            section_display_style = new String[styles.length];
            for (int i = 0; i < styles.length; i++) {
                section_display_style[i] = styles[i].toString();
            }
        }

        // Names are joined with "','" so the outer quotes complete a SQL list: HEADER and VENUE
        // give header','venue, which becomes IN ('header','venue').
        String show_these_sections = null;
        for (String key : section_display_style) {
            if (show_these_sections == null) {
                show_these_sections = "";
            } else {
                show_these_sections += "','";
            }

            // Stored style values must be lower case to match, since SQLite compares text
            // case-sensitively by default.
            show_these_sections += key.toLowerCase();
        }

        query.sqlAppend(" AND dd.style IN ('" + show_these_sections + "')");

        query.sqlAppend(" ORDER BY dd.sort_order");

        return Database.getDB(context).query(query);
    }

    public static Cursor getDetailsDisplaysForTypeCursor(final Context context, final String type, boolean editmode) {
        SqliteDB db = Database.getDB(context);
        SqlQuery query = getDetailsDisplaysForTypeQuery(type, editmode);
        return db.query(query);
    }

    public static SqlQuery getDetailsDisplaysForTypeQuery(final String type, boolean editmode) {

        SqlQuery query = new SqlQuery();

        // Returns the same columns in the same order as the object query, but with no style
        // filter; the type is bound as the only argument.
        query.sqlAppend("SELECT dd.sort_order, dd.header_title, dd.style, dd.data_extension_key, dd.options, dd.access_restriction" +
                " FROM details_display AS dd" +
                " WHERE dd.type = ?" +
                (editmode ? " AND dd.editable = 1" : " AND (dd.hidden IS NULL OR dd.hidden='' OR dd.hidden<>1)") +
                " ORDER BY dd.sort_order");

        query.sqlArgsAppend(type);

        return query;
    }

    //}}STATIC METHODS

}
