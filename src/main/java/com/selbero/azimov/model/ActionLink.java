/*
 * Builds SQLite queries over action_links and returns cursors, or a cursor loader, for the links
 * and sections of a navigation page. Every link query appends the shared filter from
 * getWhereQuery. That filter keeps rows whose action type is an ActionType constant, whose
 * platform is android, all or unset, and whose tablet and landscape flags match the device or are
 * unset. The public fields describe one link, but the methods here never fill them.
 * getGalleryPreviewType reads Settings only, and hasGalleryPreview checks whether a gallery
 * preview row exists.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.util.SqliteDB;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.util.EnumSet;
import java.util.Locale;

public class ActionLink {

	/**
	 * The lowercase names of these constants form the allowed action_type list, so a row whose
	 * type is missing here is filtered out, and adding a constant makes that type show up in
	 * queries.
	 */
	public static enum ActionType {
		RSS, YOUTUBE, WEBSITE, HTML, PDF, ABOUTUS, BANNER, LXPGALLERY, LXPPOSTPHOTO, GALLERYPREVIEW,

		SUBGROUP, SLIDESHOW, EMAIL, INSTAGRAM_PHOTO_GALLERY, FLICKR_PHOTO_GALLERY, FLICKR_SET_PHOTO_GALLERY, FLICKR_POST_PHOTO,

		PHOTOCREATION, UAINBOX, AURASMA, GROUPME, DATA_EXTENSION, ROW, COLUMN, BLANK, APP_PREFERENCES, RATE_THIS_APP, TELL_A_FRIEND, SEND_FEEDBACK, DISABLE_GOOGLE_ANALYTICS;
	}

	public enum GalleryPreviewType {
		INSTAGRAM_PHOTO_GALLERY, FLICKR_PHOTO_GALLERY, LXPGALLERY
	}

	public String	serial;
	public String	title;
	public String	pictureUrl;
	public String	pictureRatio;
	public String	actionValue;
	public ActionType actionType;

	/**
	 * The LEFT JOIN keeps links whose section row is missing, and they come back with a null name.
	 * DISTINCT gives one row per section, ordered by the section's sort_order and then serial; the
	 * caller must close the cursor.
	 */
	public static Cursor getSectionsCursor(final Context context, final String pageId, final String mobileMenuRef) {

		final String allowedActionTypes = getAllowedActionTypes();

		final SqliteDB db = Database.getDB(context);
		final Cursor sectionsCursor = db
				.query("SELECT DISTINCT action_sections_ref, name FROM action_links a LEFT JOIN action_sections s ON s.serial = a.action_sections_ref WHERE parent_ref = ? " + " AND navigation_page_ref = ? AND action_sections_ref IS NOT NULL" + getWhereQuery(context, allowedActionTypes) + " ORDER BY s.sort_order, s.serial", new String[] { pageId, mobileMenuRef });

		return sectionsCursor;
	}

	public static Cursor getChildrenCursor(final Context context, final String actionLinkRef) {
		final String allowedActionTypes = getAllowedActionTypes();
		// serial is aliased to _id because Android cursor adapters require that column. Unlike
		// getLinksQuery, a NULL parent_ref does not match here, so only direct children are
		// returned.
		final String theQuery = "SELECT serial as _id, title, picture_url_android, action_type, action_value FROM action_links WHERE parent_ref = ?"
				+ getWhereQuery(context, allowedActionTypes) + " ORDER BY sort_order, serial";
		final SqliteDB db = Database.getDB(context);
		final Cursor linksCursor = db.query(theQuery, new String[] { actionLinkRef });

		return linksCursor;
	}

	/**
	 * @param sectionRef
	 *            - the section in which to find links
	 * @param parentRef
	 *            - the parent link of the set to find
	 */
	@Deprecated
	public static Cursor getLinksCursor(final Context context, final String sectionRef, final String parentRef, final String mobileMenuRef) {

		// Same query as the loader variant, but run at once on the calling thread.
		final SqlQuery sqlQuery = getLinksQuery(context, sectionRef, parentRef, mobileMenuRef);

		final Cursor linksCursor = Database.getDB(context).query(sqlQuery);

		return linksCursor;
	}

	/**
	 * Retrieve a cursor loader with page links
	 * 
	 * @param sectionRef
	 *            - the section in which to find links
	 */
	public static SqlCursorLoader getLinksCursorLoader(final Context context, final String sectionRef, final String actionLinkRef, final String mobileMenuRef) {
		final SqlQuery sqlQuery = getLinksQuery(context, sectionRef, actionLinkRef, mobileMenuRef);

		return new SqlCursorLoader(context, sqlQuery);
	}

	/**
	 * Each condition also admits NULL, and for the menu also 0, so unassigned links appear under
	 * every section, parent and menu. Each argument is appended right after its "?", which keeps
	 * the three bindings in order.
	 */
	private static SqlQuery getLinksQuery(final Context context, final String sectionRef, final String actionLinkRef, final String mobileMenuRef) {
		final SqlQuery sqlQuery = new SqlQuery();

		sqlQuery.sqlAppend("SELECT serial as _id, title, picture_url_android, action_type, action_value");
		sqlQuery.sqlAppend(" FROM action_links WHERE (action_sections_ref IS NULL OR action_sections_ref = ?)");
		sqlQuery.sqlArgsAppend(sectionRef);
		sqlQuery.sqlAppend(" AND (parent_ref IS NULL OR parent_ref = ?)");
		sqlQuery.sqlArgsAppend(actionLinkRef);
		sqlQuery.sqlAppend(" AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)");
		sqlQuery.sqlArgsAppend(mobileMenuRef);

		final String allowedActionTypes = getAllowedActionTypes();
		sqlQuery.sqlAppend(getWhereQuery(context, allowedActionTypes));

		sqlQuery.sqlAppend(" ORDER BY sort_order, serial");

		return sqlQuery;
	}

	/**
	 * Tablet and landscape are written into the SQL as '1' or '0' literals rather than bound, so a
	 * result reflects the device state when the query was built. A tablet in portrait gives tablet
	 * = '1' and landscape = '0'.
	 */
	private static String getWhereQuery(final Context context, final String allowedActionTypes) {
		String query = " AND action_type IN (" + allowedActionTypes + ")";
		query += " AND (platform = 'android' OR platform = 'all' OR platform IS NULL OR platform = '')";
		query += " AND (tablet = '" + (Util.isTablet(context) ? "1" : "0") + "' OR tablet IS NULL OR tablet = '')";
		query += " AND (landscape = '" + (Util.isLandscape(context) ? "1" : "0") + "' OR landscape IS NULL OR landscape = '')";

		return query;
	}

	/**
	 * Get a list of the action types as a comma separated string
	 */
	private static String getAllowedActionTypes() {

		String allowedActionTypes = "";

		// EnumSet.allOf iterates in declaration order, giving 'rss','youtube',... with a comma
		// before every element but the first.
		for (final ActionType anActionType : EnumSet.allOf(ActionType.class)) {
			if (!allowedActionTypes.equals("")) {
				allowedActionTypes += ",";
			}

			// Locale.ROOT keeps the lowercasing the same whatever the device locale is.
			allowedActionTypes += "'" + anActionType.name().toLowerCase(Locale.ROOT) + "'";
		}
		return allowedActionTypes;
	}

	/**
	 * get the type of gallery preview action available
	 */
	public static GalleryPreviewType getGalleryPreviewType() {
		// An Instagram hashtag setting wins over a Flickr group id, and LXPGALLERY is used when
		// neither is set, so the result is never null.
		GalleryPreviewType type = null;

		if (!TextUtils.isEmpty(Settings.getString("API_instagram_hashtag", null))) {
			type = GalleryPreviewType.INSTAGRAM_PHOTO_GALLERY;
		} else if (!TextUtils.isEmpty(Settings.getString("API_flickr_group_id", null))) {
			type = GalleryPreviewType.FLICKR_PHOTO_GALLERY;
		} else {
			type = GalleryPreviewType.LXPGALLERY;
		}

		return type;
	}

	/**
	 * Check if there is a gallery preview action link available
	 */
	public static boolean hasGalleryPreview(final Context context, final String parentRef, final String mobileMenuRef) {
		// Only the type, parent and menu are checked here, with none of the platform or device
		// filtering. The result is true when at least one row exists, and the cursor is closed
		// before returning.
		boolean hasPreview = false;

		final String query = "SELECT serial FROM action_links WHERE action_type = 'gallerypreview'"
				+ " AND (parent_ref IS NULL OR parent_ref = ?)" + " AND (navigation_page_ref IS NULL OR navigation_page_ref = 0 OR navigation_page_ref = ?)";

		final Cursor c = Database.getDB(context).query(query, new String[] { parentRef, mobileMenuRef });

		if (c.moveToFirst()) {
			hasPreview = true;
		}
		c.close();

		return hasPreview;
	}
}
