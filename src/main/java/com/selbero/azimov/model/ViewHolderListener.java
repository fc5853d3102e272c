/*
 * Shows a bitmap in an ImageView once the bitmap is ready. The caller fills the public fields, and
 * displayImage sets the image only when both are present. resourceLoaded handles a finished
 * download.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.File;

/**
 * Ties a bitmap fetched by ImageUtil.getBitmapFromUrl to one ImageView: shows it when it is
 * there, or when its download ends.
 */
public class ViewHolderListener implements FileCache.Listener {

    /**
     * The caller assigns this field, and it may be null. In that case displayImage does nothing.
     */
    public ImageView imageView;

    public Bitmap bitmap;

    private final Activity mActivity;

    public ViewHolderListener(Activity activity) {
        mActivity = activity;
    }

    public void displayImage() {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void resourceLoaded(String uri, File file, String responseData, boolean fromWeb) {
        // A null file means no image was stored, so the view keeps its current image.
        if (file == null) {
            return;
        }
        // Fetches the bitmap again with no listener, now that the file has arrived.
        bitmap = ImageUtil.getBitmapFromUrl(mActivity, uri, null);
        // Views may only be touched on the main thread, so the display runs there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayImage();
            }
        });
    }
}
