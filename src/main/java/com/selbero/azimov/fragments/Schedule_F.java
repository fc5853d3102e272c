/*
 * Fragment that lists the events for one selected day in a single list, built by merging countdown
 * banners, an optional ad-gallery spacer, an empty-state row and the event cursor adapter.
 * onActivityCreated copies the fragment arguments into fields. initDataset builds the adapters and
 * starts launchScheduleLoader. That method builds the query Bundle on a background AsyncTask
 * through prepareScheduleLoader and then restarts loader 0. onCreateLoader turns that Bundle into
 * a SqlCursorLoader, and onLoadFinished toggles the empty row and scrolls to the current time.
 * CalendarFromTo computes the from/to window that both the event query and the countdown banners
 * use.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.CountdownBanner;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.StringUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements the location listener so that mLocation holds the latest fix while the fragment is
 * resumed; onCreateLoader reads it when it builds the next query.
 */
public final class Schedule_F extends DualPaneEventList_F implements AzimovLocationManager.OnLocationChangedListener {

  /**
   * Fragment argument keys read in onActivityCreated.
   */
  public static final String DISABLE_FILTERS = "com.selbero.azimov.fragment.Schedule_F.DISABLE_FILTERS";
  public static final String TOP_FILTER_SERIAL_IN = "com.selbero.azimov.fragment.Schedule_F.TOP_FILTER_SERIAL_IN";
  public static final String SELECTED_DAY = "com.selbero.azimov.fragment.Schedule_F.SELECTED_DAY";
  private static final String TAG = "Schedule_F";
  /**
   * Keys of the Bundle passed from prepareScheduleLoader to onCreateLoader; the last three are
   * written only when filters are enabled.
   */
  public static final String LOADER_ARG_FROM = "LOADER_ARG_FROM";
  public static final String LOADER_ARG_TO = "LOADER_ARG_TO";
  public static final String LOADER_ARG_TOPFILTER = "LOADER_ARG_TOPFILTER";
  public static final String LOADER_ARG_TOPFILTER_IN = "LOADER_ARG_TOPFILTER_IN";
  public static final String LOADER_ARG_CATEGORIES = "LOADER_ARG_CATEGORIES";
  public static final String LOADER_ARG_PROXIMITY = "LOADER_ARG_PROXIMITY";
  public static final String LOADER_ARG_FRIENDS_FILTER_ON = "LOADER_ARG_FRIENDS_FILTER_ON";
  /**
   * Null means the top filter the user selected is looked up each time the loader arguments are
   * prepared.
   */
  private Integer mTopFilterSerial;
  private String mTopFilterSerialIN;
  private boolean mDisableFilters;
  /**
   * A value of zero or less means CalendarFromTo keeps the day chosen through DaySelectorUtil,
   * because setDay ignores non-positive values.
   */
  private long mSelectedDay;
  /**
   * First visible list position seen by the previous onScroll call; the quick-return logic
   * compares it with the new one to find the scroll direction.
   */
  private int mLastScrollTopPos;
  private ArrayAdapter<CountdownBanner> mCountdownBannerAdapter;
  /**
   * Stays null until onResume or onRefreshListToday runs with the proximity filter active.
   */
  private Location mLocation = null;
  private AzimovLocationManager mLocManager;
  private WhatsOnEmptyViewAdapter mEmptyViewAdapter;

