/*
 * Shows a fullscreen gallery of images bundled under the "gallery" assets folder. initDataset
 * lists that folder, turns each file name into an asset path and hands the array to the gallery
 * widget's adapter.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.LocalGalleryAdapter;

import java.io.File;
import java.io.IOException;

/**
 * Create fullscreen gallery element with images stored in "assets" folder in the apk.
 */
@Deprecated
public class LocalGallery_F extends Azimov_F {

	/**
	 * Asset-relative paths, one per file in the assets "gallery" folder.
	 */
	private String[] mGalleryItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_gallery, container, false);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		String[] filenames;
		try {
			// retrieve filenames from assets
			filenames = getActivity().getAssets().list("gallery");
			mGalleryItems = new String[filenames.length];
			for (int i = 0; i < filenames.length; i++) {
				// Names are prefixed with the folder, e.g. "a.jpg" becomes "gallery/a.jpg",
				// because the list call returns bare names.
				mGalleryItems[i] = "gallery" + File.separator + filenames[i];
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Gallery gal = (Gallery) getView().findViewById(R.id.gallery);
		
		LocalGalleryAdapter adapter = new LocalGalleryAdapter(getActivity(), mGalleryItems);
		gal.setAdapter(adapter);
	}
}
