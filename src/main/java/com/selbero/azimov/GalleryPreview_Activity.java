package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.fragments.GalleryPreview_F;
import com.selbero.azimov.view.HorizontalTabsView;

/**
 * Shows a gallery of images
 */
@Deprecated
public class GalleryPreview_Activity extends Azimov_Activity implements HorizontalTabsView.OnTabSelectedListener {

	public static final int TAB_RECENT = 1;

	public static final int TAB_POPULAR = 2;

	public GalleryPreview_F mGalleryPreviewFragment;

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// First creation only. On recreation the restored fragment is looked up instead, so tab
		// and sort callbacks reach the live instance.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			
			// Create the fragment
			mGalleryPreviewFragment = new GalleryPreview_F();

			// Building the arguments
			Bundle args = new Bundle();
			
			// A missing or empty setting adds no extra, and the fragment falls back to its own
			// default feed.
			String url = Settings.getString("INFO_livexp_gallery_clubzone_city");
			
			// only if they're not empty we add them - otherwise the default from strings will apply
			if (!TextUtils.isEmpty(url)) {
			    args.putString("com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL", url);
			}
			
			// Attach the arguments
			mGalleryPreviewFragment.setArguments(args);

			// add it to our container
			ft.add(R.id.layout, mGalleryPreviewFragment);

			ft.commit();

		} else {
			// Finding a reference to the fragments so we can get loadRecent() and loadPopular()
			Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);

			// If the container holds some other fragment type, mGalleryPreviewFragment stays null.
			if ((layout != null) && (layout instanceof GalleryPreview_F)) {
				mGalleryPreviewFragment = (GalleryPreview_F) layout;
			}
		}
	}

	@Override
	protected boolean hasProgressIndicator() {
		// This activity has a progress indicator to show the progress of loading up our gallery
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when a user clicks a tab
	 * 
	 * @param v
	 *            Tab View
	 * @param tabId
	 *            The ID of the tab that we pushed, tabId should equal the ID passed to
	 *            HorizontalTabsViewItem
	 */
	@Override
	public void onTabSelected(View v, int tabId) {
		// Ids other than TAB_RECENT and TAB_POPULAR are ignored.
		switch (tabId) {
			case TAB_RECENT:
				mGalleryPreviewFragment.loadRecent();
				break;
			case TAB_POPULAR:
				mGalleryPreviewFragment.loadPopular();
				break;
		}
	}

	@Override
	protected void addActionBarItem(Menu menu) {
		MenuItem item = menu.add("Sort");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				final CharSequence[] items = new CharSequence[] { getString(R.string.recent),
						getString(R.string.popular) };

				AlertDialog.Builder builder = new AlertDialog.Builder(GalleryPreview_Activity.this);
				builder.setTitle("Sort by");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						// The choice is matched by its localized label, not by position, so
						// reordering items keeps the mapping.
						if (getString(R.string.recent).equals(items[item])) {
							mGalleryPreviewFragment.loadRecent();
						}

						if (getString(R.string.popular).equals(items[item])) {
							mGalleryPreviewFragment.loadPopular();
						}

					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});

		// The "Sort" item is always shown in the action bar rather than in the overflow menu.
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
}
