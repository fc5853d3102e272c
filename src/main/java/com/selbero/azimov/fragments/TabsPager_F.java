package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.TabsAdapter;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.util.Util;

/**
 * Hosts one pager tab per name in KEY_ARRAY_NAMES and forwards item selections to the parent
 * fragment.
 */
public abstract class TabsPager_F extends AzimovDialog_F implements OnEventSelectedListener,
        OnIndexSelectedListener,
        OnVenueSelectedListener,
        OnAttendeeSelectedListener {

    private final String TAG = "TabsPager_F";

    private final String TAB_TAG = "tab";

    private OnEventSelectedListener mOnEventSelectedListener;
    private OnIndexSelectedListener mOnIndexSelectedListener;
    private OnVenueSelectedListener mOnVenueSelectedListener;
    private OnAttendeeSelectedListener mOnAttendeeSelectedListener;
    /**
     * The {@link android.widget.TabHost} holding the tab indicators.
     */
    protected TabHost mTabHost;
    /**
     * A {@link ViewPager} for swiping between tabs.
     */
    ViewPager mViewPager;
    /**
     * A {@link TabsAdapter} instance.
     */
    TabsAdapter mTabsAdapter;
    /**
     * A {@code static} {@link java.lang.String} value for holding
     * the names of the tabs.
     */
    public static final String KEY_ARRAY_NAMES = "KEY_ARRAY_NAMES";
    /**
     * A {@code static} {@link java.lang.String} value for holding
     * the {@link android.os.Bundle} of arguments to pass to the
     * {@link android.support.v4.app.Fragment}.
     */
    public static final String KEY_FRAGMENT_ARGS = "KEY_FRAGMENT_ARGS";
    /**
     * A {@code static} {@link java.lang.String} value for holding
     * the name of the {@link android.support.v4.app.Fragment} for each
     * {@link android.support.v4.app.Fragment}.
     * <p>
     * We only have one, as the {@link #KEY_ARRAY_NAMES} array values
     * will be passed in and used as the tags, no need here.
     */
    public static final String KEY_FRAGMENT_NAME = "KEY_FRAGMENT_NAME";
    /**
     * A {@code static} {@link java.lang.String} value for holding
     * the position of the tab to select initially.
     */
    public static final String KEY_SELECTED_TAB_POSITION = "KEY_SELECTED_TAB_POSITION";

    private String mCurrentTabTag;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each cast is tried on its own, so a parent that implements only some of the interfaces
        // still gets those callbacks. A failed cast is logged and leaves that listener null.
        try {
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), getParentFragment().getClass().getName()
                    + " must implement OnEventSelectedListener");
        }
        try {
            mOnIndexSelectedListener = (OnIndexSelectedListener) getParentFragment();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), getParentFragment().getClass().getName()
                    + " must implement OnEventSelectedListener");
        }
        try {
            mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), getParentFragment().getClass().getName()
                    + " must implement OnEventSelectedListener");
        }
        try {
            mOnAttendeeSelectedListener = (OnAttendeeSelectedListener) getParentFragment();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), getParentFragment().getClass().getName()
                    + " must implement OnAttendeeSelectedListener");
        }
    }

    @Override
    public void onEventSelected(long eventSerial, Integer position, Bundle args) {
        // The call goes to the listener cast in onViewCreated.
        mOnEventSelectedListener.onEventSelected(eventSerial, position, args);
    }

    @Override
    public void onIndexSelected(long indexSerial, Integer position) {
        mOnIndexSelectedListener.onIndexSelected(indexSerial, position);
    }

    @Override
    public void onVenueSelected(long serial, Integer position) {
        mOnVenueSelectedListener.onVenueSelected(serial, position);
    }

    @Override
    public void onAttendeeSelected(long serial, Integer position) {
        mOnAttendeeSelectedListener.onAttendeeSelected(serial, position);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Get the TabHost object
        mTabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        // Setup TabHost
        mTabHost.setup();
        // Get the ViewPager object
        mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        // Create the adapter
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager) {
            @Override
            public Fragment getItem(int position) {
                // A fragment from the subclass takes priority. Null falls back to the adapter's
                // default, built from the KEY_FRAGMENT_NAME class and KEY_FRAGMENT_ARGS.
                Fragment fragment = TabsPager_F.this.getCustomFragmentInstance(position);
                fragment = (fragment == null) ? super.getItem(position) : fragment;
                return fragment;
            }

            @Override
            public void onTabChanged(String tabId) {
                // The subclass hook runs before the adapter's own tab handling and gets the
                // TabHost index rather than the tab id.
                TabsPager_F.this.onTabChanged(TabsPager_F.this.mTabHost.getCurrentTab());
                super.onTabChanged(tabId);
            }
        };
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(KEY_ARRAY_NAMES)) {
                // Our names
                final String[] tab_names = args.getStringArray(KEY_ARRAY_NAMES);
                // Class to fragment instance
                final Class<?> clss = Util.getClassFromString(args.getString(KEY_FRAGMENT_NAME));
                // Arguments
                final Bundle fragment_args = args.getBundle(KEY_FRAGMENT_ARGS);
                // Add all our tabs and their related fragments
                for (int i = 0; i < tab_names.length; i++) {
                    // If we need to do anything with this view, presumably set some properties
                    View tab_view = getTabView(i + 1);
                    TextView title = (TextView) tab_view.findViewById(R.id.title);
                    title.setText(tab_names[i]);
                    // Add the tab
                    mTabsAdapter.addTab(mTabHost.newTabSpec(tab_names[i]).setIndicator(tab_view), clss, fragment_args);
                }
                // Restore order: a tag kept from onDestroyView when only the view was rebuilt,
                // then saved state, then the requested start position.
                if (mCurrentTabTag != null) {
                    mTabHost.setCurrentTabByTag(mCurrentTabTag);
                }else if (savedInstanceState != null) {
                    mTabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_TAG));
                } else if (args.containsKey(KEY_SELECTED_TAB_POSITION)) {
                    // Select the tab requested in the arguments
                    mTabHost.setCurrentTab(args.getInt(KEY_SELECTED_TAB_POSITION));
                }
            }
        }
    }

    /**
     * A method to allow sub-classes to modify the {@link android.view.View}, such as setting
     * the background, icon, etc, when adding tabs.
     *
     * @param index_start_one the index of which tab we are inflating, the first
     *                        tab will be index one.
     * @return the created {@link android.view.View}
     */
    protected View getTabView(int index_start_one) {
        return View.inflate(getActivity(), R.layout.tab_view, null);
    }

    public Fragment getCurrentFragment() {
        return getFragmentByPosition(mTabHost.getCurrentTab());
    }

    public Fragment getFragmentByPosition(int position) {
        // Pages are found by the tag from makeFragmentName, using the pager's view id and the
        // position.
        return getChildFragmentManager().findFragmentByTag(makeFragmentName(mViewPager.getId(), position));
    }

    public void replaceCurrentFragment(Fragment newFragment, boolean addToBackStack) {
        replaceFragment(newFragment, mTabHost.getCurrentTab(), addToBackStack);
    }

    /**
     * The fragment at the position must already exist, because its container id is where the new
     * fragment is placed.
     */
    public void replaceFragment(Fragment newFragment, int position, boolean addToBackStack) {
        // Begin edit
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // Replace fragment
        fragmentTransaction.replace(getFragmentByPosition(position).getId(), newFragment);
        fragmentTransaction.commit();
        // Update the adapter
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds tags of the form FragmentPagerAdapter gives its pages. For example, view id 7 and
     * index 2 give "android:switcher:7:2".
     */
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * A method that allows sub-classes of {@link com.selbero.azimov.fragments.TabsPager_F}
     * to retrieve an instance of a {@link android.support.v4.app.Fragment} for the specified
     * tab index. If the sub-classes returns {@code null} we will use the default instance
     * of the type stored as a {@code String} in the {@link android.os.Bundle} of arguments
     * with the {@link #KEY_FRAGMENT_NAME}.
     *
     * @param position the position or index of the requested tab.
     * @return the {@link android.support.v4.app.Fragment} instance or,
     *         {@code null}.
     */
    protected abstract Fragment getCustomFragmentInstance(int position);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTabHost is null until initDataset has run.
        if (mTabHost != null) {
            // Add the last tab to the bundle
            outState.putString(TAB_TAG, mTabHost.getCurrentTabTag());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTabHost != null) {
            // Keeps the tab while the fragment outlives its view, so initDataset can select it
            // again.
            mCurrentTabTag = mTabHost.getCurrentTabTag();
        }
    }

    protected void onTabChanged(int position) {
        // Do nothing
    }

    public void setCurrentItem(int item) {
        // This is ignored before the pager is set up.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
    }
}
