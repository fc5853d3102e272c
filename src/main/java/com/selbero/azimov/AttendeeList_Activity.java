/*
 * Deprecated attendee screen that starts with a category list when there are at least two attendee
 * categories, and with the flat attendee list otherwise. Choosing a category replaces the content
 * with an attendee list fragment for that category. That fragment is kept on the back stack, so
 * Back returns to the categories. Subclasses can swap either fragment by overriding the two
 * factory methods.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.AttendeeCategoryList_F;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.Category;

/**
 * The Class AttendeeList_Activity.
 */
@Deprecated
public class AttendeeList_Activity extends Azimov_Activity implements OnCategorySelectedListener {
	/** The Constant TAG. */
	public static final String TAG = AttendeeList_Activity.class.getSimpleName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
	 */
	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();

			final Fragment fragment;
			// With zero or one category a category picker adds nothing, so the attendee list is
			// shown directly.
			if (AttendeeCategory.atLeastTwoCategory(this)) {
				fragment = getAttendeeCategoriesListFragment();
			} else {
				fragment = getAttendeeListFragment();
			}

			ft.add(R.id.layout, fragment);
			ft.commit();

			// Hides one activity indicator once the first fragment is queued.
			hideActivityIndicator();
		}

	}

	protected Fragment getAttendeeCategoriesListFragment() {
		return new AttendeeCategoryList_F();
	}

	protected Fragment getAttendeeListFragment() {
		return new AttendeeList_F();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.interfaces.OnCategorySelectedListener#onCategorySelected(long,
	 * boolean)
	 */
	@Override
	public void onCategorySelected(long serial, boolean allEventsInParent) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Create fragment with arguments for the selected item
		final Fragment fragment = getAttendeeListFragment();

		// initilize with the selected cateory
		Bundle args = new Bundle();
		// The serial is stored as a long here, while the category lookup below narrows it to int.
		args.putLong(Category.KEY_SERIAL, serial);
		// The category's name is passed under the key name alongside its serial.
		args.putString("name", new AttendeeCategory((int) serial).name());
		fragment.setArguments(args);

		// replace
		ft.replace(R.id.layout, fragment);
		// Keeping the replacement on the back stack lets Back return to the category list.
		ft.addToBackStack(null);
		ft.commit();
	}
}
