/*
 * Shows the signed-in user's events in two lists, upcoming and attended. onResume chooses the
 * path: without a sync token it clears both lists and shows AUTH_REQUIRED. When online, it shows
 * the cached list, if any, and then either refreshes an expired token or downloads. When offline,
 * it shows the cache, or FAILED if there is none. A download runs a request on its own thread,
 * configurable by class name; on success the fetch time is stamped, the event ids are stored as
 * "(id,id)" in the PREF_CACHE_MY_EVENTS preference, and the lists are reloaded from the cache
 * tables on the UI thread.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncGetMyEventsRequest;
import com.selbero.azimov.services.SyncRefreshTokenRequest;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple fragment implementing a view showing the user's upcoming events and
 * attended events. Requires a sync token.
 * 
 */
public class MultiEventPickerMyEvents_F extends AbsMultiEventPicker_F {

	/**
	 * Built in customizeAdapters; clearPage and loadCatalogFromCache use them without null checks.
	 */
	private PidCursorAdapter mUpcomingCursorAdapter;
	private PidCursorAdapter mAttendedCursorAdapter;

	/**
	 * Built in init and handed to whichever request class downloadCatalog constructs.
	 */
	private StringRequest.OnStringRequestListener mRequestListener;

	@Override
	protected void initDataset() {
		
		// init must run before the adapters are set up, so that mRequestListener exists before any
		// download.
		init();

		setupAdapters(getActivity());

	}

	@Override
	protected void init() {
		super.init();
		mRequestListener  = new StringRequest.OnStringRequestListener() {

			@Override
			public void onError(String error) {

				if ((!isDetached()) ) {
					final Activity a = getActivity();
					if(a!=null)
					{
						a.runOnUiThread(new Runnable() {
							public void run() {
								// Only a LOADING state turns into FAILED, so a cached list already
								// shown as SUCCESS or EMPTY stays on screen.
								if (mLoadState == State.LOADING) {
									mLoadState = State.FAILED;
									updateStatusIndicator();
								}
							}
						});

					}
				}
			}

			@Override
			public void onSuccess(final String result,final String url) {
				

				Context context = getActivity();
				if(context==null)return;
				
				// The timestamp is stamped before parsing, so a reply that does not parse still
				// counts as fresh, and downloadCatalog skips the next fetch until it expires.
				CacheRecordTable.getInstance(context).updateTimeStamp(url);

				refreshCache(context, result);
				
				if((!isDetached()))
				{
					final Activity a = getActivity();
					if(a!=null)
					{
						a.runOnUiThread(new Runnable() {
							public void run() {
								// Applying the default implementation of loading
								// the catalog from
								// the local cache
								loadCatalogFromCache(a.getApplicationContext());
							}
						});

					}
				}
			}
		};
	}
	
	@Override
	public void customizeAdapters(Context context, MergeAdapter adapter) {
		mUpcomingCursorAdapter = new PidCursorAdapter(context,R.layout.row_2lines, getString(R.string.multievent_picker_upcoming_events), null, onPidClickListener);
		adapter.addAdapter(mUpcomingCursorAdapter);	
		
		mAttendedCursorAdapter = new PidCursorAdapter(context,R.layout.row_2lines, getString(R.string.multievent_picker_attended_events), null, onPidClickListener);
		adapter.addAdapter(mAttendedCursorAdapter);	
	}

	@Override
	public void onResume() {
		super.onResume();
		final String url = getUrl();
		final Context context = getActivity();
		
		// Without a token, stale lists are cleared so events from an earlier session are not
		// shown.
		if(!Sync.containsToken(context)){
			clearPage();
			mLoadState = State.AUTH_REQUIRED;
			updateStatusIndicator();
		} else {		
			if(NetworkUtil.isInternetConnected(context)) {
				if (PrefsGlobal.getInstance(context).contains("PREF_CACHE_MY_EVENTS")) {
					loadCatalogFromCache(context);
				}
				
				// Check the token expiration and refresh when online only
				long tokenExpire = Sync.getTokenExpire(getApplicationContext());
				// The token expiry is compared with the wall-clock time in milliseconds; an
				// expired token is refreshed first, and the download follows only on success.
				if (System.currentTimeMillis() > tokenExpire) {
					refreshToken();
				} else {
					downloadCatalog(url);
				}
			} else {
				if (!PrefsGlobal.getInstance(context).contains("PREF_CACHE_MY_EVENTS")) {
					mLoadState = State.FAILED;
					updateStatusIndicator();
				} else {
					loadCatalogFromCache(context);
				}
			}
		}
	}

