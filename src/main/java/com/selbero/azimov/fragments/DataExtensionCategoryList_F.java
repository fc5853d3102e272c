package com.selbero.azimov.fragments;

import com.selbero.azimov.adapter.DataExtensionCategoryAdapter;
import com.selbero.azimov.model.DataExtension;

/**
 * Groups of the data extensions of one section (argument "key_section"), with an "All" group first.
 */
public class DataExtensionCategoryList_F extends AzimovList_F {

    @Override
    protected void initDataset() {
        String section = getArguments().getString("key_section");
        mCursor = DataExtension.getGroupsByKeyCursor(getActivity(), section);
        setListAdapter(new DataExtensionCategoryAdapter(getActivity(), mCursor, section));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
