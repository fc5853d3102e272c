package com.selbero.azimov.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

/**
 * Banner used for multi-event apps, with its own picture url and click link.
 */
public class MultiEventBanner implements IBanner {

    /**
     * The constructor's context is kept and used for resources in loadPicture, not the context
     * passed to that method.
     */
    private Context mContext;
    private String mPictureUrl;
    private String mOnClickUrl;

    public MultiEventBanner(Context context, String picture_url, String onClick_url) {
        super();
        mContext = context;
        mPictureUrl = picture_url;
        mOnClickUrl = onClick_url;
    }

    /**
     * The ACTUAL link.
     *
     * @return the url link
     */
    @Override
    public String url_link() {
        return mOnClickUrl;
    }

    /**
     * Picture url used.
     *
     * @return the string
     */
    @Override
    public String pictureUrl() {
        return mPictureUrl;
    }

    /**
     * Loads the banner bitmap from the picture url, or a local default if there is none.
     *
     * @param context          the context
     * @param isLandscape      whether the screen is in landscape
     * @param isTabletDualPane whether the tablet dual pane layout is used
     * @param updateView       listener notified with the loaded bitmap
     */
    @Override
    public void loadPicture(Context context, boolean isLandscape, final boolean isTabletDualPane,
                            final FileCache.ListenerBitmap updateView) {
        // no image link, so fake image
        if (TextUtils.isEmpty(mPictureUrl)) {
            // With no picture url, the packaged multievent_header drawable is delivered instead.
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.multievent_header);
            // The listener receives null as the url for the default bitmap.
            updateView.resourceLoaded(null, bmp, false);
            return;
        }

        ImageUtil.LoadBitmapFromUrl.with(context, mPictureUrl, updateView).run();
    }

    /**
     * Generic class type name.
     *
     * @return the type name
     */
    @Override
    public String getTypeName() {
        // Fixed label for this banner type.
        return "multi-event banner";
    }
}
