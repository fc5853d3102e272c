package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * API constant
 * 
 */
public final class XomoAPI {

	/*
	 * ---------------------------------------------- Static ----------------------------------------------
	 */

	/** User agent */
	public static String USER_AGENT = "xomoandroidapp";

	/** New XomoAPI Database */
	public static final String NEW_DB_URL				= "https://webservice.company.example/v1/admin/product/database/legacy-info/";
	/**
	 * getApiRoot uses this staging URL when server_root differs from server_root_live.
	 */
	private static final String NEW_DEV_DB_URL 			= "https://dev-webservice.company.example/v1/admin/product/database/legacy-info/";

	/** Special debug url */
	public static String DEBUG_API_ROOT = null;
	/**
	 * DEBUG_API_ROOT, when non-empty, replaces server_root in buildServerRoot and so only affects
	 * the old admin tools path.
	 */
	public static String DEBUG_PID = null;

	/*
	 * ---------------------------------------------- OLD ----------------------------------------------
	 */

	/**
	 * (OLD xomo_endpoint) Database version
	 */
	public static String db_version_uri(Context c, String pid, String cid) {

		// From strings
		String apiUrl = c.getString(R.string.API_version_uri);

		// Prepared URL
		if (apiUrl.equals(""))
			apiUrl = getApiRoot(c) + "?method=db_version&cid=" + cid + "&pid=" + pid;

		// A non-empty API_version_uri resource is used as is, and pid and cid are then ignored.
		return apiUrl;

	}

	/**
	 * (OLD xomo_endpoint) Database version
	 */
	public static void dbVersionAsync(Context c, String pid, String cid, OnStringListener listener) {

		// Url
		String url = db_version_uri(c, pid, cid);

		// Downloads data
		StringDownloader task = new StringDownloader(url, listener);

		// Add to the queue of HTTP tasks
		HttpQueue.addTask(task);

	}

	/**
	 * (OLD xomo_endpoint) Database changelist
	 */
	public static String dbChangelistUri(Context c, String pid, String cid, int dbVersion) {

		// pid and cid are appended without URL encoding.
		String url = getApiRoot(c) + "?method=db_with_version&v=" + dbVersion + "&cid=" + cid + "&pid=" + pid;

		return url;

	}

	/**
	 * (OLD xomo_endpoint) Database changelist
	 */
	public static void dbChangeListAsync(Context c, String pid, String cid, int dbVersion, OnStringListener listener) {

		// Url
		String url = dbChangelistUri(c, pid, cid, dbVersion);

		// Downloads data
		StringDownloader task = new StringDownloader(url, listener);

		// Add to the queue of HTTP tasks
		HttpQueue.addTask(task);

	}

	/**
	 * (OLD xomo_endpoint) Database size
	 */
	public static String db_size_uri(Context c, String pid, String cid) {
		return getApiRoot(c) + "?method=db_size&cid=" + cid + "&pid=" + pid;
	}

	/**
	 * (OLD xomo_endpoint) Database content
	 */
	public static String db_content_uri(Context c, String pid, String cid, boolean localized) {

		// From strings
		String apiUrl = c.getString(R.string.API_content_uri);

		// Prepared URL
		if (apiUrl.equals("")) {
			apiUrl = getApiRoot(c) + "?method=db_content&cid=" + cid + "&pid=" + pid;
		}

		return apiUrl;

	}

	/**
	 * (OLD xomo_endpoint) Download content
	 * 
	 * @param c
	 * @param pid
	 * @param cid
	 * @param localized
	 * @param progressListener
	 * @param finishListener
	 */
	public static void dbContentAsync(Context c, String pid, String cid, boolean localized, OnProgressListener progressListener, OnFinishListener finishListener) {

		// Downloads data
		FileDownloader task = new FileDownloader(Database.getTempDbPath(c), db_content_uri(c, pid, cid, localized), progressListener, finishListener) {

			// The empty body means this download adds no validation headers to the connection.
			@Override
			protected void sendValidationHeaders(HttpURLConnection connection) {
			}

		};

		// Add to the queue of HTTP tasks
		HttpQueue.addTask(task);

	}

	/**
	 * (OLD xomo_endpoint) Database size
	 */
	public static class dbSize extends StringDownloader {

		/**
		 * Constructor
		 * 
		 * @param c
		 * @param pid
		 * @param cid
		 */
		public dbSize(Context c, String pid, String cid) {
			// The URL is fixed when the object is built, from the configuration at that moment.
			super(XomoAPI.db_size_uri(c, pid, cid));
		}

	}

	/*
	 * ---------------------------------------------- NEW ----------------------------------------------
	 */

	/**
	 * (NEW xomo_endpoint) root
	 * 
	 * @return
	 */
	public static String getApiRoot(Context c) {

		// URL
		String server = "";

		// If we use the new Xomo Admin Tools
		if (c.getResources().getBoolean(R.bool.CONFIG_new_admin_tools)) {
			
			// Production or staging is chosen by comparing the two server_root resources;
			// DEBUG_API_ROOT plays no part on this path.
			if (c.getString(R.string.server_root).equals(c.getString(R.string.server_root_live))) {
				// Push to production
				
				server = NEW_DB_URL;
				
			} else {
				// Push to staging
				
				server = NEW_DEV_DB_URL;
				
			}
			
		} else {
			// Old Xomo Admin Tools

			server = buildServerRoot(c) + "api.php";

		}

		return server;

	}

