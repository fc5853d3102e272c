package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryFilterAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.HorizontalTabsView;

import java.util.ArrayList;

/**
 * Abstract class for filters fragment.
 */
public abstract class Filters_F extends AzimovListDialog_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the only loader id, and onCreateLoader returns null for any other.
     */
    protected static final int LOADER_CATEGORIES_ADAPTER = 0;

    /**
     * Broadcast intent for refreshing categories.
     */
    protected static final String INTENT_ACTION_URI_CATEGORY_REFRESH = "com.selbero.azimov.fragment.Filters_F.INTENT_ACTION_URI_CATEGORY_REFRESH";

    /**
     * Adapter for showing categories.
     */
    protected CategoryFilterAdapter mCategoriesAdapter;

    /**
     * Holds the info which categories are selected.
     */
    private CategoriesListener mCategoriesListener;

    /**
     * The serial number of the current category we are in.
     */
    private int mCategorySerial;

    /**
     * The value of top filters.
     * <p/>
     * This value will be set in <code>initTopFilterTabs()</code>.
     */
    private int mTopFilter = -1;

    /**
     * INTENT receiving top filter and categories change.
     */
    private BroadcastReceiver mReceiverCategoryRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                launchCategoriesLoader();
            } catch (IllegalStateException ex) {
                // ignore; the fragment may not be attached
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain clear_btn and apply_btn, which onActivityCreated looks up.
        View rootView = inflater.inflate(R.layout.list_two_buttons, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set padding. Useful for dialogs.
        getListView().setPadding(10, 10, 10, 10);

        // Setup the Buttons
        Button clearBtn = (Button) getView().findViewById(R.id.clear_btn);
        setupClearButton(clearBtn);

        Button applyBtn = (Button) getView().findViewById(R.id.apply_btn);
        // In a dialog this button only closes it and never calls saveFilters(), so dialog changes
        // must be saved as they are made (see the tab handler). Otherwise saving happens here,
        // once, before the activity finishes.
        if (isDialog()) {
            applyBtn.setText(R.string.done);
        }
        applyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isDialog()) {
                    getDialog().dismiss();
                } else {
                    saveFilters();
                    getActivity().finish();
                }
            }
        });

        // reload categories when a refresh is broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mReceiverCategoryRefresh, new IntentFilter(INTENT_ACTION_URI_CATEGORY_REFRESH));

        // Analytics page path, for example a pid of "p1" and a tab titled "Events" give
        // "p1/Events/Filter". A negative top-level index falls back to the activity title for the
        // middle part.
        String GAPageUri = Model.getPid(getActivity());
        int mTopLevelIndex = ((Azimov_Activity)getActivity()).getTopLevelIndex();
        if(mTopLevelIndex >= 0) {
            GAPageUri += "/" + NavigationTabs.getInstance(getActivity()).getTitle(mTopLevelIndex) + "/Filter";
        } else {
            GAPageUri += "/" + ((Azimov_Activity)getActivity()).getAzimovTitle() + "/Filter";
        }
        AnalyticsUtils.getInstance(getActivity()).trackPageView(GAPageUri);
    }

    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    mReceiverCategoryRefresh);
        } catch (IllegalArgumentException ex) {
            // ignore - receiver was not registered
        }
        super.onDestroy();
    }

    /**
     * Define the functionality for the "Clear" button. Screens should invoke
     * this method to define their own functionality for Clear button when the
     * button is pressed.
     *
     * @param clearBtn
     */
    protected void setupClearButton(Button clearBtn) {
        // A screen replacing this listener takes over both the clearing and the closing.
        clearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clearFilters();

                if (isDialog()) {
                    getDialog().dismiss();
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Getter for top filter.
     */
    protected int getTopFilter() {
      return mTopFilter;
    }

    /**
     * Puts tabs for top filter.
     *
     * @param mergeAdapter
     * @param addTitle     Whether or not to put a header for categories.
     */
    protected void initTopFilterTabs(MergeAdapter mergeAdapter, boolean addTitle) {

        // The header is added to the merge adapter before the tabs, so it appears above them.
        if (addTitle) {
            initCategoriesHeader(mergeAdapter);
        }

        HorizontalTabsView tabsView = new HorizontalTabsView(getActivity());
        tabsView.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(View v, int tabId) {
                // tabId is either -1 for "All" or a TopFilter serial. The category list is
                // reloaded so it matches the new top filter.
                mTopFilter = tabId;
                launchCategoriesLoader();
                // A dialog saves at once because its apply button only dismisses.
                if (isDialog()) {
                    saveFilters();
                }
            }
        });

        // Load selected...
        mTopFilter = TopFilter.getSelected(getActivity());

        // Column 0 holds the filter serial used as the tab id, and column 1 holds the label. A
        // null cursor still adds the tabs view, just with no tabs.
        Cursor cursor = TopFilter.all();

        if (cursor != null) {

            // Add an "All"-button if we have any filters.
            if (cursor.getCount() > 0) {
                // The "All" tab uses id -1, the same value getTopFilter() gives when no filter is
                // selected, so it starts checked in that case. It is only added when at least one
                // filter row exists.
                tabsView.addTextTab(-1, getActivity().getString(R.string.all), mTopFilter == -1);
            }

            // Show filters
            while (cursor.moveToNext()) {
                int serial = cursor.getInt(0);
                // @TODO: Support icons if they're provided in a table column.
                tabsView.addTextTab(serial, cursor.getString(1), mTopFilter == serial);
            }

            cursor.close();
        }

        mergeAdapter.addView(tabsView);
    }

    /**
     * This adds Categories Header to the MergedAdapter
     * Use this if you have tabs to filter
     */
    protected void initCategoriesHeader(MergeAdapter mergeAdapter) {
        View infoView = ViewUtil.MakeSectionHeaderItem.with(
                getActivity(),
                Settings.getString("SEMANTICS_filter_screen_filter_categories", R.string.filters_categories)
        ).getView();

        mergeAdapter.addView(infoView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is the fragment in content_frame, not the activity. If that fragment does
        // not implement CategoriesListener, the field is left unset.
        try {
            // The fragment in the content frame holds the selected categories.
            mCategoriesListener = (CategoriesListener) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
        } catch (ClassCastException ex) {
            Log.w(getClass().getSimpleName(), activity.toString() + " must implement CategoriesListener");
        }
    }

    /**
     * Getter for categories listener.
     */
    protected CategoriesListener getCategoriesListener() {
        return mCategoriesListener;
    }

    /**
     * Getter for categories selected.
     */
    protected ArrayList<Long> getCategories() {
        // OnCategoryClick adds to and removes from whatever list this returns. Edits reach the
        // listener only if it hands out its own list rather than a copy.
        return mCategoriesListener.getCategories();
    }

    /**
     * Setter for categories selected.
     *
     * @param value
     */
    protected void setCategories(ArrayList<Long> value) {
        mCategoriesListener.setCategories(value);
    }

    /**
     * Getter for category serial number.
     */
    private int getCategorySerial() {
        return mCategorySerial;
    }

    /**
     * Setter for category serial number.
     *
     * @param value
     */
    private void setCategorySerial(int value) {
        mCategorySerial = value;
    }

    /**
     * Puts the categories to the ListView
     *
     * @param mergeAdapter
     * @param categorySerial The parent category serial. That determines which
     *                       children is placed in the list.
     */
    protected void initCategories(MergeAdapter mergeAdapter, int categorySerial) {

        // This must be set before launchCategoriesLoader() below, which copies the serial into the
        // loader arguments.
        setCategorySerial(categorySerial);

        // Init categoriesAdapter with empty cursor.
        mCategoriesAdapter = new CategoryFilterAdapter(
                getActivity(),
                getCategoriesType(),
                null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OnCategoryClick(view);
                    }
                }) {
            // Selection is read from the listener's list on every bind, so a toggle shows after a
            // refresh without rebuilding the adapter.
            @Override
            protected boolean isSelected(long serial) {
                return getCategories().contains(serial);
            }
        };

        mergeAdapter.addAdapter(mCategoriesAdapter);
        // The adapter starts with no cursor, and rows appear only when onLoadFinished swaps in the
        // query result.
        launchCategoriesLoader();
    }

    /**
     * Refresh categories adapter in a optimal way, avoiding UI 'flashing' and 'jumping' goofiness.
     */
    protected void refreshCategoryAdapter() {
        // Call helper method to get a no-frills refresh that avoids the dreaded 'flashing row' issue.
        mCategoriesAdapter.refreshListViewWithoutFlashing(getListView());
    }

    /**
     * Event function for clicking a category. Toggles category <code>serial</code> in
     * <code>categories</code>, or opens the sub-category filters if the
     * category has no checkmark.
     */
    protected void OnCategoryClick(View view) {
        // Get children serial
        Object tagSerial = view.getTag();

        // Rows whose tag is not a Long serial are ignored.
        if (tagSerial != null && tagSerial instanceof Long) {

            // Toggle category
            long categorySerial = (Long) tagSerial;

            final View checkmark = view.findViewById(R.id.checkmark);
            // A visible checkmark marks a selectable leaf category. Rows without one open their
            // sub-categories instead.
            if (checkmark.getVisibility() == View.VISIBLE) {

                // Toggle checkmark
                checkmark.setSelected(!checkmark.isSelected());

                if (checkmark.isSelected()) {
                    getCategories().add(categorySerial);
                } else {
                    // The primitive long is boxed and matched by remove(Object), because a long
                    // cannot narrow to the int index overload. Only the first equal serial is
                    // removed.
                    getCategories().remove(categorySerial);
                }

                // Automatically save filters if we're in the side pane.
                if (getResources().getBoolean(R.bool.screen_sw600)) {
                    saveFilters();
                }
            } else {
                // Open the sub-category filters for this category type.
                final Object tagType = view.getTag(R.id.tag_category_type);
                if (tagType != null && tagType instanceof String) {
                    String type = (String) tagType;

                    SubCategoryFilters_F fragment = null;
                    // Only the "event" and "venue" types open sub-filters. Any other type leaves
                    // the click without effect.
                    if (type.equals("event")) {
                        fragment = new SubEventsCategoryFilters_F();
                    } else if (tagType.equals("venue")) {
                        fragment = new SubPlacesCategoryFilters_F();
                    }

                    if (fragment != null) {
                        Bundle args = new Bundle();
                        // Add arguments
                        args.putLong("serial", categorySerial);
                        args.putString("name", ((TextView) view.findViewById(R.id.title)).getText()
                            .toString());
                        // Add arguments to fragment
                        fragment.setArguments(args);
                        // Show fragment as dialog
                        fragment.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                }
            }
        }
    }

    /**
     * Helper function for launching the category loader.
     */
    protected void launchCategoriesLoader() {
        Bundle args = new Bundle();

        args.putLong("serial", getCategorySerial());
        // restartLoader drops any loader already running under this id, so the current serial and
        // top filter take effect. Reusing the existing loader would keep its old arguments.
        getLoaderManager().restartLoader(LOADER_CATEGORIES_ADAPTER, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_CATEGORIES_ADAPTER:
                long categorySerial = args.getLong("serial");
                return getCategoriesCursorLoader(categorySerial);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mCategoriesAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Returns true if top filters have changed selection.
     */
    protected boolean haveTopFiltersChanged(Context context) {
        // This is always false when the top-filter config is off, whatever is selected.
        return Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false) && TopFilter.getSelected(context) != getTopFilter();
    }

    /**
     * Returns true if categories have changed.
     */
    protected boolean haveCategoriesChanged(Context context) {
        // Lists count as unchanged only when their comma-joined strings match, not when they
        // merely hold the same serials.
        return !ArrayUtil.joinArrayList(getCategories(), ",").equals(
                ArrayUtil.joinArrayList(getCategoriesSelectedFromPreferences(), ","));
    }

    /**
     * Notifies list that its dataset has changed.
     */
    protected void notifyDataSetChanged() {

        // Force refresh necessary. We'll ask the list adapter, as this will
        // be a merged adapter.
        ListAdapter listAdapter = getListView().getAdapter();
        // Adapters other than a MergeAdapter are not notified, so this does nothing for them.
        if (listAdapter != null && listAdapter instanceof MergeAdapter) {
            ((MergeAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Returns the type of the current categories we'r showing.
     */
    protected abstract String getCategoriesType();

    /**
     * Save what we have in filters.
     */
    public abstract void saveFilters();

    /**
     * @return true if user has changed categories, query text or top filters.
     */
    public abstract boolean haveFiltersChanged();

    /**
     * Clear what we have in filters.
     */
    public abstract void clearFilters();

    /**
     * Get the categories from local storage.
     */
    protected abstract ArrayList<Long> getCategoriesSelectedFromPreferences();

    /**
     * Get the cursor for categories for our fragment
     *
     * @param categorySerial
     */
    protected abstract SqlCursorLoader getCategoriesCursorLoader(long categorySerial);

    /**
     * Send a broadcast intent saying we changed data.
     */
    public abstract void sendDataChangedBroadcast();


    /**
     * Interface that returns and sets the categories selected.
     */
    public interface CategoriesListener {

        /**
         * Getter for categories selected.
         */
        ArrayList<Long> getCategories();

        /**
         * Setter for categories selected.
         */
        void setCategories(ArrayList<Long> value);
    }
}
