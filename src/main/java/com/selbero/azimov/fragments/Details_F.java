/*
 * Embeds a small, non-interactive venue map in a scrolling details screen; a tap on it expands it
 * to fill the scroll view, and a button shrinks it back. createMapView must run first, because it
 * looks up the scroll view and inflates the map layout that setupMapView and the other methods
 * use. setupMapView creates the map, wires the expand and shrink handlers, and then calls
 * prepareMap. prepareMap picks a center and zoom from the venue, its map region row or stored
 * settings, and then calls showMap, which moves the camera and adds the overlay and markers.
 * Lifecycle callbacks are passed on to the MapView once it exists.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.map.NestedScrollMap;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

public abstract class Details_F extends GenericMap_F {
		
    /**
     * Y offset of the map layout inside the scroll content, taken when the map expands; the scroll
     * view scrolls to it so the map's top meets the viewport's top.
     */
    private int mapTopPadding;
    protected ViewGroup mMapLayout;
    
    /**
     * Stays null when the region row has an empty min or max zoom, or when no region row is found.
     */
    protected Integer mMapZoomMin;
    protected Integer mMapZoomMax;
    /**
     * Null until prepareMap runs; a null center or the pair (0,0) makes isMapValidLatLon false,
     * and showMap then does nothing.
     */
    protected Double mMapCenterLat;
    protected Double mMapCenterLon;
    
    /**
     * prepareMap overwrites this with the region zoom plus its offset, and puts it back to 15 if
     * that sum is 0.
     */
    protected int mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
    
    public static final int DEFAULT_ZOOM_LEVEL = 15;
    private NestedScrollMap mMapView;
    private ScrollView mScrollView;
    
    private GoogleMap.OnMapClickListener onMapClickListener;
    private boolean mIsFullScreen;
    
    /**
     * Needs R.id.scrollView in the activity's layout and must run before setupMapView, which uses
     * mMapView and mScrollView without null checks.
     */
    protected View createMapView() {    	
    	mScrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);
    	mMapLayout  = (ViewGroup) View.inflate(getActivity(), R.layout.details_map, null);	
    	mMapView   	= ((NestedScrollMap) mMapLayout.findViewById(R.id.mapView));
    	
    	return mMapLayout;     	    
    }
 
    protected void setupMapView() {
        // Initialization only runs when no map exists yet; a failure is logged and setup goes on.
        if (mMap == null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception ex) {
                Logger.e("Details_F", ex);
            }
        }
        // A null bundle means no saved map state is restored; onCreate comes before getMap.
        mMapView.onCreate(null);
        mMap = mMapView.getMap();
    	// When getMap returns null, no listeners, camera move or cover removal take place.
    	if (mMap != null) {
	        setUpMap();	        
	        
	        // The embedded map starts with gestures and zoom controls off; they are only turned on
	        // once the map expands.
	        mMap.getUiSettings().setAllGesturesEnabled(false);
	        mMap.getUiSettings().setZoomControlsEnabled(false);
	        
	        final View fullScreenButton = getMapLayout().findViewById(R.id.map_btn_full_screen);
           
	        // a tap on the small map expands it to fill the scroll view
	        onMapClickListener = new GoogleMap.OnMapClickListener() {						
				public void onMapClick(LatLng arg0) {
					mIsFullScreen = true;
					// Example: if the map layout sits 480 px down the scroll content, the view
					// scrolls to y=480 and the map is then sized to the scroll view's width and
					// height, so it fills the viewport.
					mapTopPadding = (int)getMapLayout().getY();
					mScrollView.scrollTo(0, mapTopPadding);
					// The tap listener is removed while the map is expanded so that later taps
					// don't run the expansion again; hideFullScreenMap puts it back.
					mMap.setOnMapClickListener(null);
					mMapView.setLayoutParams(new RelativeLayout.LayoutParams(mScrollView.getWidth(), mScrollView.getHeight()));						
					mMapView.setScrollEnabled(true);
					mMap.getUiSettings().setAllGesturesEnabled(true);
			        mMap.getUiSettings().setZoomControlsEnabled(true);
					fullScreenButton.setVisibility(View.VISIBLE);					
				}
			};
			
            mMap.setOnMapClickListener(onMapClickListener);
            
			fullScreenButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					hideFullScreenMap();
				}
			});
   			   			            				       
		    // The MapView is resumed right after creation; onResume below also passes the event on
		    // to it.
		    mMapView.onResume();
	        
	    	// The camera is placed by prepareMap before showSmoothMap hides the cover.
	    	prepareMap();
	    	showSmoothMap();	    	
    	}    	
    }
    
   
    /**
     * Reads full-screen state from the button's visibility, not from mIsFullScreen; returns false
     * when the layout or the button is missing.
     */
    public boolean isFullScreenMap() {
    	boolean fullScreen = false;
    	
    	ViewGroup mapLayout = getMapLayout();
    	
    	if(mapLayout != null) {
	    	View btnFullScreen = getMapLayout().findViewById(R.id.map_btn_full_screen);
	    	
	    	if(btnFullScreen != null) {
	    		if(btnFullScreen.getVisibility() == View.VISIBLE) {
	    			fullScreen = true;
	    		}
	    		else {
	    			fullScreen = false;
	    		}
	    	}
    	}
    	    	
    	return fullScreen;
    }
    
    public void hideFullScreenMap() {
    	mIsFullScreen = false;		
		ViewGroup mapLayout = getMapLayout();

		if(mapLayout != null) {
			mapLayout.findViewById(R.id.map_btn_full_screen).setVisibility(View.GONE);
			// Gives the map back its width of MATCH_PARENT and the height from
			// R.dimen.details_map_height; mMap must already be set, because it is used without a
			// check.
			mMapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.details_map_height)));
			mMap.getUiSettings().setAllGesturesEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMapView.setScrollEnabled(false);			
			// Puts back the tap-to-expand listener that onMapClick removed.
			mMap.setOnMapClickListener(onMapClickListener);			
		}		
    }
    
	@Override
	protected void refreshMap() {}
	    
	protected ViewGroup getMapLayout() {
		return mMapLayout;
	}
	
    protected void showSmoothMap() {
        final View mapFragmentCover = getMapLayout().findViewById(R.id.mapfragment_cover);
        // The cover fades only outside dialogs on SDK levels below 16: a 600 ms fade starts after
        // a 200 ms delay. In every other case the cover is hidden at once.
        if (!isDialog() && Build.VERSION.SDK_INT < 16) {
           	Util.timerOnUI(
           		getActivity(), 
           		new Runnable() {
					
					public void run() {
	                    AlphaAnimation fade = new AlphaAnimation(1f, 0f);
	                    fade.setDuration(600);
	                    fade.setAnimationListener(new Animation.AnimationListener() {

	                        public void onAnimationStart(Animation arg0) {
	                        }

	                        public void onAnimationEnd(Animation arg0) {
	                            // Without setFillAfter the view goes back to full alpha when the
	                            // animation ends, so it is set to GONE here to keep the cover
	                            // hidden.
	                            mapFragmentCover.setVisibility(View.GONE);
	                        }

	                        public void onAnimationRepeat(Animation arg0) {
	                        }
	                    });
	                    mapFragmentCover.startAnimation(fade);       		
					}
				},
				200
           	);                       
        } else {
            mapFragmentCover.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the camera to the current center and zoom
     * and populates the overlay and venue markers.
     */
    protected void showMap() {
        if (isMapValidLatLon()) {
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMapCenterLat, mMapCenterLon), mMapZoomLevel));
                
                // The overlay URL is looked up by venue serial and then passed on together with
                // that same serial.
                String overlayJSON = MapRegion.getOverlayUrlFromVenueSerial(getActivity(), mVenue.serial());
                
                populateOverlayFromVenueSerial(overlayJSON, mVenue.serial());
                populateVenueMapMarkers();
            }
        }
    }
    
    @Override
    protected long getMapRegionSerial() { return 0; }
    
    /**
     * Gets the map region and sets the properties in this class.
     */
    protected void prepareMap() {;
        // The venue's own coordinates are the first choice for the center.
        mMapCenterLat = mVenue.gpsLat();
        mMapCenterLon = mVenue.gpsLong();

        Cursor c = MapRegion.getMapRegionCursorFromVenueSerial(getActivity(), mVenue.serial());
		if (c != null) {
			// zoom comes from the map region; its center is used only when the venue has no valid position
			if (c.moveToFirst()) {
				// Example: a region zoom of 14 with CONFIG_map_zoom_offset set to 1 gives 15; the
				// offset is 0 when the setting is not set.
				mMapZoomLevel = c.getInt(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.zoom_level")) + Settings.getInt("CONFIG_map_zoom_offset", 0);				
							
				// The region's center is used only if the venue's position is null or (0,0).
				if (!isMapValidLatLon()) {
					mMapCenterLat = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_lat"));
					mMapCenterLon = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_long"));
				}
				String minStr = c.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.min_zoom"));
				// An empty or null string gives null; otherwise the value is parsed and its offset
				// added, so "10" with an offset of -1 gives 9.
				mMapZoomMin = TextUtils.isEmpty(minStr) ? null : Integer.valueOf(Integer.parseInt(minStr) + Settings.getInt("CONFIG_map_zoom_min_offset", 0));
				
				String maxStr = c.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.max_zoom"));
				
				mMapZoomMax = TextUtils.isEmpty(maxStr) ? null : Integer.valueOf(Integer.parseInt(maxStr) + Settings.getInt("CONFIG_map_zoom_max_offset", 0));
			}
			// The cursor is closed whether or not it had a row.
			c.close();
		}
        
        // Last fallback: the stored INFO_gps coordinates. If these are missing they default to
        // (0,0), which still counts as invalid, so showMap skips the camera.
        if (!isMapValidLatLon()) {
            mMapCenterLat = Settings.getDouble("INFO_gps_lat", 0d);
            mMapCenterLon = Settings.getDouble("INFO_gps_long", 0d);
        }
        // A zoom of 0 only comes from the region row, for example zoom 0 with offset 0; it is
        // replaced by 15.
        if (mMapZoomLevel == 0) {
            mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
        }    
        
        showMap();
    }
    
    private boolean isMapValidLatLon() {
    	// A center of exactly (0,0) is treated as missing; the null checks come first so the
    	// unboxing comparison can't throw.
    	return (mMapCenterLat != null) && (mMapCenterLon != null) && !(mMapCenterLat == 0 && mMapCenterLon == 0);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		// The lifecycle forwarding checks for null because mMapView only exists after
		// createMapView.
		if(mMapView != null) {
			mMapView.onResume();
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
		if(mMapView != null) {
			mMapView.onPause();
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
		if(mMapView != null) {
			mMapView.onDestroy();
		}
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
		if(mMapView != null) {
			mMapView.onLowMemory();
		}
    }
}
