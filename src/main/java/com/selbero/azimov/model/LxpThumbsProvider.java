/*
 * Gives out thumbnail URLs from a gallery RSS feed one at a time in a loop, and opens a paged
 * detail view of all the feed's photos. A single shared instance starts a feed load when it is
 * created, if a connection is up. The load callback stores the items, resets the index to 0 and
 * turns each item into an LxpGalleryPhoto. getNextPhotoUrl reports the current item and moves on.
 * After the last item the index wraps to 0 and a fresh load starts, and the old items keep serving
 * until it finishes. mRequesting makes updateFeed skip while a load is under way.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.GalleryPreview_F;
import com.selbero.azimov.fragments.LxpGalleryPager_Activity_Fragment;
import com.selbero.azimov.fragments.LxpGalleryPager_F;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsListener;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsProvider;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

/**
 * GalleryHeaderThumbsProvider for getting thumbnails from the LiveXP gallery RSS feed
 */
public class LxpThumbsProvider implements GalleryHeaderThumbsProvider {

    /**
     * A single shared instance. It keeps the context from the most recent call.
     */
    private static LxpThumbsProvider sInstance;

    /**
     * Position of the next item to report; increIndex keeps it between 0 and size-1.
     */
    private int mIndex;
    /**
     * Items of the last successful load; stays null until one succeeds.
     */
    private List<RSSItem> mRssItems;
    private Context mContext;
    private boolean mRequesting;
    /**
     * Built in the same order as mRssItems, so a thumbnail's position matches its detail page.
     */
    private ArrayList<GalleryPreview_F.LxpGalleryPhoto> mPhotos;

    /**
     * Synchronized so that concurrent first calls create only one instance. Contexts passed on
     * later calls replace the stored one.
     */
    public static synchronized LxpThumbsProvider getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new LxpThumbsProvider(context);
        } else {
            sInstance.mContext = context;
        }
        return sInstance;
    }

    private LxpThumbsProvider(Context context) {
        mContext = context;
        updateFeed();
    }

    private synchronized void updateFeed() {
        // With no connection nothing is requested; a later getNextPhotoUrl with no items loaded
        // tries again.
        if(!mRequesting && NetworkUtil.isInternetConnected(mContext)) {
            mRequesting = true;
            loadRssFeed(new RssUtil.LoadRssFeedListener() {

                @Override
                public void onRssFeedLoadStarted() {

                }

                @Override
                public void onRssFeedLoadFinished(RSSFeed feed) {
                    // Cleared even when the feed or its items are null, so the next call can
                    // retry.
                    mRequesting = false;
                    if(feed != null && feed.getItems() != null) {
                        synchronized (this) {
                            // Replaced only on success; a failed load leaves the previous items
                            // serving.
                            mRssItems = feed.getItems();
                            mIndex = 0;
                            mRequesting = false;
                            // convert the RSS Items to LxpGalleryPhotos
                            mPhotos = new ArrayList<GalleryPreview_F.LxpGalleryPhoto>(mRssItems.size());
                            for(RSSItem item: mRssItems) {
                                mPhotos.add(new GalleryPreview_F.LxpGalleryPhoto(item.getCustomTag("id"),
                                                                                 item.getCustomTag("description"),
                                                                                 item.getCustomTag("author"),
                                                                                 item.getCustomTag("thumbnail_url"),
                                                                                 item.getCustomTag("image_url"),
                                                                                 item.getCustomTag("rating")));
                            }
                        }
                    }
                }

                @Override
                public void onRssFeedLoadFailed() {
                    mRequesting = false;
                }
            });
        }
    }

    private void loadRssFeed(RssUtil.LoadRssFeedListener feedListener) {
        // A URL set in Settings takes precedence; otherwise XomoAPI builds one.
        String url = Settings.getString("INFO_livexp_gallery_clubzone_city");
        if(url == null) {
            url = XomoAPI.buildLiveXpGalleryRssUrl(mContext, true);
        }
        // The list covers every custom tag read in this class.
        String[] tags = new String[] {"id", "description", "author", "count_comments", "rating", "image_url",
                                                               "thumbnail_url"};

        RssUtil.makeLoadRssFeedAsyncTask(feedListener, new ArrayList<String>(Arrays.asList(tags))).execute(url);
    }

    @Override
    public synchronized void getNextPhotoUrl(GalleryHeaderThumbsListener thumbsListener) {
        if(mRssItems != null && mRssItems.size() > 0) {
            // An item without a thumbnail tag falls back to an image URL built from its id. The id
            // tag must parse as an integer, or parseInt throws NumberFormatException.
            String url = mRssItems.get(mIndex).getCustomTag("thumbnail_url");
            if(url == null) {
                url = GalleryImage_Activity.buildGalleryImageUrl(mContext, mRssItems.get(mIndex).getCustomTag("id"), false);
            }
            thumbsListener.onPhotoUrl(url, Integer.parseInt(mRssItems.get(mIndex).getCustomTag("id")));
            // Example: with 3 items, calls report items 0, 1 and 2; the third call wraps the index
            // to 0 and starts a reload.
            increIndex();
        } else if (NetworkUtil.isInternetConnected(mContext)){
            updateFeed();
        }
    }

    private synchronized void increIndex() {
        if(mRssItems != null) {
            mIndex = mIndex + 1;
            if(mIndex >= mRssItems.size()) {
                mIndex = 0;
                updateFeed();
            }
        }
    }

    @Override
    public synchronized void launchDetailView(int position, int parentActivityIndex) {
        // Nothing opens until a load has produced at least one photo.
        if(mPhotos != null &&
           mPhotos.size() > 0){
            Bundle bundle = new Bundle();
            bundle.putSerializable(LxpGalleryPager_F.EXTRA_PHOTO_OBJECTS, mPhotos);
            // The position indexes into mPhotos.
            bundle.putInt(LxpGalleryPager_F.EXTRA_PHOTO_POSITION, position);

            LxpGalleryPager_Activity_Fragment addedFrag = new LxpGalleryPager_Activity_Fragment();
            addedFrag.setArguments(bundle);
            // The cast needs the context from the most recent getInstance call to be a
            // FragmentActivity.
            Navigation_Activity.addFragment((FragmentActivity)mContext, addedFrag);
        }
    }

    @Override
    public void reset() {

    }

}
