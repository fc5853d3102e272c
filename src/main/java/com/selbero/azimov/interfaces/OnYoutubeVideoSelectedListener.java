package com.selbero.azimov.interfaces;

/**
 * Called when a video of the list is selected.
 */
public interface OnYoutubeVideoSelectedListener {

	public void onYoutubeVideoSelected(String videoUrl);

}
