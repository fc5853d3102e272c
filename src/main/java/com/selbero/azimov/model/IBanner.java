package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.util.FileCache;

/**
 * An image shown as a banner that can open a link when touched. getTypeName tells the kinds of
 * banner apart.
 */
public interface IBanner {

    /**
     * @return The string used to identify the type of this object.
     */
    public abstract String getTypeName();

    /**
     * @return the url to load the image. Can be null if image is from ressources.
     */
    public abstract String pictureUrl();

    /**
     * @return the url to open when the picture is touched.
     */
    public abstract String url_link();

    public abstract void loadPicture(Context context, boolean withPlaceHolder,
            boolean nullPlaceHolder, FileCache.ListenerBitmap listener);

}
