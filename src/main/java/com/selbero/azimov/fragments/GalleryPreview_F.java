/*
 * Loads a gallery RSS feed through RssUtil's async task and shows its thumbnails in a grid;
 * tapping one opens a pager fragment with every photo and the tapped position. The feed URL is the
 * EXTRA_FEED_URL argument when given, used alike for recent, popular and refresh. Otherwise
 * XomoAPI builds one for the chosen order, which is remembered in mLoadRecent so refresh repeats
 * it. onRssFeedLoadFinished stores the items, maps each to a serializable LxpGalleryPhoto and
 * rebuilds the grid. Load start and end are posted on the event bus as OnProgressRunning, and the
 * end is posted after both success and failure.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.GalleryPreviewImageAdapter;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.RssUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;

/**
 * The galery preview (thumbnails only).
 */
public class GalleryPreview_F extends Azimov_F implements RssUtil.LoadRssFeedListener {

	public static final String EXTRA_FEED_URL = "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL";

	private GalleryPreviewImageAdapter mAdapter;
	private ArrayList<LxpGalleryPhoto> mPhotos;
	private GridView mGridView;

	private String mFeedUrl;

	/**
	 * Starts true, so the first refresh without an override loads the recent feed.
	 */
	private boolean mLoadRecent = true;

	/**
	 * Items from the last successful load in this instance; initDataset rebuilds the grid from
	 * them at once before reloading.
	 */
	private List<RSSItem> mRssItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get params
		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRA_FEED_URL)) {
			mFeedUrl = args.getString(EXTRA_FEED_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lxp_gallery, container, false);
	}

	@Override
	protected boolean useThemeBackground() {
		return true;
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		((GridView) getView().findViewById(R.id.thumbsGridView)).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.gallery_pager).setVisibility(View.GONE);

		if (mRssItems != null && mRssItems.size() > 0) {
			initGrid();
		}

		// Starts a new load every time, even when the grid was just rebuilt from the stored items.
		refresh();
	}

	public void loadRecent() {
		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(true) : mFeedUrl);
	}

	public void loadPopular() {
		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(false) : mFeedUrl);
	}

	public void refresh() {
		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(mLoadRecent) : mFeedUrl);
	}

	/**
	 * Shares the instance lock with onRssFeedLoadFinished, and returns early when the fragment is
	 * not attached, before any use of the activity or view.
	 */
	private synchronized void initGrid() {
		if (getActivity() == null || !isAdded()) {
			return;
		}

		mAdapter = new GalleryPreviewImageAdapter(getActivity(), mRssItems);

		mGridView = ((GridView) getView().findViewById(R.id.thumbsGridView));
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final LxpGalleryPager_Activity_Fragment mLxPager = new LxpGalleryPager_Activity_Fragment();

				Bundle args = new Bundle();

				// mPhotos is built from mRssItems in the same order as the adapter's items, so a
				// grid position indexes the matching photo.
				args.putSerializable(LxpGalleryPager_F.EXTRA_PHOTO_OBJECTS, mPhotos);
				args.putInt(LxpGalleryPager_F.EXTRA_PHOTO_POSITION, position);
				mLxPager.setArguments(args);

				// show pager
				Navigation_Activity.addFragment(getActivity(), mLxPager);
			}
		});

		mGridView.postInvalidate();
	}

	private String buildGalleryRssUrl(boolean recent) {
		// remember the chosen order for refresh
		mLoadRecent = recent;

		return XomoAPI.buildLiveXpGalleryRssUrl(getActivity(), recent);
	}

	private void loadRssFeed(String feedUrl) {
		// These names are requested as custom tags and read back by the same names in
		// onRssFeedLoadFinished.
		String[] attrsToTake = new String[] { "id", "description", "author", "count_comments", "rating",
				"image_url", "thumbnail_url" };
		RssUtil.makeLoadRssFeedAsyncTask(this, new ArrayList<String>(Arrays.asList(attrsToTake))).execute(feedUrl);
	}

	@Override
	public void onRssFeedLoadStarted() {
		BusProvider.getInstance().post(new OnProgressRunning(true));
	}

	@Override
	public synchronized void onRssFeedLoadFinished(RSSFeed rssFeed) {
		// A null feed or item list keeps the previous items and grid, but the progress end is
		// still posted below.
		if (rssFeed != null && rssFeed.getItems() != null) {
			mRssItems = rssFeed.getItems();
			mPhotos = new ArrayList<LxpGalleryPhoto>(mRssItems.size());

			for (RSSItem item : mRssItems) {
				mPhotos.add(new LxpGalleryPhoto(item.getCustomTag("id"), item.getCustomTag("description"), item
						.getCustomTag("author"), item.getCustomTag("thumbnail_url"), item
						.getCustomTag("image_url"), item.getCustomTag("rating")));
			}
			initGrid();
		}
		
		BusProvider.getInstance().post(new OnProgressRunning(false));
	}

	@Override
	public void onRssFeedLoadFailed() {
		BusProvider.getInstance().post(new OnProgressRunning(false));
	}

	/**
	 * Serializable so the photo list can travel in a Bundle through putSerializable to the pager;
	 * every field holds a custom-tag string from one feed item.
	 */
	public static class LxpGalleryPhoto implements Serializable {

		private String mId;
		private String mDescription;
		private String mAuthor;
		private String mThumbNailUrl;
		private String mHighResUrl;
		private String mRating;

		public LxpGalleryPhoto(String id, String description, String author, String thumbNailUrl,
				String highResUrl, String rating) {
			mId = id;
			mDescription = description;
			mAuthor = author;
			mThumbNailUrl = thumbNailUrl;
			mHighResUrl = highResUrl;
			mRating = rating;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getAuthor() {
			return mAuthor;
		}

		public String getThumbNailUrl() {
			return mThumbNailUrl;
		}

		public String getHighResUrl() {
			return mHighResUrl;
		}

		public String getId() {
			return mId;
		}

		public String getRating() {
			return mRating;
		}
	}
}