	@Override
	public void loadCatalogFromCache(Context context) {
		if(isDetached())return;
		
		if (PrefsGlobal.getInstance(context).contains("PREF_CACHE_MY_EVENTS")) {
			// The "()" default is not reached, because the key's presence was just checked.
			final String pids = PrefsGlobal.getInstance(context).get("PREF_CACHE_MY_EVENTS", "()");
			
			// Upcoming events are sorted by start time ascending; attended events use DESC so the
			// most recent comes first.
			final Cursor c = CachePidTable.getInstance(context).getCachedMyPidsLater(pids, "time_start");
			mUpcomingCursorAdapter.changeCursor(c);
			
			final Cursor a = CachePidTable.getInstance(context).getCachedMyPidsThen(pids, "time_start DESC");
			mAttendedCursorAdapter.changeCursor(a);

			// EMPTY only when both lists are empty. Without the preference, nothing changes,
			// including the load state.
			if (a.getCount() <= 0 && c.getCount() <= 0) {
				mLoadState = State.EMPTY;
			} else {
				mLoadState = State.SUCCESS;
			}
			updateStatusIndicator();
		}
	}

	@Override
	public void refreshCache(Context context, String responseString) {
		// Example: [{"EventID":"12"},{"EventID":"7"}] stores "(12,7)". A reply that does not parse
		// whole, such as an error object, keeps the previous list.
		String pids = "";
		try {
			final JSONArray items = new JSONArray(responseString);
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);
				if (pids.length() > 0)
					pids += ",";
				pids += item.getString("EventID");
			}
		} catch (JSONException e) {
			return;
		}

		// An empty array stores "()".
		PrefsGlobal.getInstance(context).put("PREF_CACHE_MY_EVENTS", "(" + pids + ")");
	}

	@Override
	protected void downloadCatalog(String url) {

		CacheRecordTable crt = CacheRecordTable.getInstance(getActivity());

		// A record that has not expired starts no request and leaves the load state unchanged.
		if (crt.isExpired(url)) {

			// A configured class replaces SyncGetMyEventsRequest and must have a (Context, String,
			// OnStringRequestListener) constructor. If that constructor is missing, the method
			// returns; if construction fails, request stays null and no thread starts.
			final Class<?> cls = Util.getClassFromString(Settings.getString("CONFIG_favorite_sync_getmyevents_class"));
			
			StringRequest request = null;
			
			if(cls==null)
			{
				request = new SyncGetMyEventsRequest(getActivity(), url,  mRequestListener);
			}else
			{
				// Getting Constructor Class
				Constructor<?> sharerConstructor;
				try {
					sharerConstructor = cls.getConstructor(Context.class,
							String.class, StringRequest.OnStringRequestListener.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					request = (StringRequest)sharerConstructor.newInstance(getActivity(), url,  mRequestListener);
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			
			if (request != null) (new Thread(request)).start();
		}
	}

	private void refreshToken() {
		SyncRefreshTokenRequest.run(getActivity(), new OnSyncFinishListener() {
			@Override
			public void onFinish(final boolean success, final int ERROR_CODE) {
				// Skipped when the activity is gone or finishing, so no UI work runs on a dead
				// screen.
				if (getActivity() != null && !getActivity().isFinishing()) {
					Util.runOnUiThread(getActivity(), new Runnable() {
						@Override
						public void run() {
							if (success) {
								downloadCatalog(getUrl());
							} else {
								if (mLoadState == State.LOADING) {
									mLoadState = State.FAILED;
									updateStatusIndicator();
								}
								// A 401 also opens the attendee authentication screen, after the
								// state has been marked FAILED.
								if (ERROR_CODE == 401) {
									startActivity(new Intent(getActivity(), AttendeeAuthentication_Activity.class));
								}
							}
						}
					});
				}
			}
		});
	}

	private void clearPage() {
		mUpcomingCursorAdapter.changeCursor(null);
		mAttendedCursorAdapter.changeCursor(null);
	}

	//
	// Overriding the default implementation
	//

	@Override
	protected String getUrl() {
		return getString(R.string.API_myevents_url);
	}

	@Override
	protected void updateStatusIndicator() {
		// After the base class handles the state, EMPTY also shows the my-events message and hides
		// the button with INVISIBLE, which keeps its space. getString throws IllegalStateException
		// when the fragment is not attached, which is caught here.
		super.updateStatusIndicator();
		try {
			switch (mLoadState) {
			case EMPTY:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				emptyText.setText(getString(R.string.multievent_picker_no_my_event_msg));
				break;
			default:
				break;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
