/*
 * Builds a tabbed notes screen inside the navigation frame. onCreate reads the tab list from
 * settings, falling back to four default tabs. onCreateView inflates the pager layout, and
 * onViewCreated attaches an adapter whose page count, titles and pages all come from that tab
 * config, then styles the tab strip from theme colors. Each page is a Favorites_NotesList_F that
 * receives its tab's table and type codes as arguments. When an attendee is logged in, notes are
 * synced each time the view is created.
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
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;

// Displays a tab pager of notes based on different tables,
// defaulting to event, event_type, attendee and venue tabs
public class Notes_Activity_Fragment extends Navigation_Activity_Fragment
{
	private ViewPager mViewPager;
	private MyPagerAdapter mAdapter;
	private TabConfig mTabConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Replaces the base class layout with the tab strip pager; mViewPager must be captured
		// here because onViewCreated hands it to the adapter and the tab strip.
		View myView = inflater.inflate(R.layout.fragment_tabstrip_pager, null);
		mViewPager = (ViewPager) myView.findViewById(R.id.view_pager);
		return myView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The default JSON yields four tabs, Schedule, Speaker, Attendee and Venue, each naming an
		// SQL table and a type code, and a CONFIG_note_tabs setting overrides it. mTabConfig must
		// exist before onViewCreated, since the adapter reads it for count and titles.
		JSONArray myArray = Settings.getJSONArray("CONFIG_note_tabs",
			"[{\"tab_name\":\"Schedule\",\"sql_table\":\"event\",\"type\":\"e\"},{\"tab_name\":\"Speaker\",\"sql_table\":\"event_type\",\"type\":\"et\"},{\"tab_name\":\"Attendee\",\"sql_table\":\"attendee\",\"type\":\"a\"},{\"tab_name\":\"Venue\",\"sql_table\":\"venue\",\"type\":\"v\"}]");
		mTabConfig = new TabConfig(myArray);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new MyPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

		// The first matching state wins: selected tabs take the selected color, and the empty
		// state set matches every other tab, so it must come last.
		ColorStateList statesColor = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} }, new int[] {
			Theme.GetColor.with(getApplicationContext()).res(R.color.tabpageindicator_color_selected).getColor(),
			Theme.GetColor.with(getApplicationContext()).res(R.color.tabpageindicator_color_normal).getColor()});

		tabs.setTextColor(statesColor);

		if (CustomFont.CUSTOM_FONT != null)
		{
			tabs.setTypeface(CustomFont.CUSTOM_FONT, Typeface.NORMAL);
		}
		
		tabs.setUnderlineColorResource(R.color.transparent);
		// Converts 5 dp to pixels for the device density.
		tabs.setIndicatorHeight(Util.dpToPixel(getApplicationContext(), 5));
		tabs.setIndicatorColor(Theme.GetColor.with(getActivity()).res(R.color.tabpageindicator_color_selected).getColor());
		tabs.setDividerColorResource(R.color.transparent);
		// Binds after the adapter is set, so the strip can read page titles from it.
		tabs.setViewPager(mViewPager);
		tabs.setBackgroundColor(Theme.GetColor.with(getApplicationContext()).res(
			R.color.sliding_tab_bg).getColor());

		if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext()))
		{
			NoteSyncApi.getInstance().syncNotes(getActivity(), null);
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public class MyPagerAdapter extends FragmentPagerAdapter
	{
		public MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mTabConfig.getTabNameAt(position);
		}

		@Override
		public int getCount()
		{
			return mTabConfig.getNumOfTabs();
		}

		@Override
		public Fragment getItem(int index)
		{
			// FragmentPagerAdapter calls this only when no fragment exists yet for that position;
			// each new page gets a fresh bundle holding its tab's table and type codes.
			Bundle bundle = new Bundle();
			TabConfig.FavTab myTab = mTabConfig.getTabAt(index);
			bundle.putString("sql_table", myTab.getTable());
			bundle.putStringArray("type", myTab.getTypes());
			Fragment curFrag = new Favorites_NotesList_F();
			curFrag.setArguments(bundle);
			return curFrag;
		}
	}
}