  /**
   * Builds the loader arguments for the schedule query, or returns null when
   * the activity is gone or no valid day is selected.
   */
  public static Bundle prepareScheduleLoader(FragmentActivity activity, boolean disableFilters, Integer topFilterSerial,
      String topFilterSerialIN, long selectedDay) {

    // sanity check
    if (activity == null || activity.isFinishing()) {
      return null;

    }

    // setDay must run before invoke, because invoke reads the selected day to compute the window.
    CalendarFromTo calendarFromTo = new CalendarFromTo(activity, disableFilters).setDay(selectedDay).invoke();

    if (!calendarFromTo.isValid()) {
      return null;

    }

    Calendar fromCal = calendarFromTo.getFromCal();
    Calendar toCal = calendarFromTo.getToCal();

    // A serial passed in through the arguments wins; otherwise the current user choice is used.
    if (topFilterSerial != null) {
      // fixed filter
    } else {
      // user selected top filter
      topFilterSerial = TopFilter.getSelected(activity) ;
    }

    // The set of category ids becomes a comma-separated string for the query, for example {3, 7}
    // becomes "3,7".
    Set<Long> selectedCategoriesArrayList = EventCategory.getSelected(activity);
    String selectedCategories = TextUtils.join(",", selectedCategoriesArrayList);

    double proximity = Proximity.getSelected(activity);
    boolean isFriendFilterOn = ShareMySchedule.isFilterOn(activity);

    Bundle args = new Bundle();
    args.putLong(LOADER_ARG_FROM, fromCal.getTime().getTime());

    if (toCal != null)
      args.putLong(LOADER_ARG_TO, toCal.getTime().getTime());

    args.putInt(LOADER_ARG_TOPFILTER, topFilterSerial);
    args.putString(LOADER_ARG_TOPFILTER_IN, topFilterSerialIN);

    // With filters disabled these keys are left out, so onCreateLoader reads the Bundle defaults:
    // null categories, proximity 0.0 and friends filter false.
    if (!disableFilters) {
      args.putString(LOADER_ARG_CATEGORIES, selectedCategories);
      args.putDouble(LOADER_ARG_PROXIMITY, proximity);
      args.putBoolean(LOADER_ARG_FRIENDS_FILTER_ON, isFriendFilterOn);

    }

    return args;

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
    return inflater.inflate(R.layout.fragment_schedule, container, false);
  }

  /**
   * Left empty so that list show/hide requests, including the one launchScheduleLoader makes,
   * change nothing and the list stays visible while it reloads.
   */
  @Override
  public void setListShown(boolean shown) {
  }

  @Override
  public void setListShownNoAnimation(boolean shown) {
    
  }

  @Override
  public void onPause() {
    // Removing the listener here pairs with adding it in onResume, so no updates reach the
    // fragment while it is paused; mLocation keeps its last value.
    super.onPause();
    // Cleanup GPS
    //
    if (mLocManager != null)
      mLocManager.removeOnLocationChangedListener(this);

  }


