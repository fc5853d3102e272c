/*
 * Hosts a single gallery-image fragment, handing it the launching intent's extras, and records the
 * image id from those extras on every creation. Two static helpers build an image URL from
 * resource values, the current pid and an id, one of them ending in a full-size or thumbnail
 * segment.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.LxpGalleryImage_F;
import com.selbero.azimov.model.Model;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Shows a single gallery image
 * 
 * @see GalleryPreview_Activity
 * 
 */
@Deprecated
public class GalleryImage_Activity extends Azimov_Activity {

	/**
	 * These two keys are prefixed with the class name; the other item keys are plain short
	 * strings.
	 */
	public static final String KEY_ITEM_IMAGE_URL = GalleryImage_Activity.class.getName()
			+ ".KEY_ITEM_IMAGE_URL";

	public static final String KEY_ITEM_THUMBNAIL_URL = GalleryImage_Activity.class.getName()
			+ ".KEY_ITEM_THUMBNAIL_URL";

	public static final String KEY_ITEM_AUTHOR = "itemAuthor";

	public static final String KEY_ITEM_ID = "itemId";

	public static final String KEY_ITEM_DESCRIPTION = "itemDescription";

	public static final String KEY_ITEM_RATING = "itemRating";

	/**
	 * Dialogs
	 */
	private final static int DIALOG_SHARE = 1;

	/**
	 * Image id from the KEY_ITEM_ID extra; null when there are no extras or no such key.
	 */
	private String mImageId;

	private LxpGalleryImage_F mGalleryImageFragment;

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// On recreation the fragment manager restores the fragment, so it is only added on first
		// creation, and mGalleryImageFragment stays null in that case.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();

			// Create the fragment
			mGalleryImageFragment = new LxpGalleryImage_F();

			// Building the arguments
			Bundle args = getIntent().getExtras();
			// The fragment gets an empty bundle rather than null when the activity is launched
			// without extras.
			if (args == null) {
				args = new Bundle();
			}

			// Attach the arguments
			mGalleryImageFragment.setArguments(args);

			// add it to our container
			ft.add(R.id.layout, mGalleryImageFragment);

			ft.commit();
		}

		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				mImageId = extras.getString(KEY_ITEM_ID);
			}
		}
	}

	@Override
	protected boolean hasProgressIndicator() {
		return true;
	}

	/**
	 * Build gallery image url from the image ID
	 */
	public static String buildGalleryImageUrl(Context context, String id) {
		// server_root is joined directly to "event", so any separator must come from the resource;
		// cid and pid are lowercased with the root locale and URL-encoded, while id is appended as
		// given. Example: cid "Abc", pid "P1" and id "42" give server_root +
		// "event/abc/p1/live/42".
		Resources res = context.getResources();

		// Base server url ,"server_root"
		String server_root = res.getString(R.string.server_root);

		// Current cid
		String cid = res.getString(R.string.cid);

		// Current pid
		String pid = Model.getPid(context);

		StringBuilder buffer = new StringBuilder(server_root + "event");

		buffer.append("/" + URLEncoder.encode(cid.toLowerCase(Locale.ROOT)));

		buffer.append("/" + URLEncoder.encode(pid.toLowerCase(Locale.ROOT)));

		buffer.append("/live/" + id);

		return buffer.toString();
	}

	/**
	 * Build gallery image url from the image ID
	 */
	public static String buildGalleryImageUrl(Context context, String id, boolean fullSize) {
		Resources res = context.getResources();

		// Base server url ,"server_root"
		String server_root = res.getString(R.string.server_root);

		// Current cid
		String cid = res.getString(R.string.cid);

		// Current pid
		String pid = Model.getPid(context);

		StringBuilder buffer = new StringBuilder(server_root + "event");

		buffer.append("/" + URLEncoder.encode(cid.toLowerCase(Locale.ROOT)));

		buffer.append("/" + URLEncoder.encode(pid.toLowerCase(Locale.ROOT)));

		buffer.append("/live/" + id);

		// Same path as the two-argument form plus a size suffix: id "42" ends in "/live/42/full"
		// when fullSize is true and in "/live/42/thumb" otherwise.
		if (fullSize) {
			buffer.append("/full");
		} else {
			buffer.append("/thumb");
		}

		return buffer.toString();
	}

}
