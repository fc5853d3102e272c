/*
 * Builds the main picker screen as one MergeAdapter, stacked in order: a banner holder, featured
 * events, categories and, depending on two config flags, either nothing, an "all events" button or
 * an inline list of all non-featured events. Banners are first drawn from a cached response, then
 * fetched again on a background thread when online and the cache record has expired, and the
 * holder is redrawn on the UI thread. loadCatalogFromCache fills every adapter from the cache
 * tables and sets EMPTY or SUCCESS. refreshCache writes a catalog response into those tables.
 * Category taps are passed to the hosting activity through the listener captured in onAttach.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Cache;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.MultiEventBanner;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.MultiEventCategory;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple fragment implementing a view showing a banner gallery, a featured
 * catalog, the list of available categories and optionally all events.
 * 
 */
public class MultiEventPickerMain_F extends AbsMultiEventPicker_F {

	protected PidCursorAdapter mFeaturedCursorAdapter;
	protected CategoryCursorAdapter mCategoryCursorAdapter;
	/**
	 * Created only when show_all is on and use_all_button is off; otherwise it stays null, and
	 * loadCatalogFromCache tests the same flags before using it.
	 */
	protected PidCursorAdapter mAllCursorAdapter;
	protected View.OnClickListener onCategoryClickListener;
	
	/**
	 * Set in onAttach; null when the host activity does not implement the interface, and category
	 * taps are then ignored.
	 */
	protected OnCategorySelectedListener mOnCategorySelectedListener;
	
	private static final int REFRESH_INTERVAL_H = 1;
	
	/**
	 * Created only when both show_all and use_all_button are on.
	 */
	private View mAllButton;

	/**
	 * The holder is added to the adapter before any data is known, so the banner always sits at
	 * the top. Cached banners are drawn right away; an empty cache yields an empty list and an
	 * empty holder.
	 */
	protected void customizeBanner(Context context, MergeAdapter adapter) {
		final RelativeLayout bannerHolder = new RelativeLayout(getActivity());
		adapter.addView(bannerHolder);

    	
    	final String url = XomoAPI.buildMultiEventBannerUrl(context, getResources().getString(R.string.cid));
    	
    	// The key is the MD5 of the URL, the same key that loadBanners' onSuccess writes under,
    	// because both build the URL from the same cid.
    	final String cachedResponse = Cache.getString(context, MathUtil.md5(url), false);
    	ArrayList<IBanner> banners = parseBanners(context, cachedResponse);
    	
    	addBannerToHolder(context, bannerHolder, banners, getBannerInterval(cachedResponse), getBannerDuration(cachedResponse));
    	
    	// When offline, or when the cached response is not yet expired, the cached banners stay
    	// and no request is made.
    	if(!NetworkUtil.isInternetConnected(context) || !CacheRecordTable.getInstance(context).isExpired(url)) return;
    	
    	loadBanners(context, bannerHolder);
	}

