/*
 * Base for category screens that react to category taps and top-filter changes. Subclasses supply
 * the category table name, the activity to open for a nested category list and the activity to
 * open for the item list. onCategorySelected uses these to choose the next screen and passes the
 * serial, the selected top filter and the title along. When the top filter changes, updateList
 * refreshes either the pager's adapter or the single category list fragment.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.selbero.azimov.fragments.AbsCategoryList_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;

/**
 * The Class AbsCategoryList_Activity.
 */
public abstract class AbsCategoryList_Activity extends DualPane_Activity implements OnCategorySelectedListener, TopFilter_F.OnTopFilterChangedListener {

	/**
	 * Chooses the pager branch in updateList and whether the selected top filter is sent to child
	 * screens; it is false unless a subclass sets it.
	 */
	protected boolean mUseTopFilters;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.TopFilter_F.OnTopFilterChangedListener#onTopFilterChanged()
	 */
	@Override
	public void onTopFilterChanged() {
		updateList();
	}

	protected void updateList() {
		if (mUseTopFilters) {
			// ok update adapter too
			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pager.getAdapter().notifyDataSetChanged();
		} else {
			// Without top filters the list lives in R.id.layout, and only an AbsCategoryList_F
			// there is asked to reload its data; any other fragment is left alone.
			Fragment layout = getSupportFragmentManager().findFragmentById(R.id.layout);
			if (layout != null && layout instanceof AbsCategoryList_F) {
				((AbsCategoryList_F) layout).initDataset();
			}
		}
	}

	/**
	 * Gets the table name of the categories.
	 * 
	 * @return the table name
	 */
	protected abstract String getTableName();

	/**
	 * Gets the category list class.
	 * 
	 * @return the category list class
	 */
	protected abstract Class getCategoryListClass();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.interfaces.OnCategorySelectedListener#onCategorySelected(long,
	 * boolean)
	 */
	@Override
	public void onCategorySelected(long serial, boolean allEventsInParent) {

		// The long serial is narrowed to int, so a serial of 42 looks up category 42 in the
		// subclass's table.
		Category category = new Category(getTableName(), (int) serial);

		Intent intent;
		// A category with children opens another category list one level down, unless the caller
		// asks for all events in the parent; then the item list opens directly.
		if (category.hasChildren(this) && !allEventsInParent) {

			intent = new Intent(this, getCategoryListClass());

		} else {
			intent = new Intent(this, getListClass());
		}

		intent.putExtra(Category.KEY_SERIAL, (int) serial);

		if (mUseTopFilters) {
			// The child receives the currently selected top filter, so it shows the same filtered
			// data as this screen.
			intent.putExtra("com.selbero.azimov.model.TopFilter.KEY_SERIAL", TopFilter.getSelected(this));
		}

		this.propagateTitleToChild(intent);
		startActivity(intent);
	}

	protected abstract Class getListClass();
}
