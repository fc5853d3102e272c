package com.selbero.azimov.util;

import android.os.AsyncTask;
import android.util.Log;

import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSReader;

import java.util.ArrayList;

/**
 * Loads an RSS feed off the UI thread and reports to a listener.
 */
public class RssUtil {

	public interface LoadRssFeedListener {
		void onRssFeedLoadStarted();

		void onRssFeedLoadFinished(RSSFeed feed);

		void onRssFeedLoadFailed();
	}

	/**
	 * A task that, executed with the feed URL, reads the feed keeping the given custom tags of
	 * each item. The listener is called on the UI thread: started, then finished or failed.
	 */
	public static AsyncTask<String, Void, RSSFeed> makeLoadRssFeedAsyncTask(final LoadRssFeedListener listener,
			final ArrayList<String> customTags) {
		return new AsyncTask<String, Void, RSSFeed>() {

			@Override
			protected void onPreExecute() {
				listener.onRssFeedLoadStarted();
			}

			@Override
			protected RSSFeed doInBackground(String... urls) {
				try {
					return new RSSReader(customTags).load(urls[0]);
				} catch (Exception e) {
					Log.e("RssUtil", "Could not load feed " + urls[0], e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RSSFeed feed) {
				if (feed != null) {
					listener.onRssFeedLoadFinished(feed);
				} else {
					listener.onRssFeedLoadFailed();
				}
			}
		};
	}
}