  @Override
  public void onResume() {
    super.onResume();

    // start the location updates if it is proximity based
    //
    if (Proximity.isActive(getActivity()
        .getApplicationContext())) {
      mLocManager = AzimovLocationManager.getInstance(getActivity().getApplicationContext());
      mLocation = mLocManager.getLastLocation();
      mLocManager.addOnLocationChangedListener(this);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    // grab arguments and store them
    Bundle arguments = getArguments();
    // A numeric top-filter serial takes precedence over a lookup by name. The fields are filled
    // before super.onActivityCreated so the base class setup sees them.
    if (arguments != null) {
      if (arguments.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
        mTopFilterSerial = arguments.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
      } else if (arguments.containsKey("com.selbero.azimov.model.TopFilter.KEY_NAME")) {
        mTopFilterSerial = TopFilter.getTopFilterSerialByName(getActivity().getApplicationContext(), arguments.getString("com.selbero.azimov.model.TopFilter.KEY_NAME"));
      }
      if (arguments.containsKey(TOP_FILTER_SERIAL_IN)) {
        mTopFilterSerialIN = arguments.getString(TOP_FILTER_SERIAL_IN);

      }
      if (arguments.containsKey(DISABLE_FILTERS)) {
        mDisableFilters = arguments.getBoolean(DISABLE_FILTERS);

      }
      if (arguments.containsKey(SELECTED_DAY)) {
        mSelectedDay = arguments.getLong(SELECTED_DAY);

      }

    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public boolean registerBusProviderOnCreateOnDestroy() {
    return true;
  }

  @Subscribe
  public void onFavoriteChanged(
      UserData.OnFavoriteChanged onFavoriteChanged) {
    // Events carry the posting fragment's hashCode, so changes this fragment made itself are
    // skipped; only event-type favourites are handled.
    if (hashCode() != onFavoriteChanged.fragmentHashCode) { // don't react to our own
      // events
      if (onFavoriteChanged.objectType.equals("event")) {

        if (onFavoriteChanged.allChanged)
          mAdapter.notifyDataSetChanged();
        else {

          // The count is the last visible position minus the first, so the loop runs one extra
          // time. For positions 4 to 9, visibleCount is 5 and i covers children 0 to 5, all six
          // on-screen rows.
          int visibleCount = getListView().getLastVisiblePosition() - getListView().getFirstVisiblePosition();
          for (int i = 0; i <= visibleCount; i++) {
            View eventView = getListView().getChildAt(i);

            if (eventView != null) {
              Event event = EventAdapter.getEventFromViewTag(eventView);

              if (event != null) {
                // Only the row for the changed event gets its favourite button reconfigured, and
                // the scan stops at the first match, so there is no full adapter refresh.
                if (event.serial() == onFavoriteChanged.objectSerial) {
                  ViewUtil.configureFavButton(eventView, event, Schedule_F.this);
                  break;
                }

              }
            }
          }
          // for

        } // if

      } // if

    } // if
  }

  @Subscribe
  public void onRegistrationStateChanged(
      RegistrationSession.OnRegistrationStateChanged onRegistrationStateChanged) {
    // Redraws the rows so they show the new registration state without requerying.
    mAdapter.notifyDataSetChanged();
  }
  
  @Subscribe
  public void onEventbriteSynced(EventbriteApi.OnEventbriteSynced onEventbriteSynced) {
    // Redraws the rows after an Eventbrite sync without restarting the loader.
    mAdapter.notifyDataSetChanged();
  }

  @Override
  protected void initListView() {
    super.initListView();
    getListView().setDividerHeight(0);

  }

  @Override
  public void initDataset() {
    initGA();
    initSchedule();

    View more = getActivity().findViewById(R.id.layout_right);
    // The right pane counts as open only on dual-pane layouts when layout_right exists and is
    // visible.
    Boolean isOpen = getResources().getBoolean(R.bool.dual_pane) && more != null && more.getVisibility() == View.VISIBLE;
    // On dual-pane layouts the saved position is restored; the row is marked checked only while
    // the detail pane is not showing.
    if (mCurCheckPosition >= 0 && getResources().getBoolean(R.bool.dual_pane)) {
      getListView().setSelection(mCurCheckPosition);
      if (!isOpen)
        getListView().setItemChecked(mCurCheckPosition, true);

    }

  }

  private void showEvent(int serial, int mCurCheckPosition) {
    if (mOnEventSelectedListener != null) {
      mOnEventSelectedListener.onEventSelected(serial, mCurCheckPosition, null);
    }
  }

  private void initSchedule() {
    // The cursor starts out null; the adapter is filled when the loader delivers its cursor.
    mAdapter = EventAdapter.newInstance(this, null, mOnItemClickListener, mGAPageUri);

    // Adapter order is countdown banners, the ad spacer (when there are ads), the empty-state row,
    // then events. onLoadFinished relies on everything before the events to compute its offset.
    MergeAdapter mergeAdapter = new MergeAdapter();

    // set up the live show countdowns
    ArrayList<CountdownBanner> countdownBanners = new ArrayList<CountdownBanner>();
    // Resource ids are 0 because getView is overridden; each banner builds its own view and
    // convertView is not reused.
    mCountdownBannerAdapter = new ArrayAdapter<CountdownBanner>(getApplicationContext(), 0, 0, countdownBanners) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        CountdownBanner countdownBanner = getItem(position);
        return countdownBanner.getView(parent.getContext());
      }
    };
    mergeAdapter.addAdapter(mCountdownBannerAdapter);

    updateCountdownBanners();

    // ads
    //
    final ArrayList<IBanner> banners = Ad.getBanners(getApplicationContext());
    // The ad gallery and quick-return bar are set up only when there is at least one banner. The
    // duration setting is in seconds and is converted to milliseconds, so the 5.0 default becomes
    // 5000.
    if (banners.size() > 0) {
      final AdGallery myGallery = new AdGallery(this, banners,
          (int) (Settings.getDouble("CONFIG_whatson_banner_duration_sec", Double.valueOf(5.0)) * 1000));
      final ViewAdapter adapter = new ViewAdapter(getApplicationContext());

      // The gallery sits in quick_return_bar over the list, so a blank list row of the same height
      // keeps the first items from being hidden under it.
      addGalleryDummySpace(myGallery, adapter);

      mergeAdapter.addAdapter(adapter);

      final FrameLayout myFrame = (FrameLayout) getView().findViewById(R.id.quick_return_bar);
      myGallery.setVisibility(View.VISIBLE);
      myFrame.addView(myGallery);
      myFrame.setVisibility(View.VISIBLE);

      final Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_out_top);

      // Setting the frame to INVISIBLE when the slide-out ends keeps the bar hidden after the
      // animation finishes.
      hideAnimation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          myFrame.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });



