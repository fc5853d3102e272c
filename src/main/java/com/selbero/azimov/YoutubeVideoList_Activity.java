/*
 * Lists videos in a YoutubeVideoList_F placed in R.id.layout on first creation, with the intent's
 * extras as its arguments. When the fragment reports a selected video, Util.youtube_intent is
 * called with this activity and the video URL. Both feed loading callbacks are empty.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.YoutubeVideoList_F;
import com.selbero.azimov.interfaces.OnYoutubeVideoSelectedListener;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.util.Util;

public class YoutubeVideoList_Activity extends Azimov_Activity implements
		OnYoutubeVideoSelectedListener, RssFeedStatusListener {

	public static final String TAG = "YoutubeVideoList_Activity";

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// Skipped on restore, when the fragment manager brings the list back itself.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getFragmentTransaction();

			YoutubeVideoList_F content_f = new YoutubeVideoList_F();
			content_f.setArguments(getIntent().getExtras());

			// replace removes any fragment already in R.id.layout before inserting the list, so
			// only one list is shown.
			ft.replace(R.id.layout, content_f);
			ft.commit();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.interfaces.OnYoutubeVideoSelectedListener#
	 * onYoutubeVideoSelected(java.lang.String)
	 */
	@Override
	public void onYoutubeVideoSelected(String videoUrl) {
		// The third argument is passed as a fixed "..." string.
		Util.youtube_intent(YoutubeVideoList_Activity.this, videoUrl, "...");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.interfaces.RssFeedStatusListener#onRssFeedStartedLoading
	 * ()
	 */
	@Override
	public void onRssFeedStartedLoading() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.interfaces.RssFeedStatusListener#onRssFeedFinishedLoading
	 * ()
	 */
	@Override
	public void onRssFeedFinishedLoading() {
	}

}
