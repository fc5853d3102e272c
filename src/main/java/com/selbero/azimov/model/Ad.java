package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AttendeeCategoryList_F;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.fragments.EventCategoryList_F;
import com.selbero.azimov.fragments.EventList_F;
import com.selbero.azimov.fragments.Favorites_List_F;
import com.selbero.azimov.fragments.IndexCategoryList_F;
import com.selbero.azimov.fragments.IndexList_F;
import com.selbero.azimov.fragments.Schedule_F;
import com.selbero.azimov.fragments.VenueCategoryList_F;
import com.selbero.azimov.fragments.VenueList_F;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * A banner or footer ad row from advertising_banners. Most fields are filled lazily by hydrate().
 */
final public class Ad extends DataObject implements IBanner {

	public static final String TAG = "Ad";

	public static final String TABLE_NAME = "advertising_banners";
	public static final String LINKS_TABLE_NAME = "advertising_links";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Get all banners for a specific page. Only the schedule page falls back to
	 * all banners, @see {@link Ad#getBanners(Context)}
	 * 
	 * @param currentFragment
	 *            - the fragment whose page banners are looked up
	 * @return list of banners
	 */
	static public ArrayList<IBanner> getBannersForPage(final Context context, final Fragment currentFragment) {

		ArrayList<IBanner> banners = new ArrayList<IBanner>();

		// read all ad banners regardless of the date
		try {

            // A fragment not listed here keeps page empty, which matches only links whose page is
            // ''.
            String page = "";
            if (currentFragment instanceof Schedule_F) {
                page = "events";
            } else if (currentFragment instanceof EventList_F) {
                page = "events_az";
            } else if (currentFragment instanceof EventCategoryList_F) {
                page = "event_categories";
            } else if (currentFragment instanceof IndexCategoryList_F) {
                page = "index_categories";
            } else if (currentFragment instanceof IndexList_F) {
                page = "indexes";
            } else if (currentFragment instanceof VenueList_F) {
                page = "venues";
            } else if (currentFragment instanceof VenueCategoryList_F) {
                page = "venue_categories";
            } else if (currentFragment instanceof AttendeeList_F) {
                page = "attendees";
            } else if (currentFragment instanceof AttendeeCategoryList_F) {
                page = "attendee_categories";
            } else if (currentFragment instanceof Favorites_List_F) {
                page = "favorites";
            }

			// The join keeps only banners linked to this page. LIKE 'banner' has no wildcard, so
			// it works as a case-insensitive equality in SQLite.
			final String sqlQuery = "SELECT serial FROM advertising_banners"
					+ " JOIN advertising_links ON serial = serial_ref AND page = ?"
					+ " WHERE ad_type LIKE ? ORDER BY serial";

			final Cursor c = Database.getDB(context).query(sqlQuery, new String[] { page, "banner" });
			if (null != c) {
				while (c.moveToNext()) {
					banners.add(new Ad(c.getInt(0)));
				}
				c.close();
			}
		} catch (final Throwable err) {
			Logger.e("Ad.getBannersForPage()", err.toString());
		}

		// The schedule is the only page that falls back, and only when nothing was found or the
		// query failed.
		if (currentFragment instanceof Schedule_F && banners.isEmpty()) {
			// Fall back to all banners when the schedule has no page-specific banners
			banners = getBanners(context);
		}

		return banners;
	}

	/**
	 * Read all banners for all pages
	 * 
	 * @see {@link Ad#getBannersForPage(Context, Fragment)}
	 */
	static public ArrayList<IBanner> getBanners(final Context context) {
		final ArrayList<IBanner> banners = new ArrayList<IBanner>();

		// read all ad banners regardless of the date
		try {
			// ?1 is a numbered parameter bound to the first argument, "banner".
			final String sqlQuery = "SELECT serial FROM " + TABLE_NAME + " WHERE ad_type LIKE ?1 ORDER BY serial";

			final Cursor c = Database.getDB(context).query(sqlQuery, new String[] { "banner" });
			if (null != c) {
				while (c.moveToNext()) {
					banners.add(new Ad(c.getInt(0)));
				}
				c.close();
			}
		} catch (final Throwable err) {
			Logger.e("Ad.getBanners()", err.toString());
		}

		return banners;
	}

	public Ad(final int serial) {
		super(serial);
	}

	/**
	 * The column order must match the indexes read in onRow. Note that text is stored in mName.
	 */
	private final static RowQuery HYDRATE_QUERY = new RowQuery("SELECT text, sponsor, link_url, time_start, time_stop, gps_lat, gps_long " + " FROM advertising_banners WHERE serial = ?1") {

		@Override
		protected String signature(final DataObject obj) {
			return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
		}

		@Override
		protected void onRow(final DataObject obj, final Cursor c) throws SQLException {
			final Ad me = (Ad) obj;
			me.mName = SqliteDB.utf8(c, 0);
			me.mSponsor = SqliteDB.utf8(c, 1);
			me.url_link_ = SqliteDB.utf8(c, 2);
			me.time_start_ = SqliteDB.datetime(c, 3);
			me.time_stop_ = SqliteDB.datetime(c, 4);
			me.gps_lat_ = SqliteDB.doubleObj(c, 5);
			me.gps_long_ = SqliteDB.doubleObj(c, 6);
		}
	};

	@Override
	final protected void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}

