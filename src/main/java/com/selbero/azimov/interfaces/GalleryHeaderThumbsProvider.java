package com.selbero.azimov.interfaces;

/**
 * Hands out gallery thumbnails one at a time and opens the gallery at a photo.
 */
public interface GalleryHeaderThumbsProvider {

	public void getNextPhotoUrl(GalleryHeaderThumbsListener thumbsListener);

	public void launchDetailView(int position, int parentActivityIndex);

	public void reset();

}
