/*
 * Loads a YouTube RSS feed and lists its videos. initDataset takes the feed URL from the
 * navigation options, falling back to the feed URL extra, and normalizes its scheme. It then sets
 * the tracked page and starts an async feed task with this fragment as listener. That task's
 * callbacks tell a host implementing RssFeedStatusListener when loading starts and ends. A
 * finished load installs a VideoAdapter whose rows hand a clicked item's link to a host
 * implementing OnYoutubeVideoSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnYoutubeVideoSelectedListener;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.List;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

/**
 * The videos of a YouTube RSS feed, whose URL is the navigation option rss_url or the feed URL
 * extra. The host activity is told when the feed loads (RssFeedStatusListener) and which video is
 * picked (OnYoutubeVideoSelectedListener).
 */
public class YoutubeVideoList_F extends AzimovList_F implements RssUtil.LoadRssFeedListener {

    private String mFeedUrl;

    @Override
    protected void initDataset() {
        Bundle args = getArguments();
        // Without arguments there is no URL, no task is started and the list stays empty.
        if (args == null) {
            return;
        }
        NavigationOptions navOptions = (NavigationOptions) args.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
        if (navOptions != null) {
            mFeedUrl = navOptions.getRssUrl();
        }
        // isEmpty covers both null and "", so options without an RSS URL also fall back to the
        // extra.
        if (TextUtils.isEmpty(mFeedUrl)) {
            mFeedUrl = args.getString(RssFeed_Activity_Fragment.EXTRA_FEED_URL);
        }
        if (!TextUtils.isEmpty(mFeedUrl)) {
            mFeedUrl = mFeedUrl.replaceFirst("^feed://", "http://");
            mGAPageUri = Model.getPid(getActivity()) + "/Youtube/" + mFeedUrl;
            mGATrackPage = true;
            RssUtil.makeLoadRssFeedAsyncTask(this, new ArrayList<String>()).execute(mFeedUrl);
        }
    }

    @Override
    public void onRssFeedLoadStarted() {
        if (getActivity() instanceof RssFeedStatusListener) {
            ((RssFeedStatusListener) getActivity()).onRssFeedStartedLoading();
        }
    }

    @Override
    public void onRssFeedLoadFinished(RSSFeed feed) {
        // The feed loads asynchronously; if the fragment was detached meanwhile, there is no
        // activity to build rows with or to notify.
        if (getActivity() == null) {
            return;
        }
        // A null feed or a null item list leaves the current adapter in place.
        if (feed != null && feed.getItems() != null) {
            setListAdapter(new VideoAdapter(getActivity(), feed.getItems()));
        }
        // Reached after every load that passes the detach check, so the host's loading state ends
        // whether or not items arrived.
        onRssFeedLoadFailed();
    }

    /**
     * Also the end of a successful load: the host is told that loading finished.
     */
    @Override
    public void onRssFeedLoadFailed() {
        if (getActivity() instanceof RssFeedStatusListener) {
            ((RssFeedStatusListener) getActivity()).onRssFeedFinishedLoading();
        }
    }

    /**
     * The resource id is 0 because getView inflates every row itself, so ArrayAdapter's default
     * layout is never used.
     */
    private class VideoAdapter extends ArrayAdapter<RSSItem> {

        public VideoAdapter(Context context, List<RSSItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; only when none is given is a new one inflated.
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.row_rss_feed, null);
            }
            final RSSItem item = getItem(position);
            ((TextView) row.findViewById(R.id.txt_title)).setText(item.getTitle());
            // The RSS row layout is shared, so its date and preview views are hidden for videos.
            row.findViewById(R.id.txt_date).setVisibility(View.GONE);
            row.findViewById(R.id.txt_preview).setVisibility(View.GONE);
            ImageView thumbnail = (ImageView) row.findViewById(R.id.img_thumbnail);
            // Only the first thumbnail is used. Without any, the gray YouTube drawable is set,
            // which also replaces a recycled row's earlier image.
            if (item.getThumbnails() != null && item.getThumbnails().size() > 0) {
                ImageUtil.PopulateImageView.with(getApplicationContext(), thumbnail,
                        item.getThumbnails().get(0).getUrl().toString()).run();
            } else {
                thumbnail.setImageResource(R.drawable.youtube_gray);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item without a link, or a host without the listener, makes the click do
                    // nothing.
                    if (item.getLink() != null && getActivity() instanceof OnYoutubeVideoSelectedListener) {
                        ((OnYoutubeVideoSelectedListener) getActivity()).onYoutubeVideoSelected(item.getLink().toString());
                    }
                }
            });
            return row;
        }
    }
}
