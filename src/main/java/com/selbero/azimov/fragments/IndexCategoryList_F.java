/*
 * Lists categories from the event_type_category table, using the index placeholder icon and the
 * index category loader. The text of the "all" cell can be changed in Settings.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class IndexCategoryList_F extends AbsCategoryList_F {

    @Override
    protected String getTableName() {
        return "event_type_category";
    }

    @Override
    protected Drawable getDefaultIcon() {
        return ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.INDEX);
    }

    @Override
    protected SqlCursorLoader getCursorLoader(int topFilterSerial, int categorySerial, String search, boolean all) {
        // The search text is not passed to the loader, so this list ignores it.
        return IndexCategory.getAllIndexCategoriesCursorLoader(getActivity(), topFilterSerial, categorySerial, all);
    }

    @Override
    protected String getAllText() {
        // Falls back to the parent's text when Settings has no value.
        return Settings.getString("SEMANTICS_index_category_all_cell_text", super.getAllText());
    }

}
