package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DataExtension;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;

/**
 * The data extensions of one group (argument "key_group") of a section (argument "key_section").
 * Rows of the video and music sections play their link, the others open it as a website; a row
 * of the others with no link shows its text instead.
 */
public class DataExtensionList_F extends AzimovList_F {

    @Override
    protected void initDataset() {
        String section = getArguments().getString("key_section");
        String group = getArguments().getString("key_group");
        final DetailsDisplay.EStyle style;
        if (DataExtension.DATA_EXTENSION_KEY_VIDEO.equals(section)) {
            style = DetailsDisplay.EStyle.VIDEO;
        } else if (DataExtension.DATA_EXTENSION_KEY_MUSIC.equals(section)) {
            style = DetailsDisplay.EStyle.MUSIC;
        } else {
            style = DetailsDisplay.EStyle.ACTION_WEB;
        }
        mGAPageUri = Model.getPid(getActivity()) + "/DataExtensions/" + section + "/" + group;
        mGATrackPage = true;
        mCursor = DataExtension.getDataExtensionsInGroupCursor(getActivity(), section, group);
        setListAdapter(new DataExtensionAdapter(this, mCursor, group, style, true, mGAPageUri, section, null, null) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // a web row without a link shows its text under the title and opens nothing
                boolean textOnly = style == DetailsDisplay.EStyle.ACTION_WEB && TextUtils.isEmpty(cursor.getString(4));
                ((TextView) view.findViewById(R.id.subtitle2)).setText(textOnly ? cursor.getString(1) : "");
                if (textOnly) {
                    view.setOnClickListener(null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
