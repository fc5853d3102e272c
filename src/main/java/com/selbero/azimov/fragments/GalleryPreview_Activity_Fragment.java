/*
 * Hosts a GalleryPreview_F as a single-pane child and lets the user switch its feed between recent
 * and popular. The switch can come from tab selection or from a "Sort" action item that opens a
 * two-choice dialog. getFragment passes the container's arguments to the child and adds a feed URL
 * when the Settings key is non-empty; the child then loads that URL whatever order is chosen.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.view.HorizontalTabsView;

public class GalleryPreview_Activity_Fragment extends Navigation_Activity_Fragment implements
		HorizontalTabsView.OnTabSelectedListener {

	/**
	 * Tab ids handled by onTabSelected; any other id is ignored.
	 */
	public static final int TAB_RECENT = 1;
	public static final int TAB_POPULAR = 2;

	@Override
	protected Fragment getFragment() {
		Bundle args = getFragmentArgsBundle();

		String feedUrlOverride = Settings.getString("INFO_livexp_gallery_clubzone_city");
		if (!TextUtils.isEmpty(feedUrlOverride)) {
			args.putString(GalleryPreview_F.EXTRA_FEED_URL, feedUrlOverride);
		}

		GalleryPreview_F mGalleryPreviewFragment = new GalleryPreview_F();
		mGalleryPreviewFragment.setArguments(args);
		return mGalleryPreviewFragment;
	}

	private GalleryPreview_F getPreviewFragment() {
		GalleryPreview_F previewFragment = null;
		// Returns null when the container is empty or holds a fragment of another type, and every
		// caller then does nothing.
		Fragment activeFragment = getChildFragmentManager().findFragmentById(R.id.layout);
		if (activeFragment != null && activeFragment instanceof GalleryPreview_F) {
			previewFragment = (GalleryPreview_F) activeFragment;
		}
		return previewFragment;
	}

	@Override
	protected boolean useDualPane() {
		return false;
	}

	@Override
	public void onTabSelected(View v, int tabId) {
		GalleryPreview_F previewFragment = getPreviewFragment();
		if (previewFragment != null) {
			switch (tabId) {
			case TAB_RECENT:
				previewFragment.loadRecent();
				break;
			case TAB_POPULAR:
				previewFragment.loadPopular();
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		MenuItemCompat.setShowAsAction(menu.add("Sort").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final CharSequence[] items = { getString(R.string.recent), getString(R.string.popular) };
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Sort by");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						GalleryPreview_F previewFragment = getPreviewFragment();
						if (previewFragment != null) {
							// The chosen label is matched back to the resource strings rather than
							// by index; if both strings were equal, the recent branch would win.
							if (getString(R.string.recent).equals(items[item])) {
								previewFragment.loadRecent();
							} else if (getString(R.string.popular).equals(items[item])) {
								previewFragment.loadPopular();
							}
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		}), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
}