      // quick return style
      getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

        // True while the ad bar is shown, so each direction change starts only one animation.
        boolean isUp = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

          // Direction comes from the change in first visible position. Going from 5 to 3 gives -2,
          // meaning up: the bar slides in, the gallery timer restarts and an impression is
          // tracked. Going from 3 to 5 hides the bar and pauses the timer. No change does nothing.
          if (firstVisibleItem - mLastScrollTopPos < 0) {
            // scrolling up
            //
            if (!isUp) {
              myFrame.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_in_top));
              myFrame.setVisibility(View.VISIBLE);
              myGallery.startTimer();
              myGallery.trackImpression();
              isUp = true;
            }
          } else
            if (firstVisibleItem - mLastScrollTopPos > 0) {
              // scrolling down
              //
              if (isUp) {
                isUp = false;
                myFrame.startAnimation(hideAnimation);
                myGallery.pauseTimer();
              }
            }
          mLastScrollTopPos = firstVisibleItem;

        }
      });
    }

    // Starts hidden; toggleEmptyView shows it once a load returns no rows.
    mEmptyViewAdapter = new WhatsOnEmptyViewAdapter();
    mEmptyViewAdapter.hide();

    mergeAdapter.addAdapter(mEmptyViewAdapter);
    mergeAdapter.addAdapter(mAdapter);

    setListAdapter(mergeAdapter);

    // Runs after the adapters are attached, so the cursor delivered to onLoadFinished has a list
    // to fill.
    launchScheduleLoader();
  }

  /**
   * Sizing waits for a pre-draw pass, because the gallery height is known only after layout.
   */
  private void addGalleryDummySpace(final AdGallery myGallery, final ViewAdapter adapter) {
    // add a dummy first item to the adapter that fills the space behind the
    // gallery on the list
    // we do this on the predraw listener because we need the gallery laid out
    myGallery.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        int height = myGallery.getHeight();
        // Any previous spacer is replaced with one exactly as tall as the gallery. If the height
        // is still 0, the method runs again after the first image has downloaded, which registers
        // a new pre-draw listener.
        if (height > 0) {
          View v = new View(Schedule_F.this.getActivity());
          v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

          adapter.removeAllView();
          adapter.addLayoutView(v);

        } else {

          myGallery.setOnFirstImageDownloadedListener(new Runnable() {

            @Override
            public void run() {
              addGalleryDummySpace(myGallery, adapter);
            }
          });

        }

        // The listener removes itself so it runs once. Returning false cancels this draw pass, so
        // the frame is drawn again with the spacer in place.
        myGallery.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
      }
    });
  }

  /**
   * Uses the same window as the event query. If no valid day exists the current banners are left
   * as they are; otherwise only banners whose disable time is still later than the adjusted
   * current time are kept.
   */
  protected void updateCountdownBanners() {
    CalendarFromTo calendarFromTo = new CalendarFromTo(getActivity(), mDisableFilters).setDay(mSelectedDay).invoke();

    if (!calendarFromTo.isValid()) {
      return;

    }

    Calendar fromCal = calendarFromTo.getFromCal();
    Calendar toCal = calendarFromTo.getToCal();

    this.mCountdownBannerAdapter.clear();
    for (CountdownBanner countdownBanner : CountdownBanner.getCountdownBanners(getActivity(), fromCal, toCal)) {
      if (countdownBanner.countdown_disable_time()
          .getTime() > DateUtil.currentTimeMillisAdjusted(getActivity())) {
        mCountdownBannerAdapter.add(countdownBanner);
      }
    }

    mCountdownBannerAdapter.notifyDataSetChanged();

  }

  @Subscribe
  public void onRefreshListToday(
      Schedule_Activity.RefreshListToday refreshListToday) {

    // Starts location tracking if proximity has become active and no fix is held yet, then
    // refreshes both the banners and the query.
    if (Proximity.isActive(getActivity()
        .getApplicationContext()) && mLocation == null) {
      mLocManager = AzimovLocationManager.getInstance(getActivity().getApplicationContext());
      mLocation = mLocManager.getLastLocation();
      mLocManager.addOnLocationChangedListener(this);
    }

    updateCountdownBanners();

    launchScheduleLoader();
  }

  private void launchScheduleLoader() {
    // Has no effect here because setListShown is overridden to do nothing.
    setListShown(false);

    AsyncTask<Void, Void, Bundle> loaderArgTask = new AsyncTask<Void, Void, Bundle>() {

      @Override
      protected Bundle doInBackground(Void... params) {
        // Runs off the main thread because it reads several selection settings; it can return null
        // when the activity is finishing or no day is selected.
        return prepareScheduleLoader(getActivity(), mDisableFilters, mTopFilterSerial, mTopFilterSerialIN, mSelectedDay);
      }

      @Override
      protected void onPostExecute(Bundle args) {

        // Loader 0 is restarted only while the activity is alive and arguments exist;
        // restartLoader replaces any query already running.
        if(getActivity() != null && !getActivity().isFinishing() && args != null)
        // start a loader of the given arguments
          getLoaderManager().restartLoader(0, args, Schedule_F.this);

      }

    };

    loaderArgTask.execute();
  }

  @Override
  public void onLocationChanged(Location l) {
    mLocation = l;

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    SqlCursorLoader loader = null;
    // Only id 0 is handled; any other id returns a null loader.
    switch (id) {
      case 0:

        // note: event loader requires the timestamps as longs

        Date from = new Date(args.getLong(LOADER_ARG_FROM));
        Date to = null;
        // LOADER_ARG_TO is optional, so `to` stays null when the key is missing.
        if (args.containsKey(LOADER_ARG_TO)) {
          to = new Date(args.getLong(LOADER_ARG_TO));
        }


        double proximity = args.getDouble(LOADER_ARG_PROXIMITY);

        Integer[] eventSerialsIn = null;
        if (args.getBoolean(LOADER_ARG_FRIENDS_FILTER_ON)) {

          // With the friends filter on, the query is limited to the event serials held by
          // ShareMySchedule.
          eventSerialsIn = ShareMySchedule.getInstance(getActivity()).getAllEventSerials();


        }

        Location location = mLocation;
        // A proximity of -1.0 turns off location filtering, so no location is passed even if one
        // is held.
        if (proximity == -1.0) {
          location = null;

        }

        // sort order
        String sort_order = "event.time_start, event.name";
        // The configured columns get an "event." prefix and are joined, so "time_start,name"
        // becomes "event.time_start,event.name". A null setting or a first entry of "0" keeps the
        // default order.
        String[] config_sort_order = Settings.getArray("CONFIG_schedule_sort_order", ",");
        // support however of old format and new format (default) plus multiple sort colums
        if (config_sort_order != null && !config_sort_order[0].equals("0")) {
          ArrayList<String> config_sort_order_full_name_list = new ArrayList<String>();

          for (int i = 0; i < config_sort_order.length; i++) {
            config_sort_order_full_name_list.add("event." + config_sort_order[i]);
          }

          sort_order = StringUtil.concatBySeparator(config_sort_order_full_name_list, ",");

        }

        loader = Event.eventsCursorLoader(getActivity().getApplicationContext(), from, to,
            args.getInt(LOADER_ARG_TOPFILTER), args.getString(LOADER_ARG_TOPFILTER_IN),
            args.getString(LOADER_ARG_CATEGORIES),
            location, proximity, eventSerialsIn, sort_order, true);

        break;

    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

    toggleEmptyView(data);

    // The position is counted within the cursor, so the rows placed before the event adapter are
    // added. With 12 merged rows and 10 events, position 4 becomes 12 + 4 - 10 = 6.
    int scrollPosition = Event.getPositionOfCurrentTime(data);
    // take into account all events
    // we need to move the selection going back
    if (scrollPosition <= 0) {
      setSelection(0);
    } else {

      // move the start position when the list has a header view
      setSelection(getListView().getAdapter().getCount() + scrollPosition - mAdapter.getCount());
    }
    // Called after the selection is set, so the base class handles the cursor last.
    super.onLoadFinished(cursorLoader, data);

  }

  private void toggleEmptyView(Cursor data) {
    // A null cursor or one with no rows shows the empty-state row; any row hides it.
    if (data != null && data.getCount() > 0) {
      if (mEmptyViewAdapter != null) {
        mEmptyViewAdapter.hide();

      }
    } else {
      if (mEmptyViewAdapter != null) {
        mEmptyViewAdapter.show();

      }
    }
  }

  @Override
  protected void initGA() {
    // The page URI is the model pid and the activity title joined by "/"; the cast requires the
    // host to be an Azimov_Activity.
    mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
  }

  private class WhatsOnEmptyViewAdapter extends EmptyViewAdapter {

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

      // The view is inflated and configured only once, so the filter button state is decided when
      // it is first created.
      if (view == null) {
        view = View.inflate(viewGroup.getContext(), R.layout.empty_whatson, null);
        Button changeFilter = (Button) view.findViewById(R.id.change_filter);
        // The change-filter button opens the right drawer only when an event filter exists and
        // filters are not disabled; otherwise it is removed from the layout.
        boolean enableFilters = ScheduleFilter_F.hasEventFilter(getActivity());
        if (mDisableFilters) {
          enableFilters = false;
        }

        if (enableFilters) {
          changeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Azimov_Activity activity = (Azimov_Activity) getActivity();
              activity.openRightDrawer();
            }
          });
        } else {
          changeFilter.setVisibility(View.GONE);
        }
      }
      return view;
    }
  }

  /**
   * 
   * Class to deal with the complex logic on determining when to query for when
   * to and from values.
   */
  public static class CalendarFromTo {

    /**
     * Stays false until invoke succeeds, and callers must check it before reading fromCal and
     * toCal.
     */
    private boolean isValid;
    private Calendar fromCal;
    private Calendar toCal;
    private Context context;
    private long selectedStartOfDay;
    private boolean mDisableFilters;

    public CalendarFromTo(Context context, Boolean disableFilters) {
      this.context = context;
      this.mDisableFilters = disableFilters;
      // Defaults to the day stored through DaySelectorUtil; setDay can override it with an
      // explicit day.
      this.selectedStartOfDay = DaySelectorUtil.getSelectedDay(context);

    }

    public boolean isValid() {
      return isValid;
    }

    public Calendar getFromCal() {
      return fromCal;
    }

    public Calendar getToCal() {
      return toCal;
    }

    /**
     * Values of zero or less are ignored, so the default day is kept; it returns this so calls can
     * be chained.
     */
    public CalendarFromTo setDay(long selectedStartOfDay) {
      if (selectedStartOfDay > 0)
        this.selectedStartOfDay = selectedStartOfDay;
      return this;
    }

    /**
     * Computes the window in the festival time zone. When the day is not positive it logs, marks
     * the result invalid and leaves toCal untouched.
     */
    public CalendarFromTo invoke() {
      // get festival timezone
      TimeZone timeZone = DateUtil.getFestivalTimeZone();

      // initialize from Calendar
      fromCal = Calendar.getInstance(timeZone);

      if (selectedStartOfDay <= 0) {

        Log.e(TAG, "can't update schedule because no day is selected");
        this.isValid = false;
      } else {

        fromCal.setTimeInMillis(selectedStartOfDay);

        // first step - calculate from and to day
        //
        Boolean useTimeSlider = Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false);
        if (mDisableFilters) {
          useTimeSlider = false;
        }
        // The time slider is used only when it is enabled in the config and filters are not
        // disabled.
        if (useTimeSlider) {

          toCal = Calendar.getInstance(timeZone);
          toCal.setTimeInMillis(selectedStartOfDay);

          int startHour = TimeFilter.getStartTime(context);
          int endHour = TimeFilter.getEndTime(context);

          // the day starts at the configured midnight hour, so the
          // fromCal/toCal date may need to move to the next day
          fromCal.set(Calendar.HOUR_OF_DAY, startHour);
          toCal.set(Calendar.HOUR_OF_DAY, endHour);
          toCal.set(Calendar.MINUTE, 59);

          // Hours before the configured midnight hour belong to the next calendar day, so both
          // ends move forward one day. Otherwise, an end before the start, such as 20 to 2, puts
          // toCal at 02:59 on the next day.
          if (startHour < context.getResources().getInteger(R.integer.midnight_hour)) {
            // we are in the "next" day
            fromCal.add(Calendar.DAY_OF_MONTH, 1);
            toCal.add(Calendar.DAY_OF_MONTH, 1);
          } else {
            if (endHour < startHour) {
              // toCal is next day
              toCal.add(Calendar.DAY_OF_MONTH, 1);
            }
          }

        } else {
          // normal day to day + 1 (already normalized to day)

          toCal = (Calendar) fromCal.clone();
          toCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.isValid = true;
      }

      return this;
    }
  }
}
