/*
 * Deprecated screen that shows an RSS feed in a dual-pane layout and toggles the activity's
 * progress indicator from Otto progress events.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.RssFeed_F;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.AnalyticsUtils;

@Deprecated
public class RssFeed_Activity extends DualPane_Activity {
    
    /**
     * Creates the RssFeed_F for the feed url passed in the intent and tracks
     * the page view.
     * 
     * @return
     */
    @Override
    protected Fragment getFragmentLayout() {
        String feedUrl = getIntent().getStringExtra("com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL");
        // A missing URL is still passed on as null, and the page-view path then ends in the text
        // "null".
        if (feedUrl != null) {
            // load feed:// urls over http
            if (feedUrl.startsWith("feed://")) {
                feedUrl = feedUrl.replace("feed://", "http://");
            }
        }
        RssFeed_F mRssFeed_f = new RssFeed_F();
        
        Bundle args = new Bundle();
        args.putString("com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL", feedUrl);
        mRssFeed_f.setArguments(args);
        AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(Model.getPid(getApplicationContext()) + "/RssFeed_Activity/" + feedUrl);
        return mRssFeed_f;
    }
    
    @Override
    protected boolean registerBusProviderOnCreateOnDestroy() {
        // Returning true keeps this activity on the bus from creation to destruction, so
        // OnRssFeedProgress also receives events while paused.
        return true;
    }
    
    @Override
    protected boolean hasProgressIndicator() {
        return true;
    }
    
    @Subscribe
    public void OnRssFeedProgress(OnProgressRunning onProgressRunning) {
        if (onProgressRunning.mProgressRunning) {
            showActivityIndicator();
        } else {
            hideActivityIndicators();
        }
    }
    
}
