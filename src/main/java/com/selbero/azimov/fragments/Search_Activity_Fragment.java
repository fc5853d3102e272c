/*
 * Builds the search screen as a child-fragment container. When its view is created, it adds a
 * search bar to the top bar. The main area gets either a pager with one tab per top filter name,
 * when that setting is on, or a plain Search_List_F. The search bar takes its placeholder from
 * settings, falling back to the search_hint string, and receives this fragment as its creator.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Search_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.TopFilter;

public class Search_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Pushes a fresh instance through Navigation_Activity.addFragment, so every call adds a new
     * search screen.
     */
    public static void launchSearch(FragmentActivity a) {
        Search_Activity_Fragment myFrag = new Search_Activity_Fragment();
        Navigation_Activity.addFragment(a, myFrag);
    }

    /**
     * Empty override that does not call super, so this screen adds no options menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After re-creation the child fragment manager restores its own children, so adding again
        // would stack a second bar and list; a fragment already in the main layout means setup is
        // done.
        if (getChildFragmentManager().findFragmentById(R.id.layout) != null) {
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // add the search bar fragment on top
        Search_Bar_F searchBarFragment =
                Search_Bar_F.getInstance(Settings.getString("SEMANTICS_search_placeholder", getString(R.string.search_hint)), this);
        ft.add(R.id.layout_topbar1, searchBarFragment);
        if (Settings.getBoolean("CONFIG_enable_search_topfilters", false)) {
            TabsPager_F tabsPager_f = new Search_Activity.TopFiltersPager_F();
            Bundle b = new Bundle();
            // one tab per top filter name
            String[] topFilterNames = TopFilter.getTopFilterNames(getApplicationContext(), true);
            b.putStringArray("KEY_ARRAY_NAMES", topFilterNames);
            tabsPager_f.setArguments(b);
            ft.add(R.id.layout, tabsPager_f);
        } else {
            // add the search list fragment
            ft.add(R.id.layout, new Search_List_F());
        }
        // One commit adds the bar and the content together.
        ft.commit();
    }
}
