/*
 * Shows a server catalog of events as a list whose rows always come from a local cache, with a
 * status panel for loading, failure and other states. initDataset runs init, then setupAdapters
 * (where the subclass adds its section adapters to one merge adapter), then shows the current
 * state, then picks the url from the EXTRA_URL argument or getUrl and calls loadCatalog.
 * loadCatalog shows cached data and, when online and the cache record has expired, starts
 * downloadCatalog. That runs a request on a background thread, hands the text to refreshCache,
 * stamps the record, and reloads from cache on the UI thread. Row clicks reach the hosting
 * activity through the OnPidSelectedListener cast in onAttach.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.MultiEventCategory;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

public abstract class AbsMultiEventPicker_F extends AzimovList_F {

    public static final String TAG = "MultiEventPicker";

    /**
     * The url of the catalog to load
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    /**
     * Created anew on each setupAdapters call and set as the list adapter; its sections are
     * whatever customizeAdapters adds.
     */
    private MergeAdapter mMergeAdapter;

    /**
     * The listener that hosts this fragment must implement this to know which
     * pid was selected. The logic for the click is provided by the fragment
     */
    protected OnPidSelectedListener mOnPidSelectedListener;

    /**
     * Listener that needs to be implemented by the host
     */
    public static interface OnCategorySelectedListener {

        /**
         * Notify when a categoy row was selected. There is no specific
         * implementation here as the activity itself might want to process it
         * in different ways, that's why this serves only as notification.
         */
        public void onCategorySelected(int position);
    }

    /**
     * Listener that needs to be implemented by the host
     */
    public static interface OnPidSelectedListener {

        /**
         * The pid was selected
         */
        public void onPidSelected(Pid pid);

    }

    /**
     * LOADING is the starting value. Within this class only FAILED is ever assigned, and
     * updateStatusIndicator maps each value to panel text and button visibility.
     */
    public enum State {
        LOADING, AUTH_REQUIRED, FAILED, EMPTY, LOC_WAIT, SUCCESS
    };

    /**
     * Since this view deals with displaying a catalog from server, it needs the
     * notion of state: loading from server, no network etc.
     */
    protected State mLoadState = State.LOADING;

    /**
     * Click listener for a pid row
     */
    protected View.OnClickListener onPidClickListener;

    /**
     * Assigned in onCreateView, but updateStatusIndicator looks up the same ids again in locals of
     * the same names rather than reading these fields.
     */
    protected Button button;
    protected View emptyLayout;
    protected TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.multieventpicker, container, false);

        button = (Button) v.findViewById(R.id.extra_button);
        emptyLayout = v.findViewById(R.id.empty_layout);
        emptyText = (TextView) v.findViewById(R.id.empty_text);

        return v;
    }

    /**
     * Order matters: init sets onPidClickListener before customizeAdapters runs, and
     * updateStatusIndicator shows the LOADING panel before any cache or network work starts.
     */
    @Override
    protected void initDataset() {

        // init
        init();

        // load adapters
        setupAdapters(getActivity());

        // progress
        updateStatusIndicator();

        String url = null;
        Bundle b = getArguments();
        if (b != null) {
            url = b.getString(EXTRA_URL);
        }

        // A non-empty EXTRA_URL argument wins. Otherwise getUrl is used, which returns null here,
        // so loadCatalog falls back to reading only from the cache.
        if (TextUtils.isEmpty(url)) {
            url = getUrl();
        }

        // load cache, decide if update needed or not
        loadCatalog(getActivity().getApplicationContext(), url);
    }

    /**
     * Basic initialization of things like listeners
     */
    protected void init() {

        // The Pid comes from the view tag set in PidCursorAdapter.bindView. A row without a Pid
        // tag, or a host that is not a listener, makes the click do nothing.
        onPidClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPidSelectedListener != null) {
                    Pid p = (Pid) v.getTag();
                    if (p != null) {
                        mOnPidSelectedListener.onPidSelected(p);
                    }
                }
            }
        };

    }

    /**
     * Load catalog if a valid url, either from cache or if network is available
     * from server
     */
    protected void loadCatalog(Context context, String url) {

        // With no url there is nothing to download or check for expiry, so the cache is all that
        // can be shown.
        if (TextUtils.isEmpty(url)) {
            loadCatalogFromCache(context);
        } else {

            // Offline: cached data is shown if a record exists for this url, otherwise the FAILED
            // panel. The return skips any download attempt.
            if (!NetworkUtil.isInternetConnected(context)) {

                // No network, but cache exists
                if (!CacheRecordTable.getInstance(context).hasRecord(url)) {

                    // cache doesn't exist, display no access
                    mLoadState = State.FAILED;
                    updateStatusIndicator();

                } else {

                    // cache exists, display
                    loadCatalogFromCache(context);
                }

                return;
            }

            // Network found, load cache, update if necessary
            if (CacheRecordTable.getInstance(context).hasRecord(url)) {
                loadCatalogFromCache(context);
            }

            if (CacheRecordTable.getInstance(context).isExpired(url)) {
                downloadCatalog(url);
            }

        }

    }

    /**
     * Method to create the individual sections of the merge adapter
     */
    public abstract void customizeAdapters(Context context, MergeAdapter mergeAdapter);

    /**
     * Each call replaces the list adapter with a fresh merge adapter, so sections from an earlier
     * call are dropped.
     */
    protected void setupAdapters(Context context) {
        mMergeAdapter = new MergeAdapter();

        // attach specific section adapters
        customizeAdapters(context, mMergeAdapter);

        setListAdapter(mMergeAdapter);
    }

    /**
     * Called from loadCatalog and, after a successful download, on the UI thread. It must read
     * what refreshCache stored.
     */
    public abstract void loadCatalogFromCache(Context context);

    /**
     * Return url that once downloaded, the catalog will load it from cache.
     */
    protected String getUrl() {
        return null;
    }

    /**
     * Download a catalog onto cache
     */
    protected void downloadCatalog(String url) {

        // start thread if it hasn't been done yet!
        if (!TextUtils.isEmpty(url)) {
            // Each call starts a new thread, and the listener callbacks run on that thread. UI
            // changes are therefore posted with runOnUiThread.
            new Thread(new StringRequest(url, new StringRequest.OnStringRequestListener() {

                @Override
                public void onError(String error) {

                    // Once detached there is no screen to update, so the error is dropped.
                    if (isDetached()) {
                        return;
                    }

                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error only shows FAILED while the state is still LOADING;
                                // any other state already on screen is left in place.
                                if (mLoadState == State.LOADING) {
                                    mLoadState = State.FAILED;
                                    updateStatusIndicator();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(String result, String url) {
                    // Model.CONTEXT is used instead of the activity, so the cache is written and
                    // stamped even if the fragment was detached meanwhile. Only the reload waits
                    // on the isDetached check.
                    final Context context = Model.CONTEXT;

                    if (context != null) {

                        // store in cache (catalog items)
                        refreshCache(context, result);

                        // update reference with timestamp
                        CacheRecordTable.getInstance(context).updateTimeStamp(url);

                        // now refresh
                        if (isDetached()) {
                            // cannot do anything now
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloading from the cache that refreshCache just filled is
                                    // how downloaded data reaches the list.
                                    loadCatalogFromCache(activity.getApplicationContext());
                                }
                            });
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Runs on the background download thread, before the record's timestamp is updated.
     */
    public abstract void refreshCache(Context context, String data);

    /**
     * Update progress tv base on mLoadState
     */
    protected void updateStatusIndicator() {

        // Without a view there is nothing to update; the state is kept as it is.
        if (getView() == null) {
            return;
        }
        Button button = (Button) getView().findViewById(R.id.extra_button);
        View emptyLayout = getView().findViewById(R.id.empty_layout);
        TextView emptyText = (TextView) getView().findViewById(R.id.empty_text);

        // getString throws IllegalStateException when the fragment is no longer attached. The
        // catch lets a late call leave the panel as it is.
        try {

            switch (mLoadState) {
                case LOADING:

                    // make indicator visible
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.loading) + "...");

                    break;

                case AUTH_REQUIRED:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    // Uppercased with the default locale. The click opens the attendee
                    // authentication screen.
                    button.setText(getString(R.string.login).toUpperCase());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    AttendeeAuthentication_Activity.class);
                            startActivity(intent);
                        }
                    });
                    emptyText.setText(getString(R.string.multievent_picker_authentication_required));
                    break;

                case FAILED:

                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_update_error_msg));

                    break;

                case EMPTY:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_empty_msg));
                    break;

                case LOC_WAIT:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_location_wait));
                    break;

                case SUCCESS:
                    emptyLayout.setVisibility(View.GONE);
                    button.setVisibility(View.INVISIBLE);
                    break;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * A host that is not an OnPidSelectedListener leaves the listener null; pid row clicks are
     * then ignored instead of crashing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mOnPidSelectedListener = (OnPidSelectedListener) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG, "Hosting activity needs to implement OnPidSelectedListener");
            mOnPidSelectedListener = null;
        }
    }

    /**
     * Binds one category per row, tags the row with it for the caller's click listener, and shows
     * mHeaderTitle above the first row only.
     */
    protected static class CategoryCursorAdapter extends ResourceCursorAdapter {

        private View.OnClickListener mOnClickListener;
        private String mHeaderTitle;

        public CategoryCursorAdapter(Context context, int layout, Cursor c, View.OnClickListener listener) {
            super(context, layout, c);
            mOnClickListener = listener;
        }

        public CategoryCursorAdapter(Context context, int layout, String headerTitle, Cursor c,
                                     View.OnClickListener listener) {

            this(context, layout, c, listener);
            mHeaderTitle = headerTitle;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            final MultiEventCategory category = new MultiEventCategory(cursor);
            v.setTag(category);
            v.setOnClickListener(mOnClickListener);

            // THUMBNAIL
            final ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
            thumb.setVisibility(View.VISIBLE);
            ImageUtil.populateImageView(context, thumb, category.getThumbImage(), ViewUtil
                    .getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));

            // TITLE
            final TextView titleView = (TextView) v.findViewById(R.id.title);
            titleView.setText(category.toString());

            // HEADER
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.header_layout);
            if (layout != null) {
                layout.removeAllViews();

                // Recycled row views may still hold an old header, so the views are cleared first.
                // A header is added only for cursor position 0 with a non-empty title; other rows
                // hide the container.
                if (cursor.getPosition() == 0 && !TextUtils.isEmpty(mHeaderTitle)) {

                    final View headerView = ViewUtil.MakeSectionHeaderItem.with(mContext,
                            mHeaderTitle).prefix("multievent_").getView();
                    layout.addView(headerView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Binds one Pid per row, tags the row with it (read by onPidClickListener), and builds title,
     * date and city text. It also shows a header on the first row and highlights featured pids.
     */
    protected static class PidCursorAdapter extends ResourceCursorAdapter {

        private View.OnClickListener mOnClickListener;
        private View.OnLongClickListener mOnLongClickListener;
        private String mHeaderTitle;

        public PidCursorAdapter(Context context, int layout, Cursor c, View.OnClickListener listener) {
            super(context, layout, c);
            mOnClickListener = listener;
        }

        public PidCursorAdapter(Context context, int layout, String headerTitle, Cursor c,
                                View.OnClickListener listener) {

            this(context, layout, c, listener);
            mHeaderTitle = headerTitle;
        }

        public PidCursorAdapter(Context context, int layout, String headerTitle, Cursor c, View.OnClickListener listener,
                                View.OnLongClickListener longClickListener) {
            this(context, layout, c, listener);
            mHeaderTitle = headerTitle;
            mOnLongClickListener = longClickListener;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            final TextView titleView = (TextView) v.findViewById(R.id.title);
            final TextView subtitleView = (TextView) v.findViewById(R.id.subtitle);

            final Pid p = new Pid(cursor);
            if (p != null) {

                v.setTag(p);
                v.setOnClickListener(mOnClickListener);
                if (mOnLongClickListener != null) {
                    v.setOnLongClickListener(mOnLongClickListener);
                }

                String text = "";

                // An active value of 0 prefixes the coming-soon label, e.g. "<coming soon> -
                // Title".
                if (p.getActive() == 0) {
                    text += context.getString(R.string.multievent_coming_soon) + " - ";
                }

                if (p.getTitle() != null) {
                    text += p.getTitle();
                }

                // TITLE
                titleView.setText(text);

                // The subtitle is the date range, followed by " - City" when a city is set.
                text = formatDateRange(p.getStart_date(), p.getEnd_date());

                if (p.getCity() != null) {
                    text += " - " + p.getCity();
                }

                subtitleView.setText(text);

                // get thumbnail
                final String imageUl = p.getThumbImage();

                // THUMBNAIL
                final ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
                thumb.setVisibility(View.VISIBLE);
                ImageUtil.populateImageView(context, thumb, imageUl, ViewUtil
                        .getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));

            }

            // HEADER
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.header_layout);
            if (layout != null) {
                layout.removeAllViews();

                // Same rule as in CategoryCursorAdapter: header only on the first cursor row and
                // only when a title is set.
                if (cursor.getPosition() == 0 && !TextUtils.isEmpty(mHeaderTitle)) {

                    final View headerView = ViewUtil.MakeSectionHeaderItem.with(mContext,
                            mHeaderTitle).prefix("multievent_").getView();
                    layout.addView(headerView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }
            }

            // if pid was bumped for favorite, highlight
            if(CachePidTable.getInstance(context).isFeatured(p.getId())){
                v.findViewById(R.id.content_layout).setBackgroundResource(R.color.event_row_highlight);
            }else{
                v.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.list_item_bg);
            }

        }

        /**
         * Both dates are parsed as "yyyy-MM-dd HH:mm:ss" and the text narrows as fields match.
         * Same year, month and day gives "MMM dd , yyyy". Same year and month gives "MMM dd - dd ,
         * yyyy". Same year only gives "MMM dd - MMM dd , yyyy". Different years repeat the year on
         * both sides.
         */
        private String formatDateRange(String sd, String ed) {

            String sm = DateUtil.convertFormat(sd, "yyyy-MM-dd HH:mm:ss", "MMM");

            String sday = DateUtil.convertFormat(sd, "yyyy-MM-dd HH:mm:ss", "dd");

            String syear = DateUtil.convertFormat(sd, "yyyy-MM-dd HH:mm:ss", "yyyy");

            String em = DateUtil.convertFormat(ed, "yyyy-MM-dd HH:mm:ss", "MMM");

            String eday = DateUtil.convertFormat(ed, "yyyy-MM-dd HH:mm:ss", "dd");
            String eyear = DateUtil.convertFormat(ed, "yyyy-MM-dd HH:mm:ss", "yyyy");

            // If from & to years are equal, don't repeat the year
            if (syear.equals(eyear)) {

                String text = sm + " " + sday + " - " + em + " " + eday + " , " + eyear;

                if (sm.equals(em)) {

                    // Dates within the same month
                    text = sm + " " + sday + " - " + eday + " , " + eyear;

                    if (sday.equals(eday)) {
                        // event on same date!
                        text = sm + " " + sday + " , " + eyear;
                    }
                }
                return text;
            } else {
                // more than one year
                return sm + " " + sday + " , " + syear + " - " + em + " " + eday + " , " + eyear;
            }

        }

    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AbsMultiEventPicker_F() {
        super();
    }

}
