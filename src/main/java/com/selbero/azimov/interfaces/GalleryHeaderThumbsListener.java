package com.selbero.azimov.interfaces;

/**
 * Receives the next thumbnail from a GalleryHeaderThumbsProvider.
 */
public interface GalleryHeaderThumbsListener {

	public void onPhotoUrl(String url, int position);

}
