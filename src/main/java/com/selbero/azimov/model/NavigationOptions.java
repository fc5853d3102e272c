/*
 * Parses a navigation entry's JSON options string into typed fields that are read back through
 * getters. Keys that are absent or JSON null leave a field at its default. It is Serializable so
 * NavigationTab can put it into intent extras and fragment argument bundles.
 */
package com.selbero.azimov.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationOptions implements Serializable {

	private String mJsonString;
	private String mHomeUrl;
	/**
	 * Defaults to "0" when "navigation_page_ref" is absent, null, or the JSON cannot be parsed.
	 */
	private String mPageRef = "0";
	private String mBundleFilename;
	private String mTopFiltersCSV;
	private boolean mDisableFilters;
	private boolean mFullscreen;
	private Long mCategorySerial;
	private boolean mLogout;
    private boolean mIsMyProfile;
    private boolean openExternal;
    private String mRssUrl;

	public NavigationOptions(String jsonString) {
		// Null or empty input leaves every field at its default, including mJsonString as null.
		if (!TextUtils.isEmpty(jsonString)) {

			try {
				JSONObject json = new JSONObject(jsonString);

				// Set only after parsing succeeds, so invalid JSON leaves it null. A type error on
				// a later key leaves the fields before it set and the rest at their defaults.
				mJsonString = jsonString;
				if (!json.isNull("home_url"))
					mHomeUrl = json.getString("home_url");
				if (!json.isNull("navigation_page_ref"))
					mPageRef = json.getString("navigation_page_ref");
				if (!json.isNull("bundle_filename"))
					mBundleFilename = json.getString("bundle_filename");
				// JSONArray.join quotes string values, so ["a","b"] becomes "a","b" with the quote
				// marks included, not a,b.
				if (!json.isNull("top_filter"))
					mTopFiltersCSV = json.getJSONArray("top_filter").join(",");
                if (!json.isNull("disable_filters"))
					mDisableFilters = json.getBoolean("disable_filters");
				// True only when the value's string form is exactly "1"; "true" or "yes" give
				// false.
				if (!json.isNull("fullscreen"))
					mFullscreen = json.getString("fullscreen").equals("1");
				if (!json.isNull("category"))
					mCategorySerial = json.getLong("category");
				// Read after "category", so when both keys are present category_serial wins:
				// {"category":3,"category_serial":7} gives 7.
				if (!json.isNull("category_serial"))
					mCategorySerial = json.getLong("category_serial");
				if (!json.isNull("logout"))
					mLogout = json.getBoolean("logout");
				if (!json.isNull("my_profile"))
					mIsMyProfile = json.getBoolean("my_profile");
                if (!json.isNull("open_external"))
                    openExternal = json.getBoolean("open_external");
                // optString gives an empty string when the key is missing, so after a successful
                // parse this is "" rather than null, unlike the other string fields.
                mRssUrl = json.optString("rss_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public String getPageRef() {
		return mPageRef;
	}

	public String getHomeUrl() {
		return mHomeUrl;
	}

	public String getBundleFilename() {
		return mBundleFilename;
	}

	public String getTopFiltersCSV() {
		return mTopFiltersCSV;
	}

    public boolean getDisableFilters() {
        return mDisableFilters;
    }

	public boolean isFullscreen() {
		return mFullscreen;
	}

	public Long getCategorySerial() {
		return mCategorySerial;
	}

	public boolean isLogout() {
		return mLogout;
	}

	public boolean isMyProfile() {
		return mIsMyProfile;
	}

	public String getJsonString() {
		return mJsonString;
	}

    public String getRssUrl() {
        return mRssUrl;
    }

    public boolean getOpenExternal() {
        return openExternal;
    }
}