	@Override
	public void customizeAdapters(final Context context, MergeAdapter adapter) {
		customizeBanner(context, adapter);
		onCategoryClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mOnCategorySelectedListener == null) return;
				// The category comes from the tapped view's tag; a view without one is ignored.
				MultiEventCategory category = (MultiEventCategory) v.getTag();
				if(category == null) return;
				mOnCategorySelectedListener.onCategorySelected(category.getId());
			}
		};
		
		mFeaturedCursorAdapter = new PidCursorAdapter(context,R.layout.row_2lines, getString(R.string.multievent_catalog_header_featured), null, onPidClickListener);
		adapter.addAdapter(mFeaturedCursorAdapter);
		
		mCategoryCursorAdapter = new CategoryCursorAdapter(context,R.layout.row_1line, getString(R.string.multievent_catalog_header_categories), null, onCategoryClickListener);
		adapter.addAdapter(mCategoryCursorAdapter);
		
		// The two flags pick one of three layouts: no all-events section, a single button opening
		// a full list, or an inline list of every non-featured event.
		if(getResources().getBoolean(R.bool.CONFIG_multievent_main_show_all)){
			if(getResources().getBoolean(R.bool.CONFIG_multievent_main_use_all_button)){
				mAllButton = LayoutInflater.from(context).inflate(R.layout.row_1line, null);
				((TextView)mAllButton.findViewById(R.id.title)).setText(R.string.multievent_picker_main_view_all_events_button_text);
				LinearLayout scopeCell = (LinearLayout) mAllButton.findViewById(R.id.header_layout);
		        scopeCell.addView(ViewUtil.MakeSectionHeaderItem.with(context, getString(R.string.multievent_picker_main_view_all_events_header)).prefix("multievent_").getView() ,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				
				ImageView image = (ImageView)mAllButton.findViewById(R.id.thumbnail);
				image.setVisibility(View.VISIBLE);
		        //Create placeholder Drawable
		        Drawable placeholder = Reflect.getResourceDrawable(context, R.drawable.placeholder_generic);
				ImageUtil.populateImageView(getActivity(), image, getString(R.string.server_root) + "/images/icon_all_small.png", placeholder);
				
				adapter.addView(mAllButton);
				//set view invisible
				mAllButton.setVisibility(View.GONE);
				mAllButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
			        	// Category id -1 goes to the category screen along with the sort option
			        	// names, in DATE, DISTANCE, NAME order.
			        	b.putInt(MultiEventPickerCategory_F.EXTRA_CATEGORY, -1);
			        	b.putStringArray("KEY_ARRAY_NAMES", new String[]{
			        			CachePidTable.SORT.DATE.getDisplayName(), 
			        			CachePidTable.SORT.DISTANCE.getDisplayName(), 
			        			CachePidTable.SORT.NAME.getDisplayName()
			        	});
			        	
			        	final Intent intent = new Intent(getActivity(), MultiEventPickerCategory_Activity.class);
			    		intent.putExtras(b);
			    		startActivity(intent);
						
					}
				});	
			} else {
				mAllCursorAdapter = new PidCursorAdapter(context,R.layout.row_2lines, getString(R.string.multievent_picker_main_view_all_events_header), null, onPidClickListener);
				adapter.addAdapter(mAllCursorAdapter);
			}
		}
	}

	
	@Override
	public void refreshCache(Context context, String responseString) {
		// This will handle all the behind the scenes catalog caching requirements
		MultiEventCatalogUtil.refreshCategoryListCache(context, responseString);
		// Categories are refreshed before the pid list, both from the same response string.
		MultiEventCatalogUtil.refreshPidListCache(context, responseString);
	}
	
	@Override
	public void loadCatalogFromCache(Context context) {
		if (isDetached() || !isAdded())
			return;
		// The second argument selects the set: 0 fills the non-featured cursor and 1 fills the
		// featured one.
		final Cursor nonFeaturedPidCursor = CachePidTable.getInstance(context)
                .getCachedPidsAllCategories(context, 0);
		final Cursor featuredPidCursor = CachePidTable.getInstance(context)
                .getCachedPidsAllCategories(context, 1);
		final Cursor categoryCursor = CachePidCategoryTable.getInstance(context)
                .getCachedCategories();
		
		// showsAll counts only when show_all is on. In button mode no adapter keeps the
		// non-featured cursor, so it is closed once its count has been read.
		boolean showsAll = false;
		if(getResources().getBoolean(R.bool.CONFIG_multievent_main_show_all)){
			showsAll = nonFeaturedPidCursor.getCount() > 0;
			if(!getResources().getBoolean(R.bool.CONFIG_multievent_main_use_all_button)){
				mAllCursorAdapter.changeCursor(nonFeaturedPidCursor);
			} else {
				if(nonFeaturedPidCursor.getCount() > 0){
					mAllButton.setVisibility(View.VISIBLE);
				} else {
					mAllButton.setVisibility(View.GONE);
				}
				nonFeaturedPidCursor.close();
			}
		} else {
			nonFeaturedPidCursor.close();
		}
		mFeaturedCursorAdapter.changeCursor(featuredPidCursor);
		mCategoryCursorAdapter.changeCursor(categoryCursor);

		// EMPTY needs all three sources to be empty. For example, with show_all on, 0 featured
		// events, 0 categories and 3 non-featured events still give SUCCESS.
		if (featuredPidCursor.getCount() <= 0 && categoryCursor.getCount() <= 0 && !showsAll) {
			mLoadState = State.EMPTY;
			updateStatusIndicator();
		} else {
			mLoadState = State.SUCCESS;
			updateStatusIndicator();
		}
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the interface is logged and left with a null listener
			// instead of crashing the attach.
			mOnCategorySelectedListener = (OnCategorySelectedListener) activity;
		} catch (ClassCastException e) {
			Logger.e("MultiEventPicker", "Hosting activity needs to implement mOnCategorySelectedListener");
			mOnCategorySelectedListener	= null;
		}
	}
	
	/**
	 * The request runs on a new thread, so any view change is posted back to the UI thread. A
	 * failed request changes nothing on screen.
	 */
	private void loadBanners(final Context c, final RelativeLayout holder) {
		final StringRequest request = new StringRequest(XomoAPI.buildMultiEventBannerUrl(c, getResources().getString(R.string.cid)), new StringRequest.OnStringRequestListener() {
			
			@Override
			public void onError(String error) {
				if (!isDetached()) {
					Activity a = getActivity();
					if (a != null) {
						a.runOnUiThread(new Runnable() {
							public void run() {
							}
						});
					}
				}
			}
			
			@Override
			public void onSuccess(final String result,final String url) {
				Cache.saveString(c, result, MathUtil.md5(url), false);
				// Cache and timestamp are written before the detached check, so the fresh response
				// is kept even when the fragment has gone.
				CacheRecordTable.getInstance(c).updateTimeStamp(url, 60);

				if (!isDetached()) {
					final Activity a = getActivity();
					if (a != null) {
						// Parsing happens on the callback thread; only the holder update is posted
						// to the UI thread.
						final ArrayList<IBanner> banners = parseBanners(a, result);
						a.runOnUiThread(new Runnable() {
							public void run() {
								
								addBannerToHolder(c, holder, banners, getBannerInterval(result), getBannerDuration(result));
							}
						});
					}
				}
			}
		});
		
		(new Thread(request)).start();
	}
	
	/**
	 * Empty or malformed JSON returns an empty list. If a later item is missing a key, the banners
	 * added before it are kept.
	 */
	private ArrayList<IBanner> parseBanners(Context context, String json) {
		final ArrayList<IBanner> banners = new ArrayList<IBanner>();
		
		if(!TextUtils.isEmpty(json)) {
		
			try {
				final JSONObject jo = new JSONObject(json);
				
				JSONArray b = jo.getJSONArray("banners");
				
				for(int i = 0; i < b.length(); i++) {
					IBanner banner = new MultiEventBanner(context, b.getJSONObject(i).getString("img_url"), b.getJSONObject(i).getString("action_link"));
					banners.add(banner);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		
		return banners;
	}
	
	/**
	 * Reads settings.duration_sec, not animation_sec; for example, 5 gives 5000 ms. A missing key
	 * or invalid JSON gives 0.
	 */
	private long getBannerInterval(String json) {
		long interval = 0;
		
		if(!TextUtils.isEmpty(json)) {
			
			try {
				final JSONObject jo = new JSONObject(json);
				
				JSONObject s = jo.getJSONObject("settings");

				interval = (((long)s.getInt("duration_sec")) * 1000);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return interval;
	}
	
	/**
	 * Reads settings.animation_sec and converts it to milliseconds; a missing key or invalid JSON
	 * gives 0.
	 */
	private long getBannerDuration(String json) {
		long duration = 0;
		
		if(!TextUtils.isEmpty(json)) {
			
			try {
				final JSONObject jo = new JSONObject(json);
				
				JSONObject s = jo.getJSONObject("settings");

				duration = (((long)s.getInt("animation_sec")) * 1000);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return duration;
	}
	
	private void addBannerToHolder(Context context, RelativeLayout holder, ArrayList<IBanner> banners, long interval, long duration) {
		// The holder is cleared first, so the network result replaces the cached banners. An empty
		// list leaves the holder empty.
		holder.removeAllViews();
		if(banners.size() > 0) {
	    	AdGallery gallery = new AdGallery(this, banners, interval, duration);
	    	
	    	RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        
	    	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	
	    	holder.addView(gallery, params);
		}
	}
}
