package com.selbero.azimov.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

import java.util.List;

/**
 * This class represents a single Media Link (e.g. the link for streaming media). It provides a
 * visual description (title) and a data extension key.
 * <p/>
 * There is a helper class MediaLink.MediaLinkAdapter to provide an ArrayAdapter implementation for
 * lists containing MediaLinks.
 */
public class MediaLink {

    /**
     * All three fields are mutable through setters and may be null.
     */
    private String mLink;
    private String mTitle;
    private String mDataExtensionKey;

    /**
     * Instantiates a new media link.
     *
     * @param link             the link
     * @param title            the description
     * @param dataExtensionKey the data extension key of the media (e.g. "music")
     */
    public MediaLink(String link, String title, String dataExtensionKey) {
        super();
        mLink = link;
        mTitle = title;
        mDataExtensionKey = dataExtensionKey;
    }

    /**
     * Gets the link.
     *
     * @return the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Sets the link.
     *
     * @param link the new link
     */
    public void setLink(String link) {
        this.mLink = link;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public void setTitle(String description) {
        this.mTitle = description;
    }

    /**
     * Gets the data extension key.
     *
     * @return the data extension key
     */
    public String getDataExtensionKey() {
        return mDataExtensionKey;
    }

    /**
     * Sets the data extension key.
     *
     * @param dataExtensionKey the new data extension key
     */
    public void setDataExtensionKey(String dataExtensionKey) {
        this.mDataExtensionKey = dataExtensionKey;
    }

    /**
     * ArrayAdapater implementation of {@link MediaLink}.
     */
    public static class MediaLinkAdapter extends ArrayAdapter<MediaLink> {

        /**
         * Instantiates a new media link adapter.
         *
         * @param context            the context
         * @param objects the objects
         */
        public MediaLinkAdapter(Context context, List<MediaLink> objects) {
            // R.id.title is the TextView that ArrayAdapter fills with the item's toString().
            // getView then overwrites it with the title.
            super(context, R.layout.row_1line, R.id.title, objects);
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The parent reuses convertView when it is given, so every view property changed below
            // must be set on every call.
            View v = super.getView(position, convertView, parent);

            MediaLink mediaLink = getItem(position);

            // Any key other than "music" gets the video icon.
            int resId = R.drawable.play_video;
            int visibility;

            // The data extension key may be null, so equals is called on the constant.
            if ("music".equals(mediaLink.getDataExtensionKey())) {
                resId = R.drawable.play_music;
                visibility = View.VISIBLE;
            } else {
                visibility = View.VISIBLE;
            }

            ImageView iv = (ImageView) v.findViewById(R.id.thumbnail);
            iv.setImageResource(resId);
            iv.setVisibility(visibility);

            TextView tv = (TextView) v.findViewById(R.id.title);
            // Replaces the toString() text set by ArrayAdapter.
            tv.setText(mediaLink.getTitle());

            return v;
        }
    }

}
