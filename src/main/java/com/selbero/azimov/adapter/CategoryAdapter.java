package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.EventCategoryList_Activity;
import com.selbero.azimov.EventList_Activity;
import com.selbero.azimov.IndexCategoryList_Activity;
import com.selbero.azimov.IndexList_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.VenueCategoryList_Activity;
import com.selbero.azimov.VenueList_Activity;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Category rows for the event, venue and index category lists. Rows can be grouped under section
 * headers from the "section" column.
 */
public class CategoryAdapter extends RowAdapter {
	private static final String TAG = "CategoryAdapter";

	private String mDefaultHeader1;
	private String mDefaultHeader2;
	private Integer mSectionCursorIndex;
	private String mTableName;

	/**
	 * Constructor
	 *
	 * @param activity activity context
	 * @param cursor cursor
	 * @param tableName the table the categories belong to
	 */
	public CategoryAdapter(final FragmentActivity activity, Cursor cursor, final String tableName) {
		// Click handling depends on tableName. "event", "venue" and "event_type", or their
		// category table names, each map to a category page and a list page. Any other value
		// leaves both null, so a click does
		// nothing.
		this(activity,
				cursor,
				/*
				 * ON CLICK: on click, go to... 
				 * 1) the sublevel category list if the category has children
				 * 2) the event/index/venue list, depending on where the category was clicked
				 */
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						Fragment fragment = null;

						// build category
						Integer category_serial = (Integer) view.getTag();
						// The row tag is read back as an Integer, matching the int serial set in
						// bindView.
						Category category = new Category(tableName, category_serial.intValue());
						
						String categoryListPageString = null;
						String listPageString = null;
						
						if (tableName.equals("event") || tableName.equals("event_category")) {
							// Only event pages go through getCustomClass, so a customized page
							// class can replace the default.
							categoryListPageString = EventCategoryList_Activity.getCustomClass()
									.getSimpleName();
							listPageString = EventList_Activity.getCustomClass().getSimpleName();
						} else if (tableName.equals("venue") || tableName.equals("venue_category")) {
							categoryListPageString = VenueCategoryList_Activity.class.getSimpleName();
							listPageString = VenueList_Activity.class.getSimpleName();
						} else if (tableName.equals("event_type") || tableName.equals("event_type_category")) {
							categoryListPageString = IndexCategoryList_Activity.class.getSimpleName();
							listPageString = IndexList_Activity.class.getSimpleName();
						}

						// select appropriate fragment to display
						if (category.hasChildren(activity) && categoryListPageString != null) {
							// if the category has children, go to the
							// category's children page
							fragment = Util.getFragmentFromString(categoryListPageString + "_Fragment", null);
						} else if (listPageString != null) {
							// if the category doesn't have children, go to
							// the event/index/venue list page
							fragment = Util.getFragmentFromString(listPageString + "_Fragment", null);
						}

						// launch fragment, if one was selected
						if (fragment != null) {
							// build arguments
							Bundle args = new Bundle();
							// The receiving fragment gets the category serial and the currently
							// selected top filter.
							args.putInt(Category.KEY_SERIAL, category_serial);
							args.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", TopFilter.getSelected(activity));
							fragment.setArguments(args);
							
		                    // The fragment is looked up by page name plus "_Fragment". A category
		                    // with children opens its child category page. Otherwise the item list
		                    // opens.
		                    Navigation_Activity.addFragment(activity, fragment);
						}

					}
				},
				tableName
				);
	}

	/**
	 * Constructor
	 *
	 * @param context context activity
	 * @param cursor cursor
	 * @param itemOnClickListener on click listener
	 * @param tableName the table where categories are stored in the database (e.g. event_category)
	 */
	public CategoryAdapter(Context context, Cursor cursor,
					View.OnClickListener itemOnClickListener, String tableName) {
		super(context, cursor, itemOnClickListener);
		this.mTableName = tableName;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		TextView eventCategoryName = (TextView) view.findViewById(R.id.title);

		// section
		if (mSectionCursorIndex == null) mSectionCursorIndex = cursor.getColumnIndex("section"); 
		// The column index is looked up on the first bind only and reused after that. A cursor
		// without a "section" column gives -1.
		displayAutoHeader(context, view, cursor, new int[] {
			mSectionCursorIndex
		}, mDefaultHeader1, mDefaultHeader2);

		// category serial
		int category_serial = cursor.getInt(0);

		// set view tag
		setViewTag(view, category_serial);

		// category thumbnail
		if (Settings.getBoolean("CONFIG_show_category_row_thumbnail", true)) {
			thumbnail.setVisibility(View.VISIBLE);
			
			// corresponding default drawable
			Drawable drawableDefault = null;
			// The placeholder depends on the table name the adapter was built with. Unknown tables
			// get the generic placeholder.
			if (mTableName.equals("event_category") || mTableName.equals("event")) {
				drawableDefault = ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EVENT);
			} else if (mTableName.equals("event_type_category") || mTableName.equals("event_type")) {
				drawableDefault = ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.INDEX);
			}  else if (mTableName.equals("venue_category") || mTableName.equals("venue")) {
				drawableDefault = ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.VENUE);
			} else {
				drawableDefault = ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC);
			}
			
			// 'All' category
			if(category_serial == -1) {
				// The -1 serial is the 'All' row. It has no picture of its own, so only the
				// placeholder is shown.
				thumbnail.setImageDrawable(drawableDefault);
			} else {
				// Expected columns: 0 serial, 2 name, 3 image URL.
				ImageUtil.PopulateImageView.with(context, thumbnail, cursor.getString(3))
					.placeholder(drawableDefault)
					.run();
			}
		} else {
			thumbnail.setVisibility(View.GONE);
		}

		// category name
		eventCategoryName.setText(cursor.getString(2));
	}

	public void setDefaultHeader1(String header) {
		mDefaultHeader1 = header;
	}
	public void setDefaultHeader2(String header) {
		mDefaultHeader2 = header;
	}

}
