/*
 * Hosts a two-tab pager of feedback lists, one for pending and one for completed. Each page is a
 * FeedbackList_F that reads its tab from a FeedbackTabType stored under KEY_TAB_TYPE in its
 * arguments. Pages are created through the child fragment manager, which makes this fragment their
 * parent. onViewCreated attaches the pager adapter, styles the tab strip with theme colors and,
 * when feedback sync is enabled, starts a sync.
 */
package com.selbero.azimov.fragments;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Util;

public class FeedbackList_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Argument key read by FeedbackList_F.getTabType, which falls back to PENDING when the key is
     * missing.
     */
    public static final String KEY_TAB_TYPE = "FeedbackList_Activity_Fragment.KEY_TAB_TYPE";
    private ViewPager          mViewPager;

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same mapping as getItem: position 0 is pending, and any other
            // position is completed.
            return position == 0 ? Settings.getString("SEMANTICS_feedbacks_tab_pending",
                    R.string.feedbacks_tab_pending) : Settings.getString(
                    "SEMANTICS_feedbacks_tab_completed",
                    R.string.feedbacks_tab_completed);
        }

        @Override
        public int getCount() {
            // Must stay in step with getItem and getPageTitle, which single out only position 0.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            if (position == 0) {
                bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.PENDING);
            } else {
                bundle.putSerializable(KEY_TAB_TYPE, FeedbackTabType.COMPLETED);
            }

            Fragment curFrag;

            // Builds a new fragment on each call; FragmentPagerAdapter calls this only for pages
            // it has not already created.
            curFrag = new FeedbackList_F();
            curFrag.setArguments(bundle);

            return curFrag;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View myView =
                inflater.inflate(R.layout.fragment_tabstrip_pager, null);

        // set view pager
        mViewPager =
                (ViewPager) myView.findViewById(R.id.view_pager);

        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // view pager
        MyPagerAdapter pagerAdapter =
                new MyPagerAdapter(getChildFragmentManager());
        // The child fragment manager makes this fragment the parent of each page, which
        // FeedbackList_F needs because it casts getParentFragment to OnEventSelectedListener.
        mViewPager.setAdapter(pagerAdapter);

        // add tab strip to view pager
        PagerSlidingTabStrip tabStrip =
                (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

        // setup tab strip
        ColorStateList color =
                new ColorStateList(new int[][] {
                        new int[] {
                                android.R.attr.state_selected
                        },
                        new int[] {}
                }, new int[] {
                        Theme.GetColor
                                .with(getApplicationContext())
                                .res(R.color.tabpageindicator_color_selected)
                                .getColor(),
                        Theme.GetColor
                                .with(getApplicationContext())
                                .res(R.color.tabpageindicator_color_normal).getColor()
                });
        // A ColorStateList uses the first row whose states match. Selected tabs get the selected
        // color, and the empty state array matches every other tab, giving them the normal color.
        tabStrip.setTextColor(color);

        Typeface font = CustomFont.CUSTOM_FONT;
        if (font != null) {
            tabStrip.setTypeface(font, Typeface.NORMAL);
        }
        tabStrip.setUnderlineColorResource(R.color.transparent);
        // Converts 5 dp to pixels for the screen density.
        tabStrip.setIndicatorHeight(Util.dpToPixel(getApplicationContext(), 5));
        tabStrip.setIndicatorColor(Theme.GetColor
                .with(getActivity())
                .res(R.color.tabpageindicator_color_selected).getColor());
        tabStrip.setDividerColorResource(R.color.transparent);
        // The pager already has its adapter by this point, and the strip builds its tabs from that
        // adapter's count and titles.
        tabStrip.setViewPager(mViewPager);
        tabStrip.setShouldExpand(true);
        tabStrip.setBackgroundColor(Theme.GetColor
                .with(getApplicationContext())
                .res(R.color.sliding_tab_bg).getColor());

        // sync questions
        if (FeedbackSyncApi.getInstance().isEnabled()) {
            // Runs each time the view is created, but only when sync is enabled.
            FeedbackSyncApi.getInstance().sync(getActivity(), null);
        }
    }

    /**
     * Tab identity passed to each page; as an enum it is Serializable and can go into the Bundle.
     */
    public static enum FeedbackTabType {
        PENDING, COMPLETED
    }
}
