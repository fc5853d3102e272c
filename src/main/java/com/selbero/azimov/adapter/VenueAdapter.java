/*
 * Lists venues in row_3lines. The cursor supplies only the venue serial in column 0; the name,
 * address, subtitle and picture come from a Venue model built from it. When the venue has no
 * picture, the thumbnail falls back to the category picture, and a setting can hide the thumbnail.
 * Each row is tagged with the serial and the GA page URI and gets a favourite button. The default
 * click listener opens the venue details page.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

public class VenueAdapter extends RowAdapter {

    private static final String TAG = "VenueAdapter";
	private String mHeader;
	private Fragment mFragment;
    private String mGAPageUri;

	public VenueAdapter(final Fragment fragment, String GAPageUri) {
		// Expects the clicked view's tag to be a Long serial. It passes the parent fragment, which
		// is null when the given fragment is not nested.
		this(fragment, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Long venueSerial = (Long)view.getTag();
				Venue.launchDetailsPageFromVenueSerial(fragment.getParentFragment(), venueSerial);
			}
		}, GAPageUri);
	}

	public VenueAdapter(Fragment fragment, View.OnClickListener itemClickListener, String GAPageUri) {
		super(fragment.getActivity(), null, itemClickListener);
		// Fills the inherited activity field from the same fragment that supplies the context.
		mActivity = fragment.getActivity();
		mFragment = fragment;
        mGAPageUri = GAPageUri;
	}

	public void setHeader(String header) {
		mHeader = header;
	}

	@Override
	protected int getLayoutResId(Cursor c) {
		return R.layout.row_3lines;
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayDefaultHeader(context, view, cursor, mHeader);

		long venueSerial = cursor.getLong(0);
		Venue venue = new Venue(venueSerial);

		setViewTag(view, venueSerial);

		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

        if (Settings.getBoolean("CONFIG_show_venue_row_thumbnail", true)) {
            thumbnail.setVisibility(View.VISIBLE);

            // Figure out which picture to use. If a venue has a picture, use that - otherwise, use the category picture.
            String venuePictureUrl = venue.picture_url();
            // Only null triggers the category fallback; an empty URL is passed on as it is.
            if (venuePictureUrl == null) {
                int catId = venue.venueCategoryRef();
                VenueCategory vc = new VenueCategory(catId);
                venuePictureUrl = vc.picture_url();
            }

            ImageUtil.populateImageView(context, thumbnail, venuePictureUrl, ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.VENUE));

        } else {
            populateVisibleView(thumbnail, false);
        }

		TextView name = (TextView) view.findViewById(R.id.title);
		name.setText(venue.name());

		TextView subtitleTv = (TextView) view.findViewById(R.id.subtitle);
		String address = venue.address(); // address

		// An empty address hides the line, so the row drops to title plus second subtitle.
		if (address.length() > 0) {
			subtitleTv.setVisibility(View.VISIBLE);
			subtitleTv.setText(address);
		} else
			subtitleTv.setVisibility(View.GONE);

		TextView subtitle2Tv = (TextView) view.findViewById(R.id.subtitle2);
		String subtitle = venue.subtitle(); // subtitle
		if (!TextUtils.isEmpty(subtitle)) {
			subtitle2Tv.setVisibility(View.VISIBLE);
			subtitle2Tv.setText(subtitle);
		} else
			subtitle2Tv.setVisibility(View.GONE);

        // Stored under its own tag key so it does not overwrite the plain tag that holds the venue
        // serial.
        view.setTag(R.id.tag_GA_page_uri, mGAPageUri);

		ViewUtil.configureFavButton(view, venue, mFragment);
	}
}
