/*
 * Shows the items of one RSS feed as a list and opens the item the user taps. initDataset reads
 * the feed address from the arguments, and onActivityCreated starts a background load only if that
 * address is already set. The load callbacks post progress events on the bus and, on success,
 * install an adapter that fills each row with a title, a date, a preview without images and a
 * thumbnail. A tap opens the item either in the right-hand pane on a dual-pane tablet or through
 * the site opener.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.RssUtil;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.raltanix.rss.MediaThumbnail;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

public class RssFeed_F extends AzimovList_F implements RssUtil.LoadRssFeedListener {

    /**
     * Stays null when the arguments lack the feed key, and then no feed is loaded and no analytics
     * page is set.
     */
    String mRssUrl;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null or empty address means no load is started.
        if (mRssUrl != null && mRssUrl.length() > 0) {
            loadRssFeed(mRssUrl);
        }
    }

    @Override
    protected void initDataset() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(RssFeed_Activity_Fragment.EXTRA_FEED_URL)) {
            mRssUrl = args.getString(RssFeed_Activity_Fragment.EXTRA_FEED_URL);
            initGA();
        }
    }

    private void openUriActivity(String url) {
        Util.OpenWebSite.with(getActivity(), url).open();
    }

    private void openUriDualPane(String url) {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = new WebView_F();
        Bundle args = new Bundle();
        args.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
        fragment.setArguments(args);
        // Replacing the right pane means each tap discards the page opened by the previous tap.
        fm.beginTransaction().replace(R.id.layout_right, fragment).commit();
    }

    /**
     * Load the Rss Feed Url.
     */
    private void loadRssFeed(String url) {
        ArrayList<String> customTags = new ArrayList<>();
        // The parser also keeps the custom pageUrl tag, which the click handler uses when an item
        // has no link.
        customTags.add("pageUrl");
        RssUtil.makeLoadRssFeedAsyncTask(this, customTags).execute(url);
    }

    @Override
    public void onRssFeedLoadStarted() {
        BusProvider.getInstance().post(new OnProgressRunning(true));
    }

    @Override
    public void onRssFeedLoadFinished(RSSFeed feed) {
        // The fragment may be detached by the time loading finishes, so a null activity skips the
        // list update, while progress is switched off in every case.
        if (getActivity() != null && feed != null && feed.getItems() != null) {
            RSSItemListAdapter mArrayAdapter = new RSSItemListAdapter(getActivity(), 0, feed.getItems());
            getListView().setAdapter(mArrayAdapter);
            getListView().invalidate();
            setListShown(true);
        }
        BusProvider.getInstance().post(new OnProgressRunning(false));
    }

    @Override
    public void onRssFeedLoadFailed() {
        BusProvider.getInstance().post(new OnProgressRunning(false));
    }

    private class RSSItemListAdapter extends ArrayAdapter<RSSItem> {

        public RSSItemListAdapter(Context context, int textViewResourceId, List<RSSItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Rows are recycled through convertView, so every view below is set or hidden on
                // each call to clear values left from a previous item.
                row = getActivity().getLayoutInflater().inflate(R.layout.row_rss_feed, null);
            }
            RSSItem item = getItem(position);
            row.setTag(item);
            row.setOnClickListener(mItemClickListener);

            TextView mTitle = (TextView) row.findViewById(R.id.txt_title);
            mTitle.setText(item.getTitle());

            TextView mDate = (TextView) row.findViewById(R.id.txt_date);

            // A formatter is built for every row with the festival time zone, so times show in
            // that zone rather than the device's, and month names follow the default locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d, yyyy, HH:mm:ss");
            dateFormatter.setTimeZone(DateUtil.getFestivalTimeZone());
            if (item.getPubDate() != null) {
                mDate.setText(dateFormatter.format(item.getPubDate()));
                mDate.setVisibility(View.VISIBLE);
            } else {
                mDate.setVisibility(View.GONE);
            }

            TextView mSmallText = (TextView) row.findViewById(R.id.txt_preview);
            String description = item.getDescription();
            if (!TextUtils.isEmpty(description)) {
                // Removes img tags non-greedily before HTML rendering, so 'a<img src=x>b' becomes
                // 'ab'.
                String noImgText = description.replaceAll("<img.+?>", "");
                mSmallText.setText(Html.fromHtml(noImgText));
                mSmallText.setVisibility(View.VISIBLE);
            } else {
                mSmallText.setVisibility(View.GONE);
            }

            ImageView mItemImageView = (ImageView) row.findViewById(R.id.img_thumbnail);
            MediaThumbnail mediaThumb = null;
            if (item.getThumbnails() != null && item.getThumbnails().size() > 0) {
                // Only the first thumbnail is shown, and without one the RSS icon is set, which
                // also replaces any image left in a recycled row.
                mediaThumb = item.getThumbnails().get(0);
                ImageUtil.PopulateImageView.with(getApplicationContext(), mItemImageView, mediaThumb.getUrl().toString()).run();
            }
            if (mediaThumb == null) {
                mItemImageView.setImageResource(R.drawable.ic_social_rss);
            }
            mItemImageView.setVisibility(View.VISIBLE);
            return row;
        }

    }

    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // getView stored the row's item as this tag.
            RSSItem item = (RSSItem) v.getTag();
            if (item != null) {
                Uri uri = item.getLink();
                // custom "pageUrl" tag of the item
                String customLink = item.getCustomTag("pageUrl");
                // default to link field
                String finalUri = null;
                // The item link wins, the pageUrl tag is used only when the link is null or empty,
                // and nothing opens when both are empty.
                if(uri!=null&&uri.toString().length()>0) finalUri = uri.toString();
                // fall back to the pageUrl tag
                else if(customLink!=null&&customLink.length()>0) finalUri = customLink;
                if(!TextUtils.isEmpty(finalUri)) {
                    // Links ending in .mp4 always go to the site opener, even on a dual-pane
                    // tablet, while other links load in the right pane and the tapped row is
                    // marked as checked.
                    if (Util.isTabletDualPane(getActivity()) && !finalUri.endsWith(".mp4")) {
                        openUriDualPane(finalUri);
                        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        getListView().setItemChecked(getListView().getPositionForView(v), true);
                    } else {
                        openUriActivity(finalUri);
                    }
                }
            }
        }
    };

    @Override
    protected void initGA() {
        // The page path joins the pid, RSS and the feed address, so pid 7 with address U gives
        // 7/RSS/U, and nothing is set for an empty address.
        if(!TextUtils.isEmpty(mRssUrl)) {
            //Initialize google analytics
            mGAPageUri = Model.getPid(getActivity())+"/"+"RSS"+"/"+mRssUrl;
            mGATrackPage = true;
        }
    }
}
