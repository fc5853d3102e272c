/*
 * Lists leads above a bottom bar by merging a LeadAdapter with an adapter holding a "no leads"
 * message. Each initial load, search and deletion restarts loader 0, which returns either all
 * active leads or the results for mSearchText. When a load finishes, the cursor is swapped in and
 * the empty message is shown only if there are no rows. The list is then revealed, and an
 * export-all bar item is offered only when rows exist. Below API 11, delete and export act on one
 * row through a context menu; from API 11 up, they act on checked rows through a multi-choice
 * action mode.
 */
package com.selbero.azimov.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.LeadAdapter;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.util.BottomBarUtil;

/**
 * Fragment holding a list view of lead
 * 
 */
public class LeadList_F extends AzimovList_F {

	/**
	 * Receives the cursor from each finished load.
	 */
	private LeadAdapter mLeadAdapter;
	/**
	 * Shown only when a load returns a null or empty cursor.
	 */
	private EmptyViewAdapter mEmptyViewAdapter;
	private LinearLayout mBottomBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.fragment_bottom_bar_list, null);
		mBottomBar = (LinearLayout) myView.findViewById(R.id.lin_bottom_bar);
		BottomBarUtil.styleBottomBar(mBottomBar);
		return myView;
	}

	/**
	 * Swaps the custom progress view and the list instead of relying on the base behaviour; it
	 * returns quietly if either view is not in the layout.
	 */
	@Override
	public void setListShown(boolean shown) {
		// setListShown(false) is used to show the loader spinner while the
		// list view is hidden
		View progressView = getView().findViewById(R.id.empty_progress);
		View list = getView().findViewById(android.R.id.list);
		if (progressView == null || list == null) {
			// Layout not done yet or list removed
			return;
		}
		if (!shown) {
			list.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initDataset() {
		// ListView returns checked item ids in multi-choice mode only when the adapter has stable
		// ids, so deletion and export from the action mode rely on this.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean hasStableIds() {
				// Always return true for Stable ids
				return true;
			}
		};

		// This adapter always exists
		mLeadAdapter = new LeadAdapter(this);
		mergeAdapter.addAdapter(mLeadAdapter);

		// Default to empty view hidden
		mEmptyViewAdapter = new EmptyViewAdapter(
				getString(R.string.lead_gen_no_leads));
		// The empty message stays hidden until a load has shown there are no rows.
		mEmptyViewAdapter.hide();
		mergeAdapter.addAdapter(mEmptyViewAdapter);

		// Handle list item click
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id is used as the lead serial; ids of 0 or below are skipped because
				// they do not stand for a lead.
				if (id > 0) {
					// Do not launch the detail page if it is the header or
					// footer
					Lead.launchDetailsPageFromLeadSerial(LeadList_F.this, id);
				}
			}
		});

		// The modal multi-choice list needs API 11, so older devices fall back to a long-press
		// context menu.
		if (Reflect.isApiLevelAtLeast(11)) {
			setMultiSelection();
		} else {
			registerForContextMenu(getListView());
		}

		// The spinner is shown until onLoadFinished calls setListShown(true).
		setListAdapter(mergeAdapter);
		setListShown(false);
		launchLoader();
	}

	// This method gets called only for pre-HONEYCOMB
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.lead_menu, menu);
	}

	/**
	 * info.id is the long-pressed row's id, which is the lead serial.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_delete) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.lead_gen_menu_delete)
					.setMessage(
							getResources().getQuantityString(
									R.plurals.lead_gen_delete_confirm, 1, 1))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteLeads(new long[] { info.id });
								}
							}).setNegativeButton(android.R.string.no, null)
					.create().show();

		} else if (itemId == R.id.menu_item_export) {
			long id = info.id;
			Lead.exportLeads(getActivity(), new long[] { id });
		} else {
			// Items other than delete and export are left to super.
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	@TargetApi(11)
	private void setMultiSelection() {
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(
				new AbsListView.MultiChoiceModeListener() {

					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						// The title follows the current count, e.g. 3 checked rows pick the plural
						// form for 3.
						int checkedItemCount = getListView()
								.getCheckedItemCount();
						String title = getResources().getQuantityString(
								R.plurals.lead_gen_list_selected,
								checkedItemCount, checkedItemCount);
						mode.setTitle(title);
					}

					@Override
					public boolean onActionItemClicked(final ActionMode mode,
							MenuItem item) {
						boolean handled = true;
						if (item.getItemId() == R.id.menu_item_delete) {
							// The ids are captured before the dialog opens. Choosing "no" keeps
							// the action mode and its selection, while "yes" deletes and ends the
							// mode.
							final long[] checkedItemIds = getListView()
									.getCheckedItemIds();
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.lead_gen_menu_delete)
									.setMessage(
											getResources()
													.getQuantityString(
															R.plurals.lead_gen_delete_confirm,
															checkedItemIds.length,
															checkedItemIds.length))
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													deleteLeads(checkedItemIds);
													mode.finish();
												}
											})
									.setNegativeButton(android.R.string.no,
											null).create().show();
						} else if (item.getItemId() == R.id.menu_item_export) {
							// Export needs no confirmation, so the mode is ended at once.
							long[] checkedItemIds = getListView()
									.getCheckedItemIds();
							Lead.exportLeads(getActivity(), checkedItemIds);
							mode.finish();
						} else {
							handled = false;
						}

						return handled;
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						if (inflater != null) {
							inflater.inflate(R.menu.lead_menu, menu);
						}
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Returns false because the menu is not changed here.
						return false;
					}
				});
	}

	/**
	 * Restarting the loader after deleting removes the deleted rows from the list.
	 */
	private void deleteLeads(long[] ids) {
		Lead.deleteLeads(getApplicationContext(), ids);
		launchLoader();
	}

	// Launch the loader for any search
	private void launchLoader() {
		// restartLoader replaces any running load, so the current mSearchText is read again in
		// onCreateLoader.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// An empty search text lists all active leads; any other text runs a lead search.
		return TextUtils.isEmpty(mSearchText) ? Lead
				.getAllActiveLeads(getApplicationContext()) : Lead
				.searchLeads(getApplicationContext(), mSearchText);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		// Swap the cursors for each adapter
		mLeadAdapter.swapCursor(cursor);

		// Check the empty View
		toggleEmptyView(cursor);

		// Set shown
		setListShown(true);

		// The export-all item is offered only when the load returned at least one row.
		if (cursor.getCount() > 0) {
			// Bottom bar
			addExportAllToBottomBar();
		} else {
			mBottomBar.setVisibility(View.GONE);
		}
	}

	private void addExportAllToBottomBar() {
		// Clearing the bar first keeps repeated loads from stacking duplicate export items.
		mBottomBar.removeAllViews();
		mBottomBar.setVisibility(View.VISIBLE);
		new BarItem.BarItemBuilder(getString(R.string.lead_gen_export_all), null)
		.onClickListener(new Runnable() {
			@Override
			public void run() {
				Lead.exportAllLeads(getActivity());
			}
		}).addToBar(mBottomBar).build();
	} 

	private void toggleEmptyView(final Cursor data) {
		if (data == null || data.getCount() <= 0) {

			// Show the empty view
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.show();
			}
		} else {

			// Hide the empty view
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.hide();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected boolean hasContextualSearch() {
		// Enables the contextual search, whose changes reach onSearch and reload the list.
		return true;
	}

	@Override
	protected void onSearch() {
		launchLoader();
	}
}