	public static String buildServerRoot(Context c) {

		String api_root = null;

		// Prepared URL
		if (!TextUtils.isEmpty(DEBUG_API_ROOT))
			api_root = DEBUG_API_ROOT;
		else
			api_root = c.getString(R.string.server_root);

		return api_root;

	}

	/**
	 * (NEW xomo_endpoint) URL
	 */
	public static String buildEmbeddedPageRoot(Context c) {

		String api_root = null;

		// With new admin tools this gives e.g. NEW_DB_URL + "event/".
		api_root = getApiRoot(c) + "event/";

		return api_root;

	}

	/**
	 * (OLD xomo_endpoint) URL
	 */
	public static String buildMapsRoot(Context c) {
		return (c.getResources().getBoolean(R.bool.CONFIG_new_admin_tools) ? getApiRoot(c) : buildServerRoot(c)) + "data/stories/";
	}

	/**
	 * XomoAPI URLs
	 */

	public static String buildPidListUrl(Context c, String cid) {

		String server = getApiRoot(c);

		// cid is encoded with the single-argument URLEncoder.encode, which uses the platform
		// default charset.
		String url = server + "?method=pid_list" + "&cid=" + URLEncoder.encode(cid);

		return url;

	}

	/**
	 * 
	 * 
	 * @param c
	 *            Context
	 * @param cid
	 *            Customer ID
	 * @return
	 */
	public static String buildMultiEventCatalogUrl(Context c, String cid) {

		String server = "";

		// If we use the new Xomo Admin Tools
		if (c.getResources().getBoolean(R.bool.CONFIG_new_admin_tools)) {
			// Xomo Admin Tools v1 API

			if (c.getResources().getBoolean(R.bool.is_live_api)) {

				// This branch reads is_live_api, a separate flag from the server_root comparison
				// in getApiRoot, so the two can pick different environments.
				server = "https://webservice.company.example/v1/admin/info/cluster/guides?legacy=0&method=pid_featured_category_json&cid=";

			} else {

				server = "https://dev-webservice.company.example/v1/admin/info/cluster/guides?legacy=0&method=pid_featured_category_json&cid=";

			}

		} else {
			// Old Xomo Admin Tools (OLD xomo_endpoint)

			server = getApiRoot(c) + "?legacy=0&method=pid_featured_category_json&cid=";

		}

		// cid is always the last query parameter, so it is appended after the fixed prefix.
		String url = server + URLEncoder.encode(cid);

		return url;

	}

	/**
	 * XomoAPI URLs
	 * 
	 * @param c
	 *            Context
	 * @param cid
	 *            Customer ID
	 * @return
	 */
	public static String buildMultiEventCatalogByCategoryUrl(Context c, String cid, int category) {

		String server = getApiRoot(c);

		String url = server + "?method=pid_category_json" + "&cid=" + URLEncoder.encode(cid) + "&category=" + category;

		return url;

	}

	/**
	 * XomoAPI URLs
	 * 
	 * @param c
	 *            Context
	 * @return
	 */
	public static String buildMultiEventBannerUrl(Context c, String cid) {

		String server = getApiRoot(c);

		// Unlike the other builders, cid is appended here without encoding.
		String url = server + "?method=pidpicker_banners" + "&cid=" + cid;

		return url;

	}

	/**
	 * List of products from a cluster (OLD xomo_endpoint)
	 * 
	 * @param c
	 * @param pid
	 * @return
	 */
	public static String db_list_uri(Context c, String pid) {

		// URL
		String server = getApiRoot(c);

		// URL
		return server + "?method=list_products_cluster&cid=" + pid + "&locale=" + Locale.getDefault().toString();

	}

	/**
	 * Embedded page (NEW xomo_endpoint)
	 * 
	 * @param suffix
	 * @return
	 */
	public static String embedded_page(Context c, String suffix, String cid, String pid) {

		// Pattern
		StringBuffer sb = new StringBuffer(buildEmbeddedPageRoot(c)).append(cid).append("/").append(pid).append("/").append(suffix);

		// e.g. suffix "info", cid "a" and pid "b" give root + "a/b/info".
		return sb.toString();

	}

	/**
	 * Map (OLD xomo_endpoint)
	 * 
	 * @return
	 */
	public static String map_uri(Context c, String cid, String pid) {
		// Produces the maps root + cid + "/" + pid + "/Tiles".
		return new StringBuffer(buildMapsRoot(c)).append(cid).append("/").append(pid).append("/Tiles").toString();
	}

	/**
	 * Builds the RSS gallery URL, of type "default" (recent) or "popular"
	 */
	public static String buildLiveXpGalleryRssUrl(Context c, boolean withRecent) {

		// Resources
		Resources resource = c.getResources();

		// Root
		String server_url = resource.getString(R.string.server_root);

		// CID
		String cid = resource.getString(R.string.cid);

		// PID
		String pid = Model.getPid(c);

		// Type
		String type = "";
		// true requests the "default" (recent) feed, false the "popular" feed.
		if (withRecent)
			type = "default";
		else
			type = "popular";

		// After Buffer
		StringBuilder afterBuffer = new StringBuilder(server_url + "api.php?method=rss_stories");
		// This reads server_root directly, so it bypasses both DEBUG_API_ROOT and the new admin
		// tools switch; cid and pid are lowercased before encoding.
		afterBuffer.append("&cid=" + URLEncoder.encode(cid.toLowerCase(Locale.ROOT)));
		afterBuffer.append("&pid=" + URLEncoder.encode(pid.toLowerCase(Locale.ROOT)));
		afterBuffer.append("&version=1.0");
		afterBuffer.append("&type=" + URLEncoder.encode(type));

		return afterBuffer.toString();

	}
}
