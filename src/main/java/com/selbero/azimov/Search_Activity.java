package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.Search_Bar_F;
import com.selbero.azimov.fragments.Search_List_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.model.TopFilter;

/**
 * Provides search results for all the possible item types.
 * Contains either a tab fragment with top filters, or a single search list
 */
@Deprecated
public class Search_Activity extends DualPane_Activity {
	
	
	/**
	 * Resolves the class named by R.string.search_activity_class and falls back to Search_Activity
	 * when the string is empty or the class cannot be loaded.
	 */
	public static void launchSearch(FragmentActivity activity){
		
		Class<?> searchActivity = Search_Activity.class;
		// a custom search activity class may be configured in resources
		
		String customSearchActivityClassName = activity.getString(R.string.search_activity_class);
		// An empty resource string keeps the default class; a name that cannot be found only
		// prints a stack trace.
		if(customSearchActivityClassName.length() > 0){
			try {
				searchActivity = Class.forName(customSearchActivityClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		Navigation_Activity.addFragment(activity, searchActivity);
	}
	
	@Override
    public void onCreateActivity(Bundle bundle){
    	super.onCreateActivity(bundle);
        
        // Fragments are added only on first creation, because on recreation the fragment manager
        // restores them and adding again would duplicate them.
        if(bundle == null){
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Search_Bar_F searchBarFragment = Search_Bar_F.getInstance(
            		// check semantics to show custom search text if present
                    Settings.getString("SEMANTICS_search_placeholder", getString(R.string.search_hint)),
                    null
            );
            ft.add(R.id.layout_topbar1, searchBarFragment);
            
            // Defaults to a single search list; the pager is used only when the setting is
            // explicitly true.
            if(Settings.getBoolean("CONFIG_enable_search_topfilters", false)){
            	   // create the pager with top filters
            	TopFiltersPager_F pagerFragment = new TopFiltersPager_F();
        		Bundle args = new Bundle();
        		
        		// The tab names go to the pager as its arguments under "KEY_ARRAY_NAMES".
        		String[] topFilterNames = TopFilter.getTopFilterNames(this, true);
             	
        		args.putStringArray("KEY_ARRAY_NAMES", topFilterNames);
        		pagerFragment.setArguments(args);
        		
        		ft.add(R.id.layout, pagerFragment);
            } else {
            	ft.add(R.id.layout, new Search_List_F());
            }
            
            ft.commit();
        }
    }

	/**
	 * Provide pager with top filters 
	 *
	 */
	public static class TopFiltersPager_F extends TabsPager_F {
		
		@Override
		protected Fragment getCustomFragmentInstance(int position) {
			// Tab 0 passes -1 rather than 0; every other tab passes its own position, so tab 2
			// passes 2.
			return Search_List_F.getInstance( position == 0 ? -1 : position);
		}

	}
}
