/*
 * Shows gallery photos in a swipeable ViewPager, with one LxpGalleryImage_F per page. initDataset
 * hides the thumbnail grid in the shared layout and shows the pager. It then reads the photo list
 * and the start index from the arguments and attaches a FragmentStatePagerAdapter built on the
 * child fragment manager.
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

import java.util.ArrayList;

/**
 * Photo gallery pager showing fullscreen images on swipe.
 */
public class LxpGalleryPager_F extends Azimov_F {

    /**
     * The position is an int index into the list and defaults to 0. EXTRA_PHOTO_OBJECTS must hold
     * a serializable ArrayList of LxpGalleryPhoto.
     */
    public static String EXTRA_PHOTO_POSITION = "LxpGalleryPager_F.EXTRA_PHOTO_POSITION";
    public static String EXTRA_PHOTO_OBJECTS = "LxpGalleryPager_F.EXTRA_PHOTO_OBJECTS";
    
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lxp_gallery, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // The base initialisation runs before the views are switched.
        super.initDataset(savedInstanceState);

        // hide thumbnail gridview and show the pager
        getView().findViewById(R.id.thumbsGridView).setVisibility(View.GONE);
        // The layout holds both the thumbnail grid and the pager, and this fragment uses only the
        // pager.
        mPager = (ViewPager) getView().findViewById(R.id.gallery_pager);
        mPager.setVisibility(View.VISIBLE);

        Bundle args = getArguments();
        // Without arguments, the pager stays visible but has no adapter.
        if (args != null) {
            @SuppressWarnings("unchecked")
            ArrayList<GalleryPreview_F.LxpGalleryPhoto> photos = (ArrayList<GalleryPreview_F.LxpGalleryPhoto>) args.getSerializable(EXTRA_PHOTO_OBJECTS);

            // The child fragment manager keeps the page fragments nested in this fragment.
            mPager.setAdapter(new LxpGalleryPagerAdapter(getChildFragmentManager(), photos));
            mPager.setCurrentItem(args.getInt(EXTRA_PHOTO_POSITION, 0));
        }
    }

    public static class LxpGalleryPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<GalleryPreview_F.LxpGalleryPhoto> mPhotos;
        
        public LxpGalleryPagerAdapter(FragmentManager fm, ArrayList<GalleryPreview_F.LxpGalleryPhoto> photos) {
            super(fm);
            mPhotos = photos;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return mPhotos == null ? 0 : mPhotos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment carrying its single photo under EXTRA_PHOTO. The state
            // adapter may destroy pages and create them again while the user swipes.
            LxpGalleryImage_F photoDetail_f = new LxpGalleryImage_F();
            Bundle bundle = new Bundle();

            bundle.putSerializable(LxpGalleryImage_F.EXTRA_PHOTO, mPhotos.get(position));
            photoDetail_f.setArguments(bundle);

            return photoDetail_f;
        }
    }
}
