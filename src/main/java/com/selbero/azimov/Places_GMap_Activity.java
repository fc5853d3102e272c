/*
 * Hosts the places map screen: on first creation it applies an optional numeric region from the
 * launching link, then adds the content fragment to the main layout with the intent extras as
 * arguments. On recreation it adds nothing and only hides the footer tab bar on dual-pane
 * landscape screens. The action bar gets a List item that opens either the venue category list or
 * the venue list, depending on whether venue categories exist. New intents carrying a launchParams
 * string are passed to a MapExtended_F in the main layout. Selecting a venue from the contextual
 * search closes the search and tells a Places_F in the main layout to show that venue. The filter
 * fragment reads and writes its checked categories through this activity.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.fragments.Filters_F;
import com.selbero.azimov.fragments.MapExtended_F;
import com.selbero.azimov.fragments.PlacesFilters_F;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.fragments.Places_GMap_Activity_Fragment;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;

import java.util.ArrayList;

@Deprecated
public class Places_GMap_Activity extends Azimov_Activity implements OnVenueSelectedListener, Filters_F.CategoriesListener {

    /**
     * Cache categories filter
     */
    private ArrayList<Long> mPlacesFiltersCategories;

    @Override
    protected boolean hasProgressIndicator() {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
     */
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
	super.onCreateActivity(savedInstanceState);
	
	FragmentTransaction ft = getFragmentTransaction();

	// A null bundle means first creation; when the activity is recreated the fragment manager
	// restores the content fragment itself, so adding it again here would stack a second copy.
	if (savedInstanceState == null) {
	    Uri deepLinkUri = getIntent().getData();
		if (deepLinkUri != null) {
			// For a link such as ...?region=12 the stored current map region becomes 12; a missing
			// or empty parameter leaves it unchanged.
			String mapRegionSerialString = deepLinkUri.getQueryParameter("region");
			if (!TextUtils.isEmpty(mapRegionSerialString)) {
				try {
					int mapRegionSerial = Integer.parseInt(mapRegionSerialString);
					// The region is stored before the content fragment is created, so that
					// fragment is built after the new region is in place.
					MapRegion.setCurrentMapRegionSerial(this, mapRegionSerial);
				} catch (NumberFormatException e) {
					// not a numeric region; keep the current map region
				}
			}
		}
	    Fragment places_f = Places_GMap_Activity_Fragment.getContentFragment();
	    // Arguments are the launching intent's extras as they are, so they can be null when the
	    // intent had no extras.
	    places_f.setArguments(getIntent().getExtras());
	    ft.add(R.id.layout, places_f);
	    
	} else if (getResources().getBoolean(R.bool.dual_pane) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    // A bit tricky way to hide the tabbar on tablets in landscape mode.
	    findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
	}

	// Runs in both branches; on recreation the transaction holds no operations.
	ft.commit();
    }
    
    @Override
    protected boolean enableFooterAds() {
        //Footer ads are disabled in this view
        return false;
    }
    
    /*
     * Launch map filter
     */
    public static void launchMapFilters(final FragmentActivity activity) {
	
	// On screens flagged sw600 the filters open as a dialog fragment over the caller; on smaller
	// screens they open in their own activity.
	if (activity.getResources().getBoolean(R.bool.screen_sw600)) {
	    
	    PlacesFilters_F fragment = new PlacesFilters_F();
	    fragment.show(activity.getSupportFragmentManager(), "dialog");
	    
	} else {
	    
	    Intent intent = new Intent(activity, PlacesFilters_Activity.class);
	    
	    // The title is passed on only when the caller is an Azimov_Activity, since
	    // propagateTitleToChild is defined there.
	    if (activity instanceof Azimov_Activity)
		((Azimov_Activity) activity).propagateTitleToChild(intent);
	    
	    activity.startActivity(intent);
	}
    }
    
    protected void launchVenuesList() {
    	
    	Class classToLaunch;
    	
    	//If we have no venue categories, we skip directly to the venue list
    	if (VenueCategory.isEmpty(getApplicationContext()))  {
    		classToLaunch = VenueList_Activity.class;
    	} else { //If we have venue categories, we go to the category list
    		classToLaunch = VenueCategoryList_Activity.class;
    	}
    	
    	Intent intent = new Intent(this, classToLaunch);
    	
    	// The child activity gets this screen's title through the intent before it starts.
    	propagateTitleToChild(intent);

    	startActivity(intent);
    }
    
    @Override
    public void onNewIntent(Intent intent) {

    	intent.getParcelableExtra("launchParams");
    	
    	// Only a string extra named launchParams is used, and only when the fragment in the main
    	// layout is a MapExtended_F; otherwise the intent just goes to the superclass.
    	if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("launchParams")) {

    		String params =  intent.getExtras().getString("launchParams");
    		
    		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout);
    		
    		if (f != null && f instanceof MapExtended_F) {
    			((MapExtended_F) f).displaySharedPin(params);
    		}
    	}
    	
    	// The superclass handles the intent after the shared pin has been passed on.
    	super.onNewIntent(intent);
    }
    
    @Override
    protected void addActionBarItem(final Menu menu) {
	Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_sort_alphabetically); 
	
	// The sort icon is tinted with the action bar text color before it is set on the menu item.
	Theme.tintDrawableWithColor(this, drawable, R.color.actionbar_textColor);
	
		// The label comes from the settings key SEMANTICS_actionbar_venue_list_text and falls back
		// to List when that key is absent.
		MenuItem listItem = menu.add(Settings.getString("SEMANTICS_actionbar_venue_list_text", "List")) 
			.setIcon(drawable)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						launchVenuesList();
	
						return true;
					}
				});                       
		
		
		
		// The item is always shown in the action bar; the config flag only decides whether its
		// text appears next to the icon.
		if (Settings.getBoolean("CONFIG_actionbar_show_venue_list_text", false)) { 
			MenuItemCompat.setShowAsAction(listItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT); 
		} else { 
			MenuItemCompat.setShowAsAction(listItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS); 
		}

	// The superclass adds its own items after the List item.
	super.addActionBarItem(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	item.getItemId();

	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVenueSelected(long venueSerial, Integer listPosition) {
	
	// Works only while the contextual search item exists: it collapses the search view, removes
	// the search fragment from the top layout and then hands the venue serial, narrowed to int, to
	// a Places_F in the main layout.
	if (mContextualSearchItem != null) {
	    MenuItemCompat.collapseActionView(mContextualSearchItem);
	    Fragment search = getSupportFragmentManager().findFragmentById(R.id.layout_top);
	    getSupportFragmentManager().beginTransaction().remove(search).commit();
	    Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout);

	    if (f != null && f instanceof Places_F)
		((Places_F)f).showVenueFromSearch((int)venueSerial);
	}
    }

    @Override
    public void setCategories(ArrayList<Long> userCheckedCategories) {
	// Keeps the caller's list reference as given; getCategories returns that same list.
	mPlacesFiltersCategories = userCheckedCategories;
    }

    @Override
    public ArrayList<Long> getCategories() {
	return mPlacesFiltersCategories;
    }


}
