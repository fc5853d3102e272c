package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.util.AnalyticsUtils;

public class RssFeed_Activity_Fragment extends Navigation_Activity_Fragment {

    public static final String EXTRA_FEED_URL = "com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL";

    @Override
    protected Fragment getFragment() {
        Bundle args = getFragmentArgsBundle();
        NavigationOptions navOptions = getNavOptions();
        String feedUrl = null;
        if (navOptions != null) {
            feedUrl = navOptions.getRssUrl();
        }
        if (TextUtils.isEmpty(feedUrl)) {
            feedUrl = args.getString(EXTRA_FEED_URL);
        }
        // A null address is passed on unchanged and appears as null in the logged page path.
        if (feedUrl != null && feedUrl.startsWith("feed://"))
            feedUrl = feedUrl.replace("feed://", "http://");
        RssFeed_F mRssFeed_f = new RssFeed_F();
        args.putString(EXTRA_FEED_URL, feedUrl);
        mRssFeed_f.setArguments(args);
        AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(Model.getPid(getApplicationContext()) + "/RssFeed_Activity/" + feedUrl);
        return mRssFeed_f;
    }

}
