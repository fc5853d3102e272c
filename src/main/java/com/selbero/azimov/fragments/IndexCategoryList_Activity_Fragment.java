/*
 * Builds the content fragment for an index category list and makes sure it gets a category serial
 * when one is available. If the fragment arguments have no serial, it takes one first from a deep
 * link's "category" query parameter and then from the navigation options. The navigation option
 * wins when both are present. The content fragment's class can be set in Settings, with
 * IndexCategoryList_F as the default.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.IndexCategoryList_Activity;
import com.selbero.azimov.IndexList_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.util.Util;

public class IndexCategoryList_Activity_Fragment extends AbsCategoryList_Activity_Fragment {

	@Override
	protected Fragment getFragment() {
		Bundle fragmentArgs = getFragmentArgsBundle();

		// Looking for a serial happens only when the arguments are missing or lack
		// Category.KEY_SERIAL; a serial that is already present is never replaced.
		if (fragmentArgs == null
				|| !fragmentArgs.containsKey(Category.KEY_SERIAL)) {

			// Get the deep link
			Uri uri = getDeepLinkUri(getFragmentArgsBundle());

			if (uri != null) {
				String categorySerial = uri.getQueryParameter("category");
				if (!TextUtils.isEmpty(categorySerial)) {
					if (fragmentArgs == null) {
						fragmentArgs = new Bundle();
					}

					try {
						// For example, a deep link with category=12 stores 12, while a value that
						// is not a number leaves the arguments unchanged.
						fragmentArgs.putInt(Category.KEY_SERIAL,
								Integer.parseInt(categorySerial));
					} catch (NumberFormatException e) {
						// A category parameter that is not a number is ignored
					}
				}
			}

			NavigationOptions navOptions = getNavOptions();
			if (navOptions != null && navOptions.getCategorySerial() != null) {
				if (fragmentArgs == null) {
					fragmentArgs = new Bundle();
				}

				// This runs after the deep-link step, so a category from the navigation options
				// overwrites one parsed from the link.
				fragmentArgs.putInt(Category.KEY_SERIAL,
						navOptions.getCategorySerial().intValue());
			}

		}

		return getContentFragment(fragmentArgs);
	}

	private Fragment getContentFragment(Bundle fragmentArgs) {
		String fragmentClassName = Settings
				.getString("class_fragment_event_type_category_list");
		Class<? extends Fragment> fragmentClazz = IndexCategoryList_F.class;

		// The class name configured in Settings is resolved here, with IndexCategoryList_F given
		// as the default class.
		Fragment content = Util.getFragmentFromString(fragmentClassName,
				fragmentClazz);
		// The arguments may still be null here when neither source supplied a serial.
		content.setArguments(fragmentArgs);

		return content;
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
