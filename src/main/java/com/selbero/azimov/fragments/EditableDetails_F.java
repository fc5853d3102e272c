package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovButton;

import org.json.JSONObject;

/**
 * Details screen that enters edit mode through the KEY_IS_EDIT_MODE argument. Subclasses supply
 * the edit header, the launch into edit mode and the save.
 */
public abstract class EditableDetails_F extends DynamicDetails_F {

	public static final String KEY_IS_EDIT_MODE = "KEY_IS_EDIT_MODE";
	

	/**
	 * Returns false when there are no arguments or the key is absent.
	 */
	protected boolean isEditMode() {
		Bundle args = getArguments();

		if (args != null && args.containsKey(KEY_IS_EDIT_MODE)) {
			return args.getBoolean(KEY_IS_EDIT_MODE);
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.DynamicDetails_F#onFavoriteChanged
	 * (com.selbero.azimov.model.userData.UserData.OnFavoriteChanged)
	 */
	@Override
	@Subscribe
	public void onFavoriteChanged(UserData.OnFavoriteChanged data) {
		// Overridden only so that @Subscribe sits on this class. The body defers to the parent.
		super.onFavoriteChanged(data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.DynamicDetails_F#populateSection(android
	 * .database.Cursor, int)
	 */
	@Override
	protected void populateSection(Cursor cursor, int loaderId) {

		// No rows fetched, but still we are in edit mode, so we need to show
		// the empty row - only do this for data extensions
		Adapter adapter = mAdapters.get(loaderId);

		// An empty data-extension section in edit mode gets one blank row so there is something to
		// fill in. Other adapters, and view mode, get the cursor unchanged.
		if (isEditMode() && cursor.getCount() == 0
				&& adapter instanceof DataExtensionAdapter) {

			String[] columns = new String[] { "_id", "value", "title",
					"subtitle", "link", "picture_url", "table_name",
					"serial_ref" };

			MatrixCursor matrixCursor = new MatrixCursor(columns, 1);
			// _id and serial_ref are -1 and every text column is an empty string.
			matrixCursor.addRow(new Object[] { -1, "", "", "", "", "", "", -1 });

			cursor = matrixCursor;
		}

		super.populateSection(cursor, loaderId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.DynamicDetails_F#
	 * getDetailsDisplaysForDataObjCursor()
	 */
	@Override
	protected Cursor getDetailsDisplaysForDataObjCursor() {
		// The edit-mode flag is passed through so the displays for editing can differ from those
		// for viewing.
		return DetailsDisplay.getDetailsDisplaysForDataObjCursor(
				getApplicationContext(), mDataObj, isEditMode(),
				mDetailsDisplayStylesIn);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.DynamicDetails_F#getDataExtensionAdapter
	 * (java.lang.String, com.selbero.azimov.model.DetailsDisplay.IStyle,
	 * java.lang.String, org.json.JSONObject)
	 */
	@Override
	protected DataExtensionAdapter getDataExtensionAdapter(String objTableName,
			DetailsDisplay.IStyle style, String tagName, JSONObject options) {

		DataExtensionAdapter adapter = super.getDataExtensionAdapter(
				objTableName, style, tagName, options);

		if (isEditMode()) {
			// Every data-extension adapter built while in edit mode starts in edit mode.
			adapter.switchToEditMode();
		}

		return adapter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.DynamicDetails_F#getHeaderView(org
	 * .json.JSONObject)
	 */
	@Override
	protected View getHeaderView(JSONObject options) {
		// Edit mode replaces the header entirely. Otherwise, when isEditable() holds, the normal
		// header is wrapped with an edit button below it.
		if (isEditMode()) {
			return getEditHeaderView(options);
		} else {
			View normalHeader = super.getHeaderView(options);

			if (isEditable()) {

				// add the edit button
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(normalHeader);
				addEditButton(layout);
				return layout;
			}

			return normalHeader;
		}
	}

	/**
	 * Add the edit button
	 * 
	 * @param layoutIn
	 */
	protected void addEditButton(LinearLayout layoutIn) {

		AzimovButton button = new AzimovButton(getActivity());
		button.setText(getEditBtnTextResId());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				launchEditMode();
			};

		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 10 dp is converted to pixels so the margin scales with screen density.
		int margin = Util.dpToPixel(getActivity(), 10);
		params.setMargins(margin, margin, margin, margin);
		layoutIn.addView(button, params);
	}

	/**
	 * Return the resource id of the edit button text
	 * 
	 * @return
	 */
	protected int getEditBtnTextResId() {
		return R.string.edit;
	}

	/**
	 * Return whether edit is enabled
	 * 
	 * @return
	 */
	protected boolean isEditable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.DynamicDetails_F#onPrepareOptionsMenu(
	 * android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// clear menu, add save and cancel
		if (isEditMode()) {

			// In edit mode the whole menu built by super is dropped, leaving only save followed by
			// cancel.
			menu.clear();
			addSaveMenuItem(menu);
			addCancelMenuItem(menu);

		}
	}

	/**
	 * Adds the cancel item, which asks for confirmation before leaving edit
	 * mode
	 * 
	 * @param menu
	 */
	protected void addCancelMenuItem(Menu menu) {
		MenuItem item = menu.add(R.string.cancel);

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// closeEditMode runs only on "yes". "No" just dismisses the dialog and stays in
				// edit mode.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.cancel)
						.setMessage(R.string.cancel_edit_confirm)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										closeEditMode();
									}

								})
						.setNegativeButton(android.R.string.no, null).create()
						.show();

				return true;
			}
		});

		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Adds the save item
	 * 
	 * @param menu
	 */
	protected void addSaveMenuItem(Menu menu) {
		MenuItem item = menu.add(R.string.save);

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The keyboard is hidden before saving. This relies on the view still existing
				// when the item is tapped.
				Util.hideKeyboard(getActivity(), getView().getWindowToken());

				saveProfile();

				return true;
			}
		});

		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	protected void closeEditMode() {
		// Leaving edit mode pops the back stack, returning to whatever entry preceded it.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Returns the header view shown in edit mode
	 */
	protected abstract View getEditHeaderView(JSONObject options);

	/**
	 * Call to a activity to switch into edit mode
	 */
	public abstract void launchEditMode();

	/**
	 * Saves the current profile
	 */
	public abstract void saveProfile();
}
