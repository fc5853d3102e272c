/*
 * Builds the category-list fragment, whose class comes from settings, with arguments drawn from
 * the intent extras. A numeric category query parameter in the launch URI is written under
 * Category.KEY_SERIAL first. For a top-level tab, that tab's category serial is written after it,
 * so the tab's serial wins. The overridden hooks supply the table name and the list and
 * category-list activity classes.
 */
package com.selbero.azimov;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.fragments.IndexCategoryList_F;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.Util;

@Deprecated
public class IndexCategoryList_Activity extends AbsCategoryList_Activity {
	public static final String TAG = "IndexCategoryList_Activity";
	
	@Override
	protected Fragment getFragmentLayout() {
		Bundle extras = getIntent().getExtras();

		// check if there is a category serial in the URL
		Uri data = getIntent().getData();
		// A "category" query parameter in the launch URI sets the category serial.
		// A non-numeric value is ignored.
		if (data != null) {
			String categorySerial = data.getQueryParameter("category");
			if (!TextUtils.isEmpty(categorySerial)) {
				if (extras == null) {
					extras = new Bundle();
				}
				try {
					extras.putInt(Category.KEY_SERIAL, Integer.parseInt(categorySerial));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// categories is top level go directly to category list
		if (mIsTopLevel) {
			Long categoryId = NavigationTabs.getInstance(IndexCategoryList_Activity.this).getOptions(mTopLevelIndex).getCategorySerial();
			if (categoryId != null) {
				if (extras == null) {
					extras = new Bundle();
				}
				// Example: a URI with category=12 on a top-level tab whose serial is 40 leaves 40
				// in the arguments.
				extras.putInt(Category.KEY_SERIAL, categoryId.intValue());				
			}
		}
		

		return getContentFragmentStatic(extras);
	}

	public static Fragment getContentFragmentStatic(Bundle extras) {
		// The fragment class is named by a setting, with IndexCategoryList_F passed as the
		// default; extras may still be null when neither the intent nor the overrides supplied
		// any.
		Fragment fragment = Util.getFragmentFromString(Settings.getString("class_fragment_event_type_category_list"), IndexCategoryList_F.class);
		fragment.setArguments(extras);
		return fragment;
	}
	

	@Override
	protected String getTableName() {
		return "event_type_category";
	}

	@Override
	protected Class getListClass() {
		return IndexList_Activity.class;
	}

	@Override
	protected Class getCategoryListClass() {
		return IndexCategoryList_Activity.class;
	}
	

}