	String mSponsor;
	String mText;

	/**
	 * This is used for click action
	 */
	String url_link_;

	@Override
	public String url_link() {
		hydrate();
		return url_link_;
	}

	/**
	 * This is used for image display
	 */
	@Override
	public String pictureUrl() {
		return mPicture_url;
	}

	Date time_start_, time_stop_;

	public final Date time_start() {
		hydrate();
		return time_start_;
	}

	public final Date time_stop() {
		hydrate();
		return time_stop_;
	}

	/**
	 * an ad has a time range during which
	 * it is visible
	 */
	public final boolean is_on(final long when) {
		hydrate();
		// Both ends are inclusive, with times in epoch milliseconds.
		return time_start_.getTime() <= when && time_stop_.getTime() >= when;
	}

	int color_ = 0;

	public final int color() {
		hydrate();
		return color_;
	}

	/**
	 * Get the banner ad "on" duration (specified in seconds in the settings)
	 * 
	 * @return {@link Integer}
	 */
	public static int getBannerAdDurationMs() {
		// With the default of 5 seconds this returns 5000 ms.
		return 1000 * Settings.getInt("info_banner_ad_duration_secs", 5);
	}

	/**
	 * Get the banner ad cycle length (specified in seconds in the settings)
	 * 
	 * @return {@link Integer}
	 */
	public static int getBannerAdFrequencyMs() {
		return 1000 * Settings.getInt("info_banner_ad_frequency_secs", 60);
	}

	/**
	 * Get the banner ad "hide/off" duration
	 * 
	 * @return {@link Integer}
	 */
	public static int getBannerAdHideDurationMs() {
		// With the defaults, 60000 - 5000 = 55000 ms hidden. It goes negative if the duration
		// setting exceeds the frequency.
		return getBannerAdFrequencyMs() - getBannerAdDurationMs();
	}

	/**
	 * Get the banner ad text
	 */
	public String text() {
		// Queried on every call, not taken from hydrate. Returns "" when there is no value.
		return db_utf8("SELECT text FROM advertising_banners WHERE serial = " + serial(), "");
	}

	Double gps_lat_, gps_long_;

	private int mPictureLayout = -1;

