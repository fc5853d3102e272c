/*
 * Displays one bitmap loaded from an app asset whose name comes from the "asset" argument and is
 * kept across recreation. The bitmap is decoded on a background thread and then posted to the view
 * created in onCreateView.
 */
package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.view.AzimovImageView;

public class ImageView_F extends Azimov_F {

    // Vars
    private String mAsset;
    private AzimovImageView mView;
    private Bitmap mBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the asset name comes from the arguments; after recreation it comes
        // from the saved state written in onSaveInstanceState.
        if (savedInstanceState == null) {
            mAsset = getArguments().getString("asset");
        } else {
            mAsset = savedInstanceState.getString("asset");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("asset", mAsset);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mAsset != null) {
            // Decoding runs on a separate thread and is started only when an asset name exists.
            // mView is already set here because onCreateView runs before onActivityCreated.
            new Thread(new GetImageFromAssets()).start();
        }
    }

    class GetImageFromAssets implements Runnable {
        @Override
        public void run() {
            mBitmap = ImageUtil.getBitmapFromAsset(getApplicationContext(), mAsset);

            // The bitmap is set through post so that the view is changed on its UI thread.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mView.setImageBitmap(mBitmap);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new AzimovImageView(getApplicationContext());
        return mView;
    }
}
