/*
 * Hosts the favorites screen: a tab pager whose tabs come from FavConfig, a bottom bar, and an
 * alternate grid view built from child fragments. onViewCreated draws the bottom bar, then, if
 * FavConfig exists, builds the tabs and syncs favorites for a logged-in attendee.
 * displayFavoritesTabs and displayGridView switch modes by hiding or showing child fragments and
 * containers, set mIsGridViewDisplayed, and end by redrawing the bottom bar so its toggle item
 * matches the mode. A share-schedule status event replaces the whole fragment, passing the
 * selected tab index through arguments so the new instance reopens the same tab.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Favorites_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class Favorites_Activity_Fragment extends Navigation_Activity_Fragment {


   /**
    * A tab whose first type equals this value shows the friends list instead of a favorites list,
    * and the bottom bar is hidden while it is selected.
    */
   private static String FRIEND = "friends";

    /**
     * displayBottomBar reads this to choose between the list and the grid toggle item;
     * displayFavoritesTabs sets it to false and displayGridView sets it to true.
     */
    boolean mIsGridViewDisplayed = false;
    /**
     * Replaced by a new strip on every call to displayFavoritesTabs.
     */
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Drawn before the tabs so the bar exists even when FavConfig is null;
        // displayFavoritesTabs redraws it again at its end.
        displayBottomBar();


       // Without a FavConfig there are no tabs to build, so the pager and the sync are both
       // skipped.
       if (FavConfig.getInstance() != null) {
            displayFavoritesTabs();

            if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
                FavoriteSyncApi.getInstance().syncFavorites(getActivity(), null);
            }
        }
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        // Returning true opts this fragment into the event bus registration handled by the base
        // class, which the @Subscribe method below relies on.
        return true;
    }

    @Subscribe
    public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged event) {
        refreshTab();
    }

    /**
     * Refresh the tab, i.e. replace the current fragment
     */
    private void refreshTab() {
        // Needs the view and the pager from displayFavoritesTabs to exist, since the pager's
        // current item is read without a null check.
        ViewPager scheduleViewPager = ((ViewPager) getView().findViewById(R.id.pager));
        Favorites_Activity_Fragment fragment = new Favorites_Activity_Fragment();
        // Existing arguments are reused so any other keys carry over to the replacement fragment.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("KEY_SELECTED_TAB_POSITION", scheduleViewPager.getCurrentItem());  // Pass the current selected tab to the new fragment
        fragment.setArguments(args);
        // The new instance runs onViewCreated again, and displayFavoritesTabs reads
        // KEY_SELECTED_TAB_POSITION, so if tab 2 was open, tab 2 is selected after the refresh.
        Navigation_Activity.replaceFragment(getActivity(), fragment);
    }

    /**
     * GONE rather than INVISIBLE frees the bar's space for the tab content; nothing happens once
     * the view is gone.
     */
    private void showBottomBar(boolean show) {
        if (getView() != null) {
            View bottomBarHolder = getView().findViewById(R.id.layout_split_actionbar);
            if (show) {
                bottomBarHolder.setVisibility(View.VISIBLE);
            } else {
                bottomBarHolder.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Rebuilds the bar from scratch on each call: the list/grid toggle appears only when
     * CONFIG_enable_gridview_favorites is true and the sync item only when favorite sync is
     * enabled, so the bar may end up empty.
     */
    protected void displayBottomBar() {
        FrameLayout bottomBarHolder = (FrameLayout) getView().findViewById(R.id.layout_split_actionbar);

        // Remove previous views to avoid double bars
        bottomBarHolder.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout bottomBar = (LinearLayout) inflater.inflate(R.layout.layout_bottom_bar, null);
        bottomBarHolder.addView(bottomBar);

        BottomBarUtil.styleBottomBar(bottomBar);

        if (Settings.getBoolean("CONFIG_enable_gridview_favorites", false)) {
            BarItem.BarItemBuilder barItemBuilder;
            // In grid mode the item leads back to the tabs; in list mode it opens the grid.
            if (mIsGridViewDisplayed) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_listview).mutate();
                String label = getString(R.string.listview);
                barItemBuilder = new BarItem.BarItemBuilder(label, drawable)
                    .onClickListener(new Runnable() {
                        @Override
                        public void run() {
                            // displayFavoritesTabs calls displayBottomBar at its end, which swaps
                            // this item for the grid one.
                            displayFavoritesTabs();
                        }
                    })
                .addToBar(bottomBar);
                barItemBuilder.build();

            } else {
                // mutate() gives this drawable its own state, so the tint applied next does not
                // change other users of the same icon resource.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_gridview).mutate();
                Theme.tintDrawableWithColor(getApplicationContext(), drawable, R.color.bottombar_text_color);
                String label = getString(R.string.gridview);
                barItemBuilder = new BarItem.BarItemBuilder(label, drawable)
                        .onClickListener(new Runnable() {
                            @Override
                            public void run() {
                                // The grid opens only on tablets or in landscape; on a portrait
                                // phone the tap does nothing.
                                if (Util.isTablet(getApplicationContext()) || (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                                    displayGridView();
                                }
                            }
                        })
                .addToBar(bottomBar);
                barItemBuilder.build();

            }

        }



        if (FavoriteSyncApi.getInstance().isEnabled()) {
            String label = getString(R.string.sync);
            BarItem.BarItemBuilder barItemBuilder = new BarItem.BarItemBuilder(label, null).onClickListener(new Runnable() {
                @Override
                public void run() {
                     // sync if logged in, otherwise activate the attendee
                     AttendeeApi attendeeApi = AttendeeApi.getInstance();
                     // A logged-in attendee syncs at once; otherwise activation starts behind a
                     // loading dialog, which is dismissed on success, failure and cancel alike so
                     // it cannot stay on screen. No sync follows activation here.
                     if (attendeeApi.isLoggedIn(getApplicationContext())) {
                         FavoriteSyncApi.getInstance().syncFavorites(getActivity(), null);
                     } else {
                         final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(getActivity());
                        AttendeeApi.getInstance().activate(getActivity(), null, new AttendeeApi.OnAttendeeActivatedListener() {
                            @Override
                            public void onAttendeeActivated(boolean profileJustCreated) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFail() {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onCancel() {
                                progressDialog.dismiss();
                            }
                        });

                     }
                }
            }).addToBar(bottomBar);

            barItemBuilder.build();
        }



    }

    /**
     * Grid-mode child fragments are hidden rather than removed, so displayGridView can show them
     * again without recreating them. commitAllowingStateLoss lets this run after the state is
     * saved without throwing, at the cost of the hide being lost if that state is restored.
     */
    protected void displayFavoritesTabs() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment gridViewFragment = getChildFragmentManager().findFragmentById(R.id.layout2);
        if (gridViewFragment != null) {
            ft.hide(gridViewFragment);
        }
        Fragment daySelectorFragment = getChildFragmentManager().findFragmentById(R.id.layout_topbar1);
        if (daySelectorFragment != null) {
            ft.hide(daySelectorFragment);
        }
        ft.commitAllowingStateLoss();

        FrameLayout tabsViewLayout = (FrameLayout) getView().findViewById(R.id.layout);
        tabsViewLayout.setVisibility(View.VISIBLE);
        ViewPager scheduleViewPager = (ViewPager) tabsViewLayout.findViewById(R.id.pager);
        if (scheduleViewPager == null) {
            // Inflated only when no pager exists yet, so repeated calls reuse the same pager while
            // a fresh adapter is attached below.
            tabsViewLayout.addView(View.inflate(getApplicationContext(), R.layout.sliding_tab_schedule_pager, null));
            scheduleViewPager = (ViewPager) tabsViewLayout.findViewById(R.id.pager);
        }
        scheduleViewPager.setAdapter(new FavoritesTabsPagerAdapter(getChildFragmentManager()));
        // A new strip is added to layout_topbar0 on every call; displayGridView is the only method
        // here that empties that container.
        mPagerSlidingTabStrip = new PagerSlidingTabStrip(getActivity());
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
             @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Pager position maps straight to the FavConfig tab index. Each tab needs at least
                // one type, because index 0 is read without a length check.
                TabConfig.FavTab curTab = FavConfig.getInstance().getTabAt(i);
                if (curTab.getTypes()[0] != null &&  curTab.getTypes()[0].equals(FRIEND)) {
                    showBottomBar(false);
                }
                else
                {
                    showBottomBar(true);
                }
            }


        });

        // A fixed 48 dp height, converted to pixels for the layout params.
        mPagerSlidingTabStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPixel(getActivity(), 48)));

        // The first matching state set wins: state_selected picks the selected color and the empty
        // set matches everything else, so swapping the two rows would make every tab use the
        // normal color.
        ColorStateList statesColor = new ColorStateList(new int[][]{{android.R.attr.state_selected}, new int[]{},}, new int[]{Theme.GetColor.with(getApplicationContext()).res(R.color.tabpageindicator_color_selected).getColor(), Theme.GetColor.with(getApplicationContext()).res(R.color.tabpageindicator_color_normal).getColor()});
        mPagerSlidingTabStrip.setTextColor(statesColor);
        // The custom font is applied only if one was loaded; otherwise the strip keeps its default
        // typeface.
        Typeface font = CustomFont.CUSTOM_FONT;
        if (font != null) {
            mPagerSlidingTabStrip.setTypeface(font, Typeface.NORMAL);
        }
        mPagerSlidingTabStrip.setUnderlineColorResource(R.color.transparent);
        mPagerSlidingTabStrip.setIndicatorColor(Theme.GetColor.with(getActivity()).res(R.color.tabpageindicator_color_selected).getColor());
        mPagerSlidingTabStrip.setIndicatorHeight(Util.dpToPixel(getApplicationContext(), 5));
        mPagerSlidingTabStrip.setDividerColorResource(R.color.transparent);
        // Must come after setAdapter, because the strip builds its tabs from the pager's adapter.
        mPagerSlidingTabStrip.setViewPager(scheduleViewPager);
        mPagerSlidingTabStrip.setBackgroundColor(Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_bg).getColor());
        FrameLayout slidingTabStripLayout = (FrameLayout) getView().findViewById(R.id.layout_topbar0);
        slidingTabStripLayout.addView(mPagerSlidingTabStrip);
        mIsGridViewDisplayed = false;

        // Defaults to the first tab; a position passed in by refreshTab restores the earlier
        // selection.
        int currentSelected = 0;
        if (getArguments() != null) {
            currentSelected = getArguments().getInt("KEY_SELECTED_TAB_POSITION",0);
        }
        scheduleViewPager.setCurrentItem(currentSelected);
        // The first tab gets the same bottom-bar rule as onPageSelected, covering the case where
        // no page-change callback arrives, such as staying on tab 0.
        String[] selectedTypes = FavConfig.getInstance().getTabAt(scheduleViewPager.getCurrentItem()).getTypes();
        showBottomBar(!(selectedTypes[0] != null && selectedTypes[0].equals(FRIEND)));

        // showBottomBar set visibility on the holder, which displayBottomBar only empties and
        // refills, so the friends-tab hiding survives this redraw.
        displayBottomBar();
    }

    /**
     * INVISIBLE keeps the pager's layout space while the grid shows, and the tab strip is removed.
     * The day selector and grid pager are shown if already present, otherwise added once, all in
     * one transaction.
     */
    private void displayGridView() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        getView().findViewById(R.id.layout).setVisibility(View.INVISIBLE);
        FrameLayout slidingTabStripLayout = (FrameLayout) getView().findViewById(R.id.layout_topbar0);
        slidingTabStripLayout.removeAllViews();

        Fragment daySelectorFragment = getChildFragmentManager().findFragmentById(R.id.layout_topbar1);
        if (daySelectorFragment != null) {
            ft.show(daySelectorFragment);
        } else {
            daySelectorFragment = new DaySelector_F();
            ft.add(R.id.layout_topbar1, daySelectorFragment);
        }
        getView().findViewById(R.id.layout2).setVisibility(View.VISIBLE);

        Fragment gridViewFragment = getChildFragmentManager().findFragmentById(R.id.layout2);
        if (gridViewFragment != null) {
            ft.show(gridViewFragment);
        } else {
            gridViewFragment = new GridViewFavoritePager_F();
            ft.add(R.id.layout2, gridViewFragment);
        }
        ft.commitAllowingStateLoss();

        mIsGridViewDisplayed = true;

        // Redraws the bar so the toggle now offers the list view.
        displayBottomBar();

    }


    /**
     * Tab count, titles and order are read from FavConfig on every call. FragmentPagerAdapter
     * calls getItem only for positions whose fragment the child fragment manager does not already
     * hold.
     */
    public static class FavoritesTabsPagerAdapter extends FragmentPagerAdapter {
        public FavoritesTabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return FavConfig.getInstance().getTabNameAt(position);
        }

        @Override
        public int getCount() {
            return FavConfig.getInstance().getNumOfTabs();
        }

        @Override
        public Fragment getItem(int position) {
            TabConfig.FavTab curTab = FavConfig.getInstance().getTabAt(position);
            String table = curTab.getTable();
            Fragment customFragment;
            // The friends check comes first, so a friends tab ignores its table value. Otherwise
            // the table is matched against each FAVORITE_TYPES value's toString() in any letter
            // case, and an unmatched table falls back to the events list.
            if (curTab.getTypes()[0] != null &&  curTab.getTypes()[0].equals(FRIEND)) {
                customFragment = AttendeeList_Activity_Fragment.getActivateOrFriendsList(Controller.getInstance());
            }
            else if (table.equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT.toString()))
                customFragment = Favorites_Activity.getFavoritesEventsList_F();
            else if (table.equalsIgnoreCase(UserData.FAVORITE_TYPES.VENUE.toString()))
                customFragment = new Favorites_VenuesList_F();
            else if (table.equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT_TYPE.toString()))
                customFragment = new Favorites_IndexesList_F();
            else if (table.equalsIgnoreCase(UserData.FAVORITE_TYPES.ATTENDEE.toString()))
                customFragment = new Favorites_AttendeesList_F();
            else
                customFragment = Favorites_Activity.getFavoritesEventsList_F();
            Bundle bundle = new Bundle();
            String[] types = curTab.getTypes();
            // The tab's types become the "type" argument read by each list's getCursorLoader;
            // setArguments replaces any bundle a factory method above may have set.
            bundle.putStringArray("type", types);
            customFragment.setArguments(bundle);
            return customFragment;

        }
    }

}
