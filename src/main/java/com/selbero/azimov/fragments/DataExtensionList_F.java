package com.selbero.azimov.fragments;

import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DataExtension;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;

/**
 * The data extensions of one group (argument "key_group") of a section (argument "key_section").
 * Rows of the video and music sections play their link, the others open it as a website.
 */
public class DataExtensionList_F extends AzimovList_F {

    @Override
    protected void initDataset() {
        String section = getArguments().getString("key_section");
        String group = getArguments().getString("key_group");
        DetailsDisplay.EStyle style = DetailsDisplay.EStyle.ACTION_WEB;
        if (DataExtension.DATA_EXTENSION_KEY_VIDEO.equals(section)) {
            style = DetailsDisplay.EStyle.VIDEO;
        } else if (DataExtension.DATA_EXTENSION_KEY_MUSIC.equals(section)) {
            style = DetailsDisplay.EStyle.MUSIC;
        }
        mGAPageUri = Model.getPid(getActivity()) + "/DataExtensions/" + section + "/" + group;
        mGATrackPage = true;
        mCursor = DataExtension.getDataExtensionsInGroupCursor(getActivity(), section, group);
        setListAdapter(new DataExtensionAdapter(this, mCursor, group, style, true, mGAPageUri, section, null, null));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
