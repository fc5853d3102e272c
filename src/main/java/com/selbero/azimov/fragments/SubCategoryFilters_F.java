/*
 * Filter dialog page listing the sub-categories of one category, with an "All" row that selects or
 * clears every leaf sub-category at once. initDataset builds a MergeAdapter holding the All row, a
 * separator, the rows from initCategories and a spacer. A background task then reads the
 * subclass's cursor, collects leaf serials (rows with no children) into mSubCategories, and ticks
 * All when every leaf is already in getCategories(). Row and All clicks keep the All checkmark in
 * sync, and each pause sends a local broadcast asking category filters to refresh.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

abstract public class SubCategoryFilters_F extends Filters_F {

    protected View mSubCategoriesAllView;
    /**
     * Leaf sub-category serials. The list is empty until the background task finishes, so an All
     * click before then selects or clears nothing.
     */
    protected ArrayList<Long> mSubCategories;

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mSubCategories = new ArrayList<Long>();

        // Arguments must carry "serial" and "name". The title is the localized prefix followed by
        // the category name.
        final long categorySerial = getArguments().getLong("serial");
        final String categoryName = getArguments().getString("name");

        getDialog().setTitle( getString(R.string.filters_category_select_)+ categoryName);

        MergeAdapter mergeAdapter = new MergeAdapter();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        mSubCategoriesAllView = inflater.inflate(R.layout.row_1or2lines_checkable, null);
        TextView title = (TextView) mSubCategoriesAllView.findViewById(R.id.title);
        title.setText(R.string.all);
        mSubCategoriesAllView.findViewById(R.id.favorite).setVisibility(View.GONE);
        mSubCategoriesAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View checkmark = v.findViewById(R.id.checkmark);
                if (isEverythingSelected()) {
                    unSelectEverything();
                    checkmark.setSelected(false);
                } else {
                    selectEverything();
                    checkmark.setSelected(true);
                }
                refreshCategoryAdapter();
                // Filters are saved straight away only when the screen_sw600 flag is true.
                if (getResources().getBoolean(R.bool.screen_sw600)){
                    saveFilters();
                }
            }
        });

        mergeAdapter.addView(mSubCategoriesAllView);
        View separator = new View(getActivity());
        separator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
        separator.setBackgroundResource(R.color.separator_line);
        mergeAdapter.addView(separator);

        initCategories(mergeAdapter, (int) categorySerial);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 50));

        setListAdapter(mergeAdapter);
        // mSubCategories is built in the background after the adapter is set and replaced on completion.
        new AsyncTask<Void, Void, Boolean>(){
            private final ArrayList<Long> mLeaves = new ArrayList<Long>();

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The subclass cursor must hold the serial in column 0 and the child count in
                // column 5. For children A (0 children), B (2) and C (0), mLeaves becomes [A, C],
                // and All is ticked only if both A and C are already selected.
                Cursor c = getCategoriesCursor(categorySerial);
                // Starts true, so a null cursor or one with no leaves ticks All.
                boolean isEverythingSelected = true;
                if (c != null) {
                    while (c.moveToNext()) {
                        long childSerial = c.getLong(0);
                        int nbChildren = c.getInt(5);

                        if (nbChildren == 0) {
                            mLeaves.add(childSerial);
                            if (!getCategories().contains(childSerial)) {
                                isEverythingSelected = false;
                            }
                        }
                    }
                    c.close();
                }

                return isEverythingSelected;
            }

            @Override
            protected void onPostExecute(Boolean isEverythingSelected) {
                // The leaf list is swapped in on the UI thread, replacing the empty list created
                // at the start.
                mSubCategories = mLeaves;
                // This only ticks the checkmark; it never clears it.
                if (isEverythingSelected) {
                    mSubCategoriesAllView.findViewById(R.id.checkmark).setSelected(true);
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(new Intent("com.selbero.azimov.fragment.Filters_F.INTENT_ACTION_URI_CATEGORY_REFRESH"));
        super.onPause();
    }

    private void selectEverything() {
        // Removing first means each leaf ends up added once, even when some were already selected.
        unSelectEverything();
        getCategories().addAll(mSubCategories);
    }

    private void unSelectEverything() {
        // Only this category's leaves are removed; selections from other categories stay.
        getCategories().removeAll(mSubCategories);
    }

    @Override
    protected void OnCategoryClick(View view) {
        super.OnCategoryClick(view);
        // After the base class handles the click, the All checkmark is recomputed from the current
        // selection.
        mSubCategoriesAllView.findViewById(R.id.checkmark).setSelected(isEverythingSelected());
    }

    private boolean isEverythingSelected() {
        boolean isEverythingSelected = true;
        // With an empty mSubCategories the loop never runs and the result is true.
        for (long subCategorySerial : mSubCategories) {
            if (!getCategories().contains(subCategorySerial)) {
                isEverythingSelected = false;
            }
        }
        return isEverythingSelected;
    }

    @Override
    protected void setupClearButton(Button clearBtn) {
        clearBtn.setVisibility(View.GONE);
    }

    /**
     * Returns the child categories of the given serial, with the column layout doInBackground
     * reads: serial at 0, child count at 5.
     */
    protected abstract Cursor getCategoriesCursor(long serial);
}
