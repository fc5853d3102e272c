package com.selbero.azimov.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Overrides the default list views empty message view and enables the user
 * to implement it's own message when the list view is empty.
 *
 */
public class EmptyViewAdapter extends BaseAdapter{
    /**
     * Starts false, so a new adapter reports no rows until show() is called.
     */
    private String mEmptyMessage;
    private boolean mShow;
    private Integer mEmptyPictureResId;
    private String mEmptySubtitle;

    public EmptyViewAdapter() {
    }

    public EmptyViewAdapter(String emptyMessage) {
        this();
        mEmptyMessage = emptyMessage;
    }

    /**
     * Construct a new adapter with an empty message
     * @param emptyMessage
     *      the title of the empty message
     * @param emptySubtitle
     *      the message of the empty message
     * @param emptyPictureResId
     *      the picture resource of the empty view
     */
    public EmptyViewAdapter(String emptyMessage, String emptySubtitle, Integer emptyPictureResId) {
        this();
        mEmptyMessage = emptyMessage;
        mEmptySubtitle = emptySubtitle;
        mEmptyPictureResId = emptyPictureResId;
    }

    /**
     * Hides the empty view adapter
     */
    public void hide() {
        mShow = false;
        // Refresh so the list reads getCount() again and drops the row.
        notifyDataSetChanged();
    }

    /**
     * Shows the empty view adapter
     */
    public void show() {
        mShow = true;
        notifyDataSetChanged();
    }

    /**
     * @see android.widget.BaseAdapter#getCount()
     */
    @Override
    public int getCount() {
        // At most one row, the empty message, and only while shown.
        return mShow ? 1 : 0;
    }

    /**
     * @see android.widget.BaseAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // The single row carries no data, so each call returns a fresh placeholder object.
        return new Object();
    }

    /**
     * @see android.widget.BaseAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Picture, title and subtitle are set only when a new view is inflated. A recycled view
        // keeps whatever it was given before.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.empty_message, null);

            // set the empty picture if a resource was specified
            if (mEmptyPictureResId != null) {
                ((ImageView)convertView.findViewById(R.id.picture)).setImageResource(mEmptyPictureResId);
            }
            // set the title
            ((TextView)convertView.findViewById(R.id.title)).setText(mEmptyMessage);

            // A null or empty subtitle leaves the subtitle view as the layout inflated it.
            if (!TextUtils.isEmpty(mEmptySubtitle))
                ((TextView)convertView.findViewById(R.id.subtitle)).setText(mEmptySubtitle);
        }
        return convertView;
    }

}