	/**
	 * get the picture url to use for the given orientation and layout
	 */
	public String picture_url(final boolean landscape, final boolean dualPane) {
		// The result is cached until a call asks for a different orientation or layout.
		// Portrait uses picture_url only. Landscape dual falls back to picture_url.
		// Landscape full tries full, then iPad, then generic.
		final int layout = (landscape ? 2 : 0) + (dualPane ? 1 : 0);
		if (null == mPicture_url || layout != mPictureLayout) {
			mPictureLayout = layout;
			final String dyn_colName;

			if (landscape) {
				if (dualPane) {
					dyn_colName = "ifnull(picture_url_landscape_dual,picture_url)";
				} else {
					dyn_colName = "coalesce(picture_url_landscape_full,picture_ipad_url,picture_url)";
				}
			} else {
				dyn_colName = "picture_url";
			}

			mPicture_url = getString(dyn_colName);
		}
		return mPicture_url;
	}

	static final PictureQuery PICTURE_QUERY = new PictureQuery("SELECT picture FROM advertising_banners WHERE serial = ?1",
			null) {

		Bitmap placeholder(final DataObject obj, final FileCache.Listener listener) {
			return null;
		}

	};

	@Override
	public void loadPicture(final android.content.Context context, final boolean landscape, final boolean dualPane, final FileCache.ListenerBitmap listener) {
		final String picture_url = picture_url(landscape, dualPane);
		// With no URL, the image is read from the stored picture columns in the same fallback
		// order. Otherwise it is fetched from the URL.
		if (TextUtils.isEmpty(picture_url)) {
			final String dyn_colName;
			if (landscape) {
				if (dualPane) {
					dyn_colName = "ifnull(picture_landscape_dual,picture)";
				} else {
					dyn_colName = "coalesce(picture_landscape_full,picture_ipad,picture)";
				}
			} else {
				dyn_colName = "picture";
			}
			listener.resourceLoaded(null, getImage(dyn_colName), false);

		} else {
			// load the Picture from the server
			ImageUtil.LoadBitmapFromUrl.with(context, picture_url, listener).run();
		}
	}

	@Override
	public String getTypeName() {
		return "Ad Watson Banner";
	}

	public static FooterAdProvider PROVIDER = new FooterAdProvider();

	/**
	 * Cycles through ads of type 'advertising' in a random order fixed at init().
	 */
	public static class FooterAdProvider {
		public void init() {
			// onRow appends to Ad.PROVIDER's list, whichever instance calls init. Nothing clears
			// that list first.
			ADS_QUERY.run(null);

			// setup display order
			final int NUM = ads_.size();
			final Vector<Integer> ndx = new Vector<Integer>(NUM);
			int i;
			for (i = 0; i < NUM; i++) ndx.addElement(i);
			order_ = new int[NUM];
			final Random rand = new Random();
			// Draws without replacement, so each index 0..NUM-1 appears exactly once. For example,
			// NUM 3 could give [2,0,1].
			for (i = 0; i < NUM; i++) {
				final int r = rand.nextInt(ndx.size());
				order_[i] = ndx.elementAt(r);
				ndx.removeElementAt(r);
			}
		}

		public boolean hasAd() {
			return ads_.size() > 0;
		}

		/**
		 * init() must run first because order_ is assigned only there. After the last ad, the
		 * index wraps to 0. With no ads, this returns null.
		 */
		public Ad next() {
			final int size = ads_.size();
			if (size == 0) return null;

			if (nth_ >= size) nth_ = 0;
			return ads_.elementAt(order_[nth_++]);
		}

		private final Vector<Ad> ads_ = new Vector<Ad>();
		static final ArrayQuery ADS_QUERY = new ArrayQuery("SELECT serial FROM advertising_banners where ad_type like 'advertising'") {

			@Override
			DataObject onRow(final DataObject obj, final Cursor c) throws SQLException {
				final Ad banner = new Ad(c.getInt(0));
				Ad.PROVIDER.ads_.addElement(banner);
				return banner;
			}

			@Override
			String signature(final DataObject obj) {
				return "AdvertisingBanner.ads()";
			}

			@Override
			String[] args(final DataObject obj) {
				return null;
			}
		};

		private int nth_;
		private int[] order_;
	}
}
