/*
 * Base for a category screen that refreshes its list when the top filter changes. When a category
 * is chosen, it opens either a deeper category list or the item list for that category in its
 * content frame. Subclasses supply the table name and the two target classes.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.Util;

public abstract class AbsCategoryList_Activity_Fragment extends Navigation_Activity_Fragment implements OnCategorySelectedListener, TopFilter_F.OnTopFilterChangedListener {

    /**
     * Defaults to false. When true, the list lives in a ViewPager under R.id.pager and the
     * selected top filter is passed on; otherwise the single child fragment under R.id.layout is
     * rebuilt.
     */
    protected boolean mUseTopFilters;

    @Override
    public void onTopFilterChanged() {
        updateList();
    }

    protected void updateList() {
        if (mUseTopFilters) {
            ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
        } else {
            Fragment layout = getChildFragmentManager().findFragmentById(R.id.layout);
            if (layout != null && layout instanceof AbsCategoryList_F) {
                ((AbsCategoryList_F) layout).initDataset();
            }
        }
    }

    @Override
    public void onCategorySelected(long serial, boolean allEventsInParent) {
        // determine what fragment to launch
        Category category = new Category(getTableName(), (int) serial);

        String activityClassName;
        // A category with children opens the category list class, unless allEventsInParent is
        // true, in which case the flat item list is shown.
        if (category.hasChildren(getApplicationContext()) && !allEventsInParent) {
            activityClassName = getCategoryListClass().getSimpleName();
        } else {
            activityClassName = getListClass().getSimpleName();
        }
        // The target is looked up by name as the class's simple name plus "_Fragment"; if none is
        // found, nothing is opened.
        Fragment fragment = Util.getFragmentFromString(activityClassName.concat("_Fragment"), null);
        if (fragment != null) {
            Bundle args = getFragmentArgsBundle();
            args.putInt(Category.KEY_SERIAL, (int) serial);
            if (mUseTopFilters) {
                args.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", TopFilter.getSelected(getApplicationContext()));
            }
            fragment.setArguments(args);
            setFragmentContentFrame(fragment);
        }
    }

    protected abstract String getTableName();
    protected abstract Class getCategoryListClass();
    protected abstract Class getListClass();

}
