/*
 * Shows the images bundled under the "Slideshow" assets folder as swipeable pages, one ImageView_F
 * per asset. onCreate collects the asset paths through initData, and onActivityCreated attaches
 * the pager adapter once the inflated layout exists.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;

import java.io.File;
import java.io.IOException;

public class Slideshow_F extends Azimov_F {

    private View mLayout;

    /**
     * Asset paths relative to the assets root, one per page in listing order.
     */
    private String[] mGalleryItems;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.fragment_slideshow, container, false);

        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ViewPager pager = (ViewPager) mLayout.findViewById(R.id.pager);
        pager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
    }

    protected void initData() {
        try {
            // AssetManager.list returns bare entry names, so each name is prefixed with its
            // folder: "1.jpg" becomes "Slideshow/1.jpg".
            final String[] galleryItems = getActivity().getAssets().list("Slideshow");
            mGalleryItems = new String[galleryItems.length];

            for (int i=0;i<galleryItems.length;i++) {
                mGalleryItems[i] = "Slideshow" + File.separator + galleryItems[i];
            }

        } catch (IOException e) {
            // If listing fails, mGalleryItems stays null.
            e.printStackTrace();
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment imageFrag = new ImageView_F();
            final Bundle myBundle = new Bundle();
            // Each page receives its asset path under the "asset" key.
            myBundle.putString("asset", mGalleryItems[position]);
            imageFrag.setArguments(myBundle);
            return imageFrag;
        }

        @Override
        public int getCount() {
            // One page per listed asset.
            return mGalleryItems.length;
        }
    }
}
