package com.selbero.azimov.interfaces;

/**
 * Loading state of an RSS feed.
 */
public interface RssFeedStatusListener {

	public void onRssFeedStartedLoading();

	public void onRssFeedFinishedLoading();

}
