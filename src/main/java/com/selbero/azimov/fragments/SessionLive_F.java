/*
 * Hosts a tabbed pager of live-session pages for the event held by the parent fragment. onCreate
 * builds a SessionLiveWorker from the parent's data object and a shared argument bundle carrying
 * the session id. onCreateView fills the tab list from SessionLiveUtil's JSON tab definitions
 * through addTabs, then attaches the adapter. onViewCreated styles the PagerSlidingTabStrip, binds
 * it to the pager and restores the saved page. The adapter builds each page from its TabInfo,
 * records it by position and hands it the worker; back presses go to the current page, and
 * attendee selections open the attendee details page.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.HasSessionLiveWorker;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.DisableableViewPager;
import com.selbero.azimov.worker.SessionLiveWorker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionLive_F extends Azimov_F implements OnAttendeeSelectedListener, OnBackPressListener {

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private ArrayList<TabInfo> mTabs;
    /**
     * Pages keyed by pager position, filled in instantiateItem and read by onBackPress. Entries
     * are only added or replaced here, never removed.
     */
    private SparseArray<Fragment> mFragmentSparseArray;
    /**
     * Bundle key for the current page index, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private final static String SAVED_TAB = "pager_state";
    /**
     * One worker per instance, created in onCreate. Pages get this instance's worker when they
     * are instantiated.
     */
    private SessionLiveWorker mWorker;
    public static final String KEY_STREAM_ID = "stream_id";
    /**
     * One bundle given to every page as its arguments. It carries the stream id and, when a
     * twitter tab is configured, the hash tag, so a key put here is visible to all pages.
     */
    private Bundle mArgs;

    @Override
    public void onAttendeeSelected(long serial, Integer position) {
        // Only the serial selects the attendee whose details page is opened.
        Attendee.launchDetailsPageFromAttendeeSerial(this, serial);
    }

    @Override
    public boolean onBackPress() {
        // Reads the page at the current position. If it is missing (null call) or is not an
        // OnBackPressListener (failed cast), the catch leaves the result false so the caller
        // handles the back press itself.
        int id = mViewPager.getCurrentItem();
        Fragment frag = mFragmentSparseArray.get(id);
        boolean isHandled = false;
        try {
            isHandled = ((OnBackPressListener) frag).onBackPress();
        } catch (Exception e) {
            // The current page can't handle the back press
        }
        return isHandled;
    }

    public class TabsAdapter extends FragmentStatePagerAdapter {

        private final Context mContext;

        @Override
        public CharSequence getPageTitle(int position) {
            TabInfo info = mTabs.get(position);

            // Tab titles are the "name" values from the JSON tab definitions.
            return info.name;
        }

        public TabsAdapter(Activity activity, FragmentManager fm) {
            super(fm);
            mContext = activity;
        }

        @Override
        public int getCount() {
            // The count follows mTabs, which addTabs fills before setAdapter, so the pager sees
            // every tab on its first query.
            return mTabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment frag = (Fragment) super.instantiateItem(container, position);
            // Recording the page here, rather than in getItem, also covers a page the adapter
            // already holds and returns without calling getItem.
            mFragmentSparseArray.put(position, frag);

            if (frag instanceof HasSessionLiveWorker) {
                ((HasSessionLiveWorker) frag).setSessionLiveWorker(mWorker);
            }

            return frag;
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Fragment.instantiate applies info.args, but the next line replaces them with the
            // shared mArgs, so every page ends up with the same bundle whatever its TabInfo holds.
            Fragment returnFrag = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            returnFrag.setArguments(mArgs);
            return returnFrag;
        }
    }

    /**
     * Immutable description of one tab: its title, the page class to instantiate, and an argument
     * bundle.
     */
    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private final String name;

        TabInfo(String _name, Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
            name = _name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentSparseArray = new SparseArray<Fragment>();

        // The parent fragment must be a DynamicDetails_F whose data object is an Event, or one of
        // these casts throws ClassCastException.
        DataObject dataObject = ((DynamicDetails_F) getParentFragment()).mDataObj;
        mWorker = new SessionLiveWorker((Event) dataObject);

        mArgs = new Bundle();
        mArgs.putString(KEY_STREAM_ID, mWorker.getSessionId());

    }
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        final PagerSlidingTabStrip slidingTabs = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);

        // ColorStateList takes the first matching state set, so selected tabs get the selected
        // colour and the empty set matches every other tab; swapping the two rows would give all
        // tabs the normal colour.
        final ColorStateList statesColor = new ColorStateList(new int[][]{
        new int[]{android.R.attr.state_selected},
        new int[]{}},
                new int[]{Theme.GetColor
                        .with(getApplicationContext()).res(R.color.tabpageindicator_color_selected)
                        .getColor(),
                        Theme.GetColor.with(getApplicationContext())
                                .res(R.color.tabpageindicator_color_normal).getColor()}
        );
        slidingTabs.setTextColor(statesColor);

        final Typeface customfont = CustomFont.CUSTOM_FONT;
        if (customfont != null) {
            slidingTabs.setTypeface(customfont, 0);
        }

        slidingTabs.setUnderlineColorResource(R.color.transparent);
        slidingTabs.setIndicatorHeight(Util.dpToPixel(getApplicationContext(), 5));
        slidingTabs.setIndicatorColor(Theme.GetColor.with(getActivity())
                        .res(R.color.tabpageindicator_color_selected).getColor()
        );
        slidingTabs.setDividerColorResource(R.color.transparent);
        // onCreateView has already set the pager's adapter, which the strip reads to build its tab
        // titles.
        slidingTabs.setViewPager(mViewPager);
        slidingTabs.setBackgroundColor(Theme.GetColor.with(getApplicationContext())
                        .res(R.color.sliding_tab_bg).getColor()
        );


        if (savedInstanceState != null) {
            //takes care of rotation of the screen.
            int currentTab = savedInstanceState.getInt(SAVED_TAB);
            // getInt returns 0 when the key is absent, which selects the first page.
            mViewPager.setCurrentItem(currentTab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sliding_session_live, null);

        mTabs = new ArrayList<TabInfo>();

        // The pager view in this layout must be a DisableableViewPager, or the cast fails.
        mViewPager = (DisableableViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setId(R.id.pager);
        mTabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager());
        // addTabs must run before setAdapter so the adapter's first count includes every tab.
        addTabs();
        mViewPager.setAdapter(mTabsAdapter);

        return rootView;
    }

    private void addTabs() {

        // Starts from the full tab list. When the event has no hash tag, it switches to the list
        // getTabsRemoveType returns for the twitter type.
        JSONArray tabsArray = SessionLiveUtil.getTabs();

        String hashTag = mWorker.getEvent().hashtag();
        if (TextUtils.isEmpty(hashTag)) {
            tabsArray = SessionLiveUtil.getTabsRemoveType(SessionLiveUtil.TYPES.twitter);
        }
        try {
            for (int i = 0; i < tabsArray.length(); i++) {
                // The type is lower-cased and matched to an enum constant name, so "Stream"
                // becomes TYPES.stream. A type that matches no constant makes valueOf throw
                // IllegalArgumentException, which this JSONException catch does not handle.
                SessionLiveUtil.TYPES action = SessionLiveUtil.TYPES.valueOf(
                        tabsArray.getJSONObject(i).getString("type").toLowerCase());
                String name = tabsArray.getJSONObject(i).getString("name");

                // A type with no branch below leaves this null and adds no tab. For the others,
                // only the class is kept; the adapter creates a fresh instance in getItem.
                Fragment customFragment = null;
                if (action.equals(SessionLiveUtil.TYPES.stream)) {
                    customFragment = new SessionLiveStream_F();
                }
                else if (action.equals(SessionLiveUtil.TYPES.polls)) {
                    customFragment = new SessionLivePolls_F();
                }
                else if (action.equals(SessionLiveUtil.TYPES.whos_here)) {
                    customFragment = new SessionLiveRadar_F();
                }
                else if (action.equals(SessionLiveUtil.TYPES.twitter)) {
                    customFragment = new SessionLiveTwitter_F();
                    // The hash tag goes into the shared mArgs, so every page receives it, not only
                    // the twitter page.
                    mArgs.putString("hash_tag", hashTag);
                }

                if (customFragment != null) {
                    addTab(
                        name,
                        customFragment.getClass(),
                        null
                    );
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop; tabs added before it stay.
            e.printStackTrace();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Adds a new tab as specific fragment to the tabs pager.
     */
    public void addTab(String tabName, Class<?> clss, Bundle args) {
        // Tabs appear in the order they are added. They must be added before the adapter is
        // attached, because getCount reads mTabs.
        TabInfo info = new TabInfo(tabName, clss, args);
        mTabs.add(info);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mViewPager is null when the view was never created, and then no index is saved.
        if (mViewPager != null) {
        outState.putInt(SAVED_TAB, mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }
}
