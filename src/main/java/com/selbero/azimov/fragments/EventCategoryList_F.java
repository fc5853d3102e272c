/*
 * Supplies the event-category specifics to the shared category list: the event_category table
 * name, an event placeholder icon, a cursor loader built from the top filter and category serials,
 * and a configurable label for the "all" row.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * List fragment for the {@link EventCategory} list.
 * 
 * 
 */
public class EventCategoryList_F extends AbsCategoryList_F {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.AbsCategoryList_F#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "event_category";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.AbsCategoryList_F#getDefaultIcon()
	 */
	@Override
	protected Drawable getDefaultIcon() {
		return ViewUtil.getPlaceholderDrawable(getApplicationContext(),
				ViewUtil.PLACEHOLDER_TYPE.EVENT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.AbsCategoryList_F#getCursorLoader(int, int,
	 * java.lang.String, boolean)
	 */
	@Override
	protected SqlCursorLoader getCursorLoader(int topFilterSerial,
			int categorySerial, String categorySerialsString,
			boolean addAllOption) {
		// The filter and category values are forwarded unchanged, together with the addAllOption
		// flag that controls the "all" row.
		return EventCategory.eventCategoriesCursorLoaderForList(getActivity(),
				topFilterSerial, categorySerial, categorySerialsString,
				addAllOption, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.AbsCategoryList_F#getAllText()
	 */
	@Override
	protected String getAllText() {
		// The inherited text is passed as the fallback for the configured setting.
		return Settings.getString("SEMANTICS_event_category_all_cell_text",
				super.getAllText());
	}

}
