/*
 * Builds a details screen for an event, an index or a venue as a vertical stack of sections
 * described by rows from DetailsDisplay. onCreate turns the argument bundle into the data object,
 * and initDataset sets the background and starts the section chain. loadSection and
 * loadNextSection then walk the section cursor one row at a time. Each row gets an adapter keyed
 * by its sort order, which also serves as its loader id. View-only sections are appended at once,
 * while cursor-backed sections wait for onLoadFinished before the chain moves on. Alongside this,
 * a slide-up session live panel, a repeating info sync timer, notes, favorites and sharing keep
 * their own state in fields shared across the lifecycle callbacks.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.IndexWithRolesAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.adapter.SponsorAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.json.TabConfig;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.GetSeatsRequest;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovShareActionProvider;
import com.selbero.azimov.view.AzimovTextView;
import com.selbero.azimov.view.SlidingUpPanelLayoutFix;
import com.selbero.azimov.worker.SessionLiveWorker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders the details of an Event, Index or Venue. The sections to show are
 * read from the details display rows of the data object; each section gets an
 * adapter (and a loader if needed) and its views are added in sequence to an
 * underlying {@link LinearLayout}.
 */
public class DynamicDetails_F extends Details_F 
		implements LoaderManager.LoaderCallbacks<Cursor>, OnBackPressListener {
	// argument bundle key holding the array of display styles to show.
	// If not present, all are displayed.
	public static final String KEY_DETAILS_DISPLAY_STYLES_IN_ONLY = "DynamicDetails_F." +
			"KEY_DETAILS_DISPLAY_STYLES_IN_ONLY";        
	
	/**
	 * Bundle key under which launchLoader stores the section style, wrapped in a serializable
	 * DisplayStyle. onCreateLoader reads it only when the data extension key below is empty.
	 */
	public static final String LOADER_ARG_STYLE = "LOADER_ARG_STYLE";
	public static final String LOADER_ARG_DATA_EXT_KEY = "LOADER_ARG_DATA_EXT_KEY";         
	protected static final String TAG = "DynamicDetails_F";
  	
	/**
	 * Maps a section's sort order to its style. Only sections that received an adapter are
	 * recorded, so this stays in step with mAdapters. findAdapterByDisplayStyle and
	 * populateSection look styles up here.
	 */
	protected Map<Integer, DetailsDisplay.IStyle> mDisplayedStyles;
    protected DataObject                  		mDataObj;
	/**
	 * Null when the arguments carry no style filter. The value is passed unchanged to the
	 * DetailsDisplay query, which decides which rows come back.
	 */
	protected String[]                    		mDetailsDisplayStylesIn;          
    protected ScrollView                        mScrollView;
	protected ImageView                   		mHeaderPictureView;
	protected ImageButton 				  		mAddFavoriteBtn;
	protected TextView    				  		mAddFavoriteTextView;
	/**
	 * Serial of the event an index page was opened from. It is set only in the index branch of
	 * onCreate, and 0 means none. The long from the bundle is narrowed to int here.
	 */
	protected int                               mEventSerialComeFrom;
	/**
	 * Event serial whose friends the share-my-schedule section lists. It is set by
	 * initShareMySched before that section's loader is started, and it is read by onCreateLoader
	 * and by the friends list click.
	 */
	protected int                               mSerialShareMySchedule;
    /**
     * Insertion order follows section order because sections are built one after another.
     * populateSection depends on that order to find the adapter before the current one. The keys
     * are sort orders and also loader ids, which onStop uses to destroy every loader.
     */
    protected LinkedHashMap<Integer, Adapter>	mAdapters;
	private LinearLayout                        mViewHolder;
	/**
	 * The current position of this cursor is the section being built. onLoadFinished compares its
	 * first column to a loader id, and loadNextSection closes it after the last row.
	 */
	private Cursor                              mSectionsCursor;
	/**
	 * Raw header title of the last allowed section. A match with the next row's header triggers
	 * the backward duplicate-header check in loadSection.
	 */
	private String                              mPreviousHeader;
	private View                                mNotesView;
    private ImageView                           mZoomThumbBtn;
	/**
	 * Baseline that saveNotes compares the edited text and rating against. getNotesView replaces
	 * it with the stored note when one exists, so unchanged notes are not written again.
	 */
	private NoteFavorites.Note                  mPreviousNoteVersion = new NoteFavorites.Note();
    
    private static final String IS_EXPANDED = "is_expanded";
    private SlidingUpPanelLayoutFix mLayoutSliding;
    /**
     * Survives recreation through IS_EXPANDED. onAllSectionsLoaded uses it to re-expand the panel
     * once the sections are rebuilt. It also guards onPanelExpanded against running its setup
     * twice.
     */
    private boolean isPanelExpanded = false;
    /**
     * Set once the session live child fragment has been committed. onResume uses it to commit that
     * fragment again.
     */
    private boolean isSessionLiveAttached = false;
    private ProgressDialog mLoginDialog;
    /**
     * Countdown executor returned by the worker while the session is closed. onStop shuts it down
     * and drops it.
     */
    private ScheduledThreadPoolExecutor mSessionOpenTime;
    Fragment mFragSessionLive;
    private SessionLiveWorker mSessionLiveWorker;
    /**
     * Repeating info poll. It is read and replaced under the fragment's monitor by the
     * synchronized start and stop methods and by the task's own self-stop, and null means no
     * timer.
     */
    private ScheduledThreadPoolExecutor infoSyncTimer;
    private AzimovShareActionProvider mShareActionProvider;
    
    /**
     * Posted on the bus with pause true when the panel collapses or the fragment resumes
     * collapsed, and with pause false when the panel expands.
     */
    public class ShouldPauseMessageSyncing {
    	public final boolean pause;
    	ShouldPauseMessageSyncing(boolean pause) {
    		this.pause = pause;
    	}
    }
    
	/**
	 * Returns the serial contained in the given bundle:
     * the Event serial if present, otherwise the Index serial if present,
     * otherwise the Venue serial if present.
	 * @param args The bundle to search
	 * @return The serial related to the object to be displayed here
	 */
    @Nullable
	public static Long getSerial(@Nullable Bundle args) {
		// Keys are checked in a fixed order and the first match wins, so a bundle holding both an
		// event and an index serial yields the event serial. A bundle holding only the attendee
		// key returns null here, although getType reports "attendee" for it.
		Long serial = null;
		if (args != null) {
			if (args.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {                                                     
				serial = args.getLong("com.selbero.azimov.model.Event.KEY_SERIAL");
			} else if (args.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
				serial = args.getLong("com.selbero.azimov.model.Index.KEY_SERIAL");
			} else if (args.containsKey("serial")) {
				serial = args.getLong("serial");
			}
		}

		return serial;
	}                                         
	                                           
	/**
	 * Returns "event" if the bundle contains the event serial,
	 * "event_type" if it contains the index serial, "venue" if it
	 * contains the venue serial or "attendee" if it contains the attendee serial.
	 * @param args The bundle to search
	 * @return The type of the {@link DataObject} in the bundle
	 */
    @Nullable
	public static String getType(@Nullable Bundle args) {
		// The order mirrors getSerial, so type and serial always come from the same key. The plain
		// "serial" key is treated as a venue.
		String type = null;
		if (args != null) {
			if (args.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {
				type = "event";
			} else if (args.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
				type = "event_type";
			} else if (args.containsKey("serial")) {
				type = "venue";
			} else if (args.containsKey("com.selbero.azimov.model.Attendee.KEY_SERIAL")) {
				type = "attendee";
			}
		}
		return type;
	}

	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		// Unconditionally true; the @Subscribe handlers further down receive bus events only while
		// the fragment is registered.
		return true;
	}
	
	@Nullable
	protected Adapter findAdapterByDisplayStyle(DetailsDisplay.IStyle displaystyle){
		// Values are matched by identity (==), not equals, so the caller must pass the same style
		// instance that was stored, such as an EStyle constant. If two sections share a style, the
		// adapter returned is whichever entry the HashMap iterates first.
		if(mDisplayedStyles.containsValue(displaystyle)){
			for(Map.Entry<Integer, DetailsDisplay.IStyle> entry : mDisplayedStyles.entrySet()){
				if(entry.getValue() == displaystyle){
					int sortOrder = entry.getKey().intValue();
					return mAdapters.get(sortOrder);
				}
			}
		}
		return null;
	}
	
	@Nullable
	public Long getSerial() {
		return getSerial(getArguments());
	}                                                 
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores only the panel state; sections are rebuilt from the database, not from the
        // saved bundle.
        if (savedInstanceState != null) {
            isPanelExpanded = savedInstanceState.getBoolean(IS_EXPANDED);
        }

		final Bundle args = getArguments();

		// When the type is null or "attendee", no branch below matches and both mDataObj and
		// mVenue keep their previous values.
		final String type = getType(args);

		if (type != null) {
			if (type.equals("event")) {
				final Long eventSerial = getSerial();
				// An event page also loads its venue, so VENUE, VENUE_MAP and the directions row
				// have something to show.
				mDataObj = new Event(eventSerial);
				mVenue = new Venue(((Event)mDataObj).venueSerial());
			} else if (type.equals("event_type")) {
				final Long indexSerial = getSerial();

				// serial of the event the user came from, if any
				if (args.containsKey("com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM")) {
					// The serial is narrowed from long to int. exportNote and initShareMySched
					// treat only values above 0 as a real origin event.
					mEventSerialComeFrom = (int)
							args.getLong("com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM");
				}

				mDataObj = new Index(indexSerial);
				final long venueRef = ((Index)mDataObj).venueRef();
				// A venue is created only for a positive reference. Otherwise mVenue stays unset,
				// and the venue, map and directions sections produce no adapter.
				if (venueRef > 0) {
					mVenue = new Venue(venueRef);
				}
			} else if (type.equals("venue")) {
				Long venueSerial = getSerial();
				mVenue = new Venue(venueSerial);
				// For a venue page the data object and the venue are the same instance, so the
				// mVenue-based loaders and the mDataObj-based ones query the same record.
				mDataObj = mVenue;
			}
		}
		
		// The filter is read only when its key is present. Otherwise mDetailsDisplayStylesIn stays
		// null and every configured row is queried.
		if (args != null && args.containsKey(KEY_DETAILS_DISPLAY_STYLES_IN_ONLY)) { 
			mDetailsDisplayStylesIn =
					args.getStringArray(KEY_DETAILS_DISPLAY_STYLES_IN_ONLY);
		}     

		// has an options menu
		this.setHasOptionsMenu(true);
	}
	              
	@Override @CallSuper
	public void onActivityCreated(Bundle savedInstanceState) {
		// In dialog mode the title comes from the navigation tab that owns the event screen, not
		// from the object's name.
		if (mDataObj != null && isDialog()) {
			getDialog().setTitle(NavigationTabs.getInstance(getActivity())
					.getParentTitle(Event_Activity.class.getName()));
		}
		
        // Registering as the back-press listener lets onBackPress collapse an expanded session
        // live panel before the activity handles the key.
        if (getActivity() instanceof Navigation_Activity) ((Navigation_Activity) getActivity()).setBackPressListener(this);
		
		// The subclass work runs before the superclass call, so the dialog title and the listener
		// are in place by the time super.onActivityCreated runs.
		super.onActivityCreated(savedInstanceState);  
	}
	
	@Override
	protected void initGA() {
		// The page path joins three parts with "/": the pid, the activity title and the object's
		// name. For example, pid "p1", title "Agenda" and name "Keynote" give "p1/Agenda/Keynote".
		// The same URI is passed to every adapter for tracking.
		mGAPageUri = Model.getPid(getActivity()) + "/" + 
				((Azimov_Activity)getActivity()).getAzimovTitle() + "/" + mDataObj.name();
		mGATrackPage = true;                        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The sliding layout is captured here because onViewCreated and the session live code
		// reach it through mLayoutSliding rather than through getView().
		View myView = inflater.inflate(R.layout.fragment_details_slide_up, container, false);
		mLayoutSliding = (SlidingUpPanelLayoutFix) myView.findViewById(R.id.sliding_layout);
		return myView;
	}

	private void openSessionLive() {
		// The same SessionLive_F instance is reused across calls, so replace only re-attaches it
		// to the holder. The flag lets onResume repeat the commit after the fragment comes back.
		final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		if (mFragSessionLive == null) {
			mFragSessionLive = new SessionLive_F();
		}
		fragmentTransaction.replace(R.id.fml_session_live_holder, mFragSessionLive);
		fragmentTransaction.commit();
		isSessionLiveAttached = true;
	}

	private void runPanelExpanded(View panel) {
		// Expanded mode hides the action bar and switches the drag header to the viewing variant
		// with the event's thumbnail and name.
		hideActionBar();
		SessionLiveWorker.switchSlideHeader(panel, R.id.header_session_viewing);
		final ImageView imgThumb = (ImageView) panel.findViewById(R.id.img_event_preview);
		SessionLiveWorker.updateSlideUpThumbnail(mDataObj.picture_url(), imgThumb);
		final TextView txtEventName = (TextView) panel.findViewById(R.id.txt_event_name);
		SessionLiveWorker.updateSlideUpTitle(mDataObj.name(), txtEventName);
	}

	protected void hideBottomBar() {
		// Looks the bar up in this fragment's view, so getView() must already exist; a layout
		// without the bar is silently ignored.
		View bottomBar = getView().findViewById(R.id.lin_bottom_bar);
		if (bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	protected void showBottomBar() {
		View bottomBar = getView().findViewById(R.id.lin_bottom_bar);
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	private boolean isEvent() {
		// Type checks on mDataObj decide loaders, adapters and placeholders. A venue page's object
		// is a Venue, so isVenue is true only in that case.
		return (mDataObj instanceof Event);
	}

	private boolean isIndex() {
		return (mDataObj instanceof Index);
	}
	
	private boolean isVenue() {
		return (mDataObj instanceof Venue);
	}

	@NonNull
	private LinearLayout getViewHolder() {
		// Caches the holder on first use. initDataset also assigns it directly, so lookups after a
		// view rebuild pick up the new holder.
		if( mViewHolder == null)
        {
            mViewHolder = (LinearLayout) getView().findViewById(R.id.viewHolder);
        }
        return mViewHolder;
	}

	@Override
	protected void initDataset(final Bundle savedInstanceState) {
		// The order matters: the holder and scroll view must be cached before launchFirstSection
		// appends views, and the blurred background is requested first so it can arrive while
		// sections load.
		super.initDataset(savedInstanceState);
		hideBottomBar();

        mViewHolder = (LinearLayout) getView().findViewById(R.id.viewHolder);
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollView);
        Reflect.setViewBackgroundDrawable(getView(),
				Theme.DrawableBuilder.with(getActivity())
						.res(R.color.details_bg).build());

		if (isBlurredBackgroundEnabled()) {

			// do we want to use the event large picture?
			String pictureUrl = null;
			// The big picture is used only when the config asks for it. An empty big URL falls
			// back to the standard picture, and when both are empty no download starts.
			if (Settings.getBoolean("CONFIG_details_blurred_bg_use_big_picture", false)) {
				pictureUrl = mDataObj.picture_big_url();
			}

			if(TextUtils.isEmpty(pictureUrl)) {
				pictureUrl = mDataObj.picture_url();
			}

			// now, let's download the image
			if (!TextUtils.isEmpty(pictureUrl)) {
				// The listener may be called on a worker thread (newThread true) or synchronously.
				// In both cases the runnable below runs on the UI thread, either posted or run
				// directly.
				ImageUtil.LoadBitmapFromUrl.with(getApplicationContext(), pictureUrl,
						new FileCache.ListenerBitmap() {
							@Override
							public void resourceLoaded(String uri, final Bitmap fileDownloaded, boolean newThread) {
								// A null bitmap or a fragment without a view ends the work here,
								// so nothing touches a detached layout.
								if (fileDownloaded != null && getView() != null) {

									final Runnable runnable = new Runnable() {
										@Override
										public void run() {

											Context context = getApplicationContext();

											// blurry time
											Integer blurRadius =
													Theme.GetDimension.with(context)
													.res(R.integer.details_blurred_bg_blur_radius)
													.getDimensionInt();
											Bitmap blurredBitmap = ImageUtil.fastBlur(context,
													fileDownloaded, blurRadius
											);

											// If blurring returns null, the plain background set
											// earlier in initDataset stays in place. Otherwise a
											// dedicated color is laid under the translucent
											// blurred image.
											if (blurredBitmap != null) {

												// apply standard dedicated bg color
												getView().setBackgroundColor(
														Theme.GetColor.with(context)
														.res(R.color.details_blurred_bg)
														.getColor());

												BitmapDrawable drawable =
														new BitmapDrawable(context.getResources(), blurredBitmap);

												// apply alpha
												Integer blurredBgAlpha =
														Theme.GetDimension.with(context)
														.res(R.integer.details_blurred_bg_alpha)
														.getDimensionInt();
												drawable.setAlpha(blurredBgAlpha);

												ImageView blurredBgIV =
														(ImageView) getView()
														.findViewById(R.id.background);

												blurredBgIV.setImageDrawable(drawable);
											}

										}
									};

									if (newThread) {
										Util.runOnUiThread(DynamicDetails_F.this, runnable);
									}
									else {
										runnable.run();
									}
								}
							}
						}
				).run();
			}

		}

		// Starts the section chain last, once the holder is cached and the background work is
		// queued.
		launchFirstSection();
	}

	protected Boolean isBlurredBackgroundEnabled() {
		return Settings.getBoolean("CONFIG_details_enable_blurred_bg", false);
	}

	@Override
	protected void initMapFragment() {
		/* do nothing   */
	}
           
	/**
	 * Resets every per-build structure before the first row, so a second call rebuilds the page
	 * from scratch. The maps are sized to the row count. loadNextSection's moveToNext steps from
	 * before-first onto row 0.
	 */
	protected void launchFirstSection() {
		mSectionsCursor = getDetailsDisplaysForDataObjCursor();
		mAdapters =
				new LinkedHashMap<Integer, Adapter>(mSectionsCursor.getCount());
		mDisplayedStyles =
				new HashMap<Integer, DetailsDisplay.IStyle>(mSectionsCursor.getCount());
		mPreviousHeader = null;
		getViewHolder().removeAllViews();
		loadNextSection();
	}
	
	@NonNull 
	protected Cursor getDetailsDisplaysForDataObjCursor() {
		// The false flag and the style filter are passed straight to DetailsDisplay; the rows come
		// back ordered with sort order, header, style, data extension key, options and restriction
		// in columns 0 to 5.
		return DetailsDisplay.getDetailsDisplaysForDataObjCursor(
				getApplicationContext(), mDataObj, false, mDetailsDisplayStylesIn);
	}
		
	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// A non-empty data extension key overrides the style. When no case below yields a loader,
		// an empty loader is returned, so every started id still reports back through
		// onLoadFinished and the section chain keeps moving.
		Loader<Cursor> loader = null;
		final String dataExtensionKey = args.getString(LOADER_ARG_DATA_EXT_KEY);
		
		if (!TextUtils.isEmpty(dataExtensionKey)) {
			loader = mDataObj.getDataExtensionsByKeyCursorLoader(getActivity(), dataExtensionKey);
		} else {
			// loader according to style
			// No particular loader for headers, only adapters
			final DetailsDisplay.IStyle style = ((DetailsDisplay.DisplayStyle)
					args.getSerializable(LOADER_ARG_STYLE)).getStyle();

			// The schedule depends on the object type. An event lists itself and its siblings,
			// while an index or a venue lists its events.
			if (style.equals(DetailsDisplay.EStyle.SCHEDULE)) {
				if (isEvent()) {
					loader = ((Event) mDataObj).selfAndSiblingsCursorLoader(getActivity());
				} else if (isIndex()) {
					loader = ((Index) mDataObj).eventsCursorLoader(getActivity());
				} else if (isVenue()) {
					loader = mVenue.eventsCursorLoader(getActivity());
				}
			} else if (style.equals(DetailsDisplay.EStyle.SUBINDEX_COMBINED) || 
					style.equals(DetailsDisplay.EStyle.SUBINDEX_BY_GROUP)) {
				// Both subindex styles cast mDataObj to Index, so these styles are expected only
				// on index pages.
				loader = ((Index) mDataObj).indexChildrenCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.SUBVENUES)) {
				loader = mVenue.subvenuesCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.SUBEVENTS)) {
				loader = ((Event)mDataObj).subeventsCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.PARTICIPANTS)) {
				if (isEvent()) {
					loader = ((Event) mDataObj).eventTypesCursorLoader(getActivity());
				} else if (isVenue()) {
					loader = mVenue.eventTypesCursorLoader(getActivity());
				}
			} else if (style.equals(DetailsDisplay.EStyle.CATEGORIES)) {
				loader = mDataObj.categoriesCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.PARENT_OBJS)) {
				loader = mDataObj.parentCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.SPONSORS)) {
				// Sponsors are read through an event. For an index, firstEventSerial is tried
				// first, and on -1 nextOrFirstEvent is used instead. For example, -1 followed by
				// 42 loads the sponsors of event 42. A result still at -1 leaves the loader null,
				// which falls through to the empty loader.
				Event event = null;
				if (isEvent()) {
					event = (Event)mDataObj;
				} else if (isIndex()) {
					long eventSerial = ((Index)mDataObj).firstEventSerial();
					if (eventSerial == -1) {
						eventSerial = ((Index)mDataObj).nextOrFirstEvent();
					}
					
					if (eventSerial > -1) {
						event = new Event(eventSerial);
					}
				}
				
				// only event have sponsors
				if (event != null) {
					loader = event.sponsorsCursorLoader(getActivity());
				}
			} else if (style.equals(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE)) {
				// Relies on mSerialShareMySchedule having been set by initShareMySched, which runs
				// when this section's adapter is built.
				loader = ShareMySchedule.getInstance(getActivity())
						.getFriendsByEventCursorLoader(getActivity(), mSerialShareMySchedule);
			} else if (style.equals(DetailsDisplay.EStyle.VENUE)) {
				loader = mDataObj.venueCursorLoader(getActivity());
			} else if (style.equals(DetailsDisplay.EStyle.RELATED)) {
				loader = mDataObj.relatedCursorLoader(getActivity());
			}
		}
		
		if (loader == null) {
			// empty placeholder loader
			loader = SqlCursorLoader.emptyLoader(getApplicationContext());
		}
		
		return loader;
	}

	private void loadSection() {
		// SORT ORDER
		final int sortOrder = mSectionsCursor.getInt(0);

		// HEADER
		final String headerTitle = mSectionsCursor.getString(1);
		String headerToDisplay = headerTitle;
		
		// STYLE
		final String styleString = mSectionsCursor.getString(2);
		// The style string from the row is turned into a style object through DisplayStyle. The
		// same object is stored in mDisplayedStyles and passed to the loader.
		final DetailsDisplay.IStyle style =
				DetailsDisplay.DisplayStyle.with(styleString).getStyle();

		// DATA EXTENSION KEY
		final String dataExtensionKey = mSectionsCursor.getString(3);
		
		// JSON OPTIONS
		final String styleOptionsString = mSectionsCursor.getString(4);
		JSONObject styleOptions = null;
		// Invalid JSON is logged and the section continues with no options, so a bad options
		// string does not stop the chain.
		if (!TextUtils.isEmpty(styleOptionsString)) {
			try {
				styleOptions = new JSONObject(styleOptionsString);
			} catch (JSONException e) {
				Logger.e(getApplicationContext(), TAG,
						"Error while parsing the options: " + styleOptionsString, e);
			}
		}

		// RESTRICTIONS
		final String accessRestriction = mSectionsCursor.getString(5);

		CursorAdapter adapter = null;
		boolean launchLoader = true;
		// A section the restriction check refuses gets no adapter and leaves mPreviousHeader
		// unchanged, and the code then moves straight on to the next row.
		if (Restrictions.isAllowed(getApplicationContext(), accessRestriction)) {
			// Standard sections are those without a data extension key and without "url" or
			// "feedback_set" options. Every other row goes to the data extension adapter in the
			// else branch.
			if (TextUtils.isEmpty(dataExtensionKey)
					&& (styleOptions == null || !styleOptions.has("url"))
					&& (styleOptions == null || !styleOptions.has("feedback_set"))) {
				// If a previous non-empty section has the same header, don't repeat it
				if (TextUtils.equals(mPreviousHeader, headerToDisplay)) {
					final int currentPosition = mSectionsCursor.getPosition();
					while (mSectionsCursor.moveToPrevious()) {
						final int previousSortOrder = mSectionsCursor.getInt(0); 
						final String previousHeaderTitle = mSectionsCursor.getString(1);
						if (!TextUtils.equals(previousHeaderTitle, headerToDisplay)) {
							break;
						} 
						Adapter previousAdapter = mAdapters.get(previousSortOrder);
						if (previousAdapter != null && previousAdapter.getCount() > 0) {
							headerToDisplay = null;
							break;	
						}
					}
					
					// Restores the row position. moveToNext in loadNextSection and the id check in
					// onLoadFinished both depend on the cursor sitting on the current section.
					mSectionsCursor.moveToPosition(currentPosition);
				}
				
				// Both titles are passed: headerTitle is the configured title, while
				// headerToDisplay may have been nulled by the duplicate check.
				adapter = getAdapterForStyle(sortOrder, headerTitle, headerToDisplay, style, styleOptions);		
			} else {
				
				// Data extension sections keep their header here, and populateSection hides it
				// later if an earlier data extension section already shows the same one.
				adapter = getDataExtensionAdapter(headerToDisplay, style, dataExtensionKey, styleOptions);

				if (styleOptions != null && styleOptions.has("url")) {
					// the user wants to see a remote text!
					final MatrixCursor matrixCursor =
							new MatrixCursor(
									new String[] {
											"_id",
											"value",
											"title",
											"subtitle",
											"link",
											"picture_url",
											"table_name",
											"serial_ref"
									},
									1
							);

					matrixCursor.addRow(
							new Object[] {
									-1,
									styleOptions.optString("url", ""),
									"",
									"",
									"",
									"",
									"",
									mDataObj.serial()
							}
					);
					// The cursor is swapped in immediately and no loader is started, so the
					// adapter's views are added in the else branch further down in this method.
					adapter.swapCursor(matrixCursor);

					// we shall not launch the loader for the new remote cursor!
					launchLoader = false;
				} else if (styleOptions != null && styleOptions.has("feedback_set")) {
					// the user wants to see a feedback set!
					final MatrixCursor matrixCursor =
							new MatrixCursor(
									new String[] {
											"_id",
											"value",
											"title",
											"subtitle",
											"link",
											"picture_url",
											"table_name",
											"serial_ref"
									},
									1
							);

					matrixCursor.addRow(
							new Object[] {
									-1,
									styleOptions.optString("feedback_set", ""),
									"",
									"",
									"",
									"",
									"",
									mDataObj.serial()
							}
					);
					adapter.swapCursor(matrixCursor);

					// we shall not launch the loader for the new remote cursor!
					launchLoader = false;

				}

				mPreviousHeader = headerToDisplay;
			}
	
			// This runs after either branch, so mPreviousHeader always ends as the raw header
			// title, not the possibly nulled display header. A run of identical headers therefore
			// keeps triggering the backward check.
			mPreviousHeader = headerTitle;
		}

		if (adapter != null) {
			// Only sections with an adapter are recorded, so sort orders missing from mAdapters
			// were either refused or had nothing to show.
			mAdapters.put(sortOrder, adapter);
			mDisplayedStyles.put(sortOrder, style);   
			
			// Row adapters get the details theme and side margin. The dark theme is on exactly
			// when the blurred background is on, so text stays readable over the blurred picture.
			if( adapter instanceof RowAdapter){
				((RowAdapter)adapter).setEnableShowMore(true);
				((RowAdapter)adapter).setSideMargin( getSideMargin() );
                ((RowAdapter)adapter).setUseDetailsTheme();
                ((RowAdapter)adapter).setDarkTheme(isBlurredBackgroundEnabled());

                adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
					}
				});
			}

            if( adapter instanceof ViewAdapter ){
                ((ViewAdapter)adapter).setUseDetailsTheme();
                ((ViewAdapter)adapter).setDarkTheme(isBlurredBackgroundEnabled());
            }
			
			// A loader is started when the cursor was not filled in place and the adapter is not a
			// ViewAdapter. SHARE_MY_SCHEDULE is the exception: its ViewAdapter still needs the
			// friends cursor. In every other case the views are added now and the next row is
			// loaded synchronously, so a run of view-only sections recurses once per section.
			if (launchLoader &&
					(!(adapter instanceof ViewAdapter) || style.equals(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE))) {
				launchLoader(sortOrder, style, dataExtensionKey);
			} else {
				for (int i = 0; i < adapter.getCount(); i++) {
					final View myView = adapter.getView(i, null, getViewHolder());
					if (myView != null) {
						getViewHolder().addView(myView);
					}
				}

				loadNextSection();
			}
		} else {
			loadNextSection();
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The session live bar stays hidden until a SESSION_LIVE section for an event shows it in
		// getAdapterForStyle.
		mLayoutSliding.findViewById(R.id.sliding_bottom_layout).setVisibility(View.GONE);
	}
    
    public void initSessionLiveSlideUpPanel(View view) {
        // The top strip acts as the drag handle, and 50dp of the panel stays visible while
        // collapsed.
        mLayoutSliding.setDragView(view.findViewById(R.id.slide_top));
        mLayoutSliding.setPanelHeight(dpToPx(50));

	    // Hardware volume keys then control the music stream, which the panel's scratch sound
	    // plays on.
	    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // The cast holds because the only caller checks isEvent first.
	    mSessionLiveWorker = new SessionLiveWorker((Event)mDataObj);

	    final SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {

			// These counters belong to this listener instance, so they reset when a new panel is
			// initialised.
			boolean djModeTriggered = false;
			int timesToBeADJ = 0;

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				final boolean enableDjMode = Settings.getBoolean(
						"CONFIG_enable_dj_mode", true);
				if (enableDjMode) {
					djMode(slideOffset);
				}

				// Slightly dragging the panel past 20% attaches the session live fragment once.
				// After that the flag keeps openSessionLive from running on every slide event.
				if (slideOffset > 0.2 && !isSessionLiveAttached) {
					openSessionLive();
				}
			}

			public void djMode(float slideOffset) {
				// Each new entry into the 0.4 to 0.7 band counts as one pass, and a pass is
				// counted again only after the offset leaves the band. Trace: passes 1 to 4 raise
				// the count to 4, with a toast on pass 3. Pass 5 shows a second toast, raises the
				// count to 5 and plays the sound. Later passes play the sound only. Reaching
				// exactly 0 or 1 resets the count.
				if (slideOffset == 1 || slideOffset == 0) {
					timesToBeADJ = 0;
				}

				if (slideOffset > 0.4 && slideOffset < 0.7) { // Only play it once per pass
					if (djModeTriggered == false) {

						djModeTriggered = true;
						if (timesToBeADJ < 4) {
							timesToBeADJ++;
							if (timesToBeADJ == 3) {
								Toast myToast = Toast.makeText(getApplicationContext(),
										getString(R.string.dj_one_more_time), Toast.LENGTH_SHORT);
								myToast.setGravity(Gravity.CENTER, 0, 0);
								myToast.show();
							}
						} else {
							if (timesToBeADJ == 4) {
								timesToBeADJ++;
								Toast myToast = Toast.makeText(getApplicationContext(),
										getString(R.string.tiesto_mode), Toast.LENGTH_SHORT);
								myToast.setGravity(Gravity.CENTER, 0, 0);
								myToast.show();
							}
							// Each MediaPlayer releases itself when playback completes, so
							// repeated passes do not keep players alive.
							MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.scratch);
							mediaPlayer.setVolume(1, 1);
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							mediaPlayer.start();
						}
					}
				} else {
					djModeTriggered = false;
				}
			}

			@Override
            public void onPanelExpanded(View panel) {
				// The full panel replaces the header counts, so the polling timer stops. The flag
				// check makes the activation, the header switch and the bus post happen once per
				// expansion, even if the callback repeats.
				stopInfoSyncTimer();
                if (!isPanelExpanded) {
                    isPanelExpanded = true;
                    runPanelExpanded(panel);
					SessionLiveApi.getInstance().activateSessionLive(getActivity(), mDataObj, new SessionLiveApi.OnGetRadarUsersListener() {
						@Override
						public void onSuccess(JSONArray joinedUsersInfo) {
							// The join time is stored in preferences under a key that includes the
							// object's serial, so each session keeps its own time.
							Prefs.getInstance(getApplicationContext())
									.put("session_join_time_" + mDataObj.serial(), System.currentTimeMillis());
						}

						@Override
						public void onFail() {

						}
					});

                    // Posts pause false so message syncing resumes while the panel is open.
                    BusProvider.getInstance().post(new ShouldPauseMessageSyncing(false));
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
                runCollapsePanel(panel);
            }

            @Override
            public void onPanelAnchored(View panel) {
            }
        };

        // Sliding starts disabled and is enabled only further down, when the attendee has stream
        // permission and the session is open.
        mLayoutSliding.setSlidingEnabled(false);

        // An open session shows the preview header unless it was already expanded. A closed
        // session shows the closed header and starts the countdown executor kept in
        // mSessionOpenTime.
        if (mSessionLiveWorker.isSessionOpen()) {
            if (!isPanelExpanded) {
                SessionLiveWorker.switchSlideHeader(mLayoutSliding, R.id.header_session_preview);
            }
        } else {
            SessionLiveWorker.switchSlideHeader(mLayoutSliding, R.id.header_session_closed);
            mSessionOpenTime = mSessionLiveWorker.initCountdownTimer(mLayoutSliding, this);
        }

        if(SessionLiveApi.hasCurrentAttendeeStreamPermission(getApplicationContext())) {
            if (mSessionLiveWorker.isSessionOpen()) {
                mLayoutSliding.setSlidingEnabled(true);
		        mLayoutSliding.setPanelSlideListener(panelSlideListener);
            }
        } else {
	        // Without permission, tapping the strip starts attendee activation behind a progress
	        // dialog and checks permission again afterwards.
	        final View slidingTop = view.findViewById(R.id.slide_top);
	        slidingTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
	                mLoginDialog = ViewUtil.showLoadingProgressDialog(getActivity());
					AttendeeApi.getInstance().activate(getActivity(), null,
	                new AttendeeApi.OnAttendeeActivatedListener() {
		                @Override
		                public void onAttendeeActivated(final boolean profileJustCreated) {
			                // The callback result touches views and the panel, so it is posted to
			                // the UI thread.
			                Util.runOnUiThread(getActivity(), new Runnable() {
				                @Override
				                public void run() {
									if (mLoginDialog != null) {
										mLoginDialog.dismiss();
									}
					                // The tap handler is removed first, so later taps do not start
					                // another activation. The denied branch installs a toast
					                // handler in its place.
					                slidingTop.setOnClickListener(null);
					                if (SessionLiveApi.hasCurrentAttendeeStreamPermission(getApplicationContext())) {
						                if(mSessionLiveWorker.isSessionOpen()) {
							                mLayoutSliding.setPanelSlideListener(panelSlideListener);

											mLayoutSliding.setSlidingEnabled(true);
											// With permission and an open session, the panel is
											// enabled and expanded at once, so the user lands in
											// the session without another gesture.
											mLayoutSliding.expandPane();
									    }else{
											SessionLiveWorker.switchSlideHeader(mLayoutSliding, R.id.header_session_closed);
										}
						                
					                } else {
						                slidingTop.setOnClickListener(new View.OnClickListener() {
							                @Override
							                public void onClick(View view) {
								                Toast failMessage = Toast.makeText(getApplicationContext(),
										                R.string.session_live_permission_denied, Toast.LENGTH_SHORT);
								                failMessage.setGravity(Gravity.CENTER, 0, 0);
								                failMessage.show();
							                }
						                });
					                }
				                }
			                });
		                }

		                @Override
		                public void onFail() {
							// Failure and cancel only dismiss the dialog. The strip keeps its tap
							// handler, so the user can try again.
							if (mLoginDialog != null) {
								mLoginDialog.dismiss();
							}
		                }

		                @Override
		                public void onCancel() {
							if (mLoginDialog != null) {
								mLoginDialog.dismiss();
							}
		                }
	                });
                }
            });
        }
    }

    /**
     * Reverses the expanded state: it resets the flag, shows the preview header and the action
     * bar, pauses message syncing through the bus and restarts header polling.
     */
    private void runCollapsePanel(View panel) {
        isPanelExpanded = false;
        SessionLiveWorker.switchSlideHeader(panel, R.id.header_session_preview);
        showActionBar();
		BusProvider.getInstance().post(new ShouldPauseMessageSyncing(true));

		startInfoSyncTimer(syncInfoFromWebListener);
    }

	private boolean isInfoSyncTimerShutdown() {
		// Null, terminating and shut-down executors all count as stopped, so startInfoSyncTimer
		// creates a new one in each of these cases.
		return (infoSyncTimer == null) ||
				(infoSyncTimer.isTerminating() ||
				infoSyncTimer.isShutdown());
	}

	private synchronized void startInfoSyncTimer(final ApiRequest.OnJsonObjectListener listener) {

		// Polling runs only while the panel is collapsed, the worker exists and the session is
		// open, and only when no live timer exists. It starts at once and repeats at the default
		// interval in milliseconds.
		if (!isPanelExpanded && mSessionLiveWorker != null && mSessionLiveWorker.isSessionOpen()) {
			if (isInfoSyncTimerShutdown()) {
				final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
				infoSyncTimer = timer;
				int frequency = SessionLiveUtil.getDefaultInfoUpdate();
				timer.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						SessionLiveApi.getInstance().sessionLiveInfo(getApplicationContext(), mDataObj, listener);
						// Once the session becomes read-only, the task stops its own timer. The
						// field is cleared only if it still refers to this timer, so a newer timer
						// started in the meantime is kept.
						if (mSessionLiveWorker.isSessionReadOnly()) {
							synchronized (DynamicDetails_F.this) {
								timer.shutdownNow();
								if (infoSyncTimer == timer) {
									infoSyncTimer = null;
								}
							}
						}
					}
				}, 0, frequency, TimeUnit.MILLISECONDS);
			}
		}
	}

	private synchronized void stopInfoSyncTimer() {
		// shutdownNow cancels the periodic task, purge clears the queue and the null lets the next
		// start create a fresh executor.
		if (infoSyncTimer != null) {
			infoSyncTimer.shutdownNow();
			infoSyncTimer.purge();
			infoSyncTimer = null;
		}
	}

	/**
	 * Returns the adapter for the given style, or null if nothing is to be shown.
     * @param sortOrder sort order of the section, also used as loader id
     * @param headerTitle header title of the section
     * @param headerToDisplay header to show, null if a previous section already shows it
     * @param style the style of the section
     * @param styleOptions the JSON options of the section
     * @return the adapter of the section
     */
	@Nullable
	protected CursorAdapter getAdapterForStyle(
			final int sortOrder,
			final String headerTitle,
			final String headerToDisplay,
			final DetailsDisplay.IStyle style,
			@Nullable final JSONObject styleOptions) {

		// Each style maps to at most one adapter, and a style with no match or no data returns
		// null. Adapters built here with a null cursor get their data from the loader started in
		// loadSection.
		CursorAdapter adapter = null;
		if (style.equals(DetailsDisplay.EStyle.HEADER) ||
				style.equals(DetailsDisplay.EStyle.HEADER_CENTERED_TITLE)) {
			final View headerView = getHeaderView(styleOptions);
			adapter = new ViewAdapter(getActivity());

            // Styled events get an extra highlighted view above the header inside the same
            // adapter.
            if (isEvent() && ((Event) mDataObj).isStyled()) {
                View highlightedView = View.inflate(getActivity(), R.layout.details_highlighted, null);
                ((ViewAdapter)adapter).addLayoutView(highlightedView);
            }

			((ViewAdapter)adapter).addLayoutView(headerView);
		} else if (style.equals(DetailsDisplay.EStyle.HEADER_LONGBREATHED_TITLE_AND_CATEGORY)) {
			View headerLongCategoryView = getHeaderLongBreathedTitleAndCategoryView();
			adapter = new ViewAdapter(getActivity());
			((ViewAdapter)adapter).addLayoutView(headerLongCategoryView);
		} else if (style.equals(DetailsDisplay.EStyle.ADD_FAVORITE)) {
			View addFavoriteView = getAddFavoriteView();
			if(addFavoriteView != null){
				adapter = new ViewAdapter(getActivity());
				((ViewAdapter)adapter).addLayoutView(addFavoriteView);
			}
			// SCHEDULE
		} else if (style.equals(DetailsDisplay.EStyle.SCHEDULE)) {
			// Events always open the venue on tap. Indexes open it unless the config forces the
			// event view, in which case the tap opens the event's details.
			final boolean showVenue =
					isEvent() || (isIndex() && !Settings.getBoolean("CONFIG_force_detail_event_view", false));
			final View.OnClickListener clickListener = new View.OnClickListener() {				
                @Override
                public void onClick(View v) {
                    final long eventSerial = EventAdapter.getEventSerialFromViewTag(v);
                    if (showVenue) {                                    
                        final Event event = new Event(eventSerial);
                        final long venueSerial = event.venueSerial();
                        // A non-positive venue serial means the event has no venue, so a notice is
                        // shown instead of opening a page.
                        if (venueSerial > 0L) {
							Venue.launchDetailsPageFromVenueSerial(DynamicDetails_F.this, venueSerial);
                        } else {
                            Crouton.showText(getActivity(), R.string.event_detail_time_place_alert_venue_unavailable, Style.INFO, R.id.crouton_place);
                        }
                    } else {
                        getOnEventClickListener().onClick(v);
                    }
                }         
            };
			
			// Starts with a null cursor; onCreateLoader picks the schedule query for this section
			// and populateSection swaps the result in.
			adapter = EventAdapter.newInstance(this, null, clickListener, mGAPageUri);  
			((EventAdapter)adapter).setMainHeaderTitle(headerToDisplay);
			((EventAdapter)adapter).setShowMainHeader(true);        
			((EventAdapter)adapter).setUseDateTimeFormat(true);
			((EventAdapter)adapter).setTimeAndPlace(showVenue);			                 
		} else if (style.equals(DetailsDisplay.EStyle.SUBEVENTS)) {				
			adapter = EventAdapter.newInstance(this, null, getOnEventClickListener(), mGAPageUri);  
			((EventAdapter)adapter).setMainHeaderTitle(headerToDisplay); 
			((EventAdapter)adapter).setShowMainHeader(true);
			((EventAdapter)adapter).setUseDateTimeFormat(true);          
			// INDEXES
		} else if (style.equals(DetailsDisplay.EStyle.PARTICIPANTS) ||
				style.equals(DetailsDisplay.EStyle.SUBINDEX_BY_GROUP) ||
				style.equals(DetailsDisplay.EStyle.SUBINDEX_COMBINED)) {
			adapter = new IndexWithRolesAdapter(this, mGAPageUri);				
			((IndexWithRolesAdapter)adapter).setDefaultHeader(headerToDisplay);
			((IndexWithRolesAdapter)adapter).setShowAutoHeader(true); 
			
			// Participants of an event are grouped by the "entity.name" column of the event
			// projection.
			if (style.equals(DetailsDisplay.EStyle.PARTICIPANTS) && isEvent()) {
				((IndexWithRolesAdapter)adapter).addGroupColumnIndexes(
						Event.getProjectionIndex().index("entity.name"));
			}
			
		} else if (style.equals(DetailsDisplay.EStyle.CATEGORIES)) {				
			// The object's table name is passed so categories are resolved for the right object
			// type.
			adapter = new CategoryAdapter(getActivity(), null, mDataObj.getTableName());						
			((CategoryAdapter)adapter).setDefaultHeader1(headerToDisplay);
		} else if (style.equals(DetailsDisplay.EStyle.PARENT_OBJS)) {		
			// Parent objects use the adapter that matches the page type. A type outside the three
			// checked leaves the adapter null.
			if (isEvent()) {
				adapter = EventAdapter.newInstance(this, null, getOnEventClickListener(), mGAPageUri);  
				((EventAdapter)adapter).setMainHeaderTitle(headerToDisplay); 
				((EventAdapter)adapter).setShowMainHeader(true);  
				((EventAdapter)adapter).setUseDateTimeFormat(true);
			} else if (isIndex()) {
				adapter = new IndexWithSubtitlesAdapter(this, mGAPageUri);
				((IndexWithSubtitlesAdapter)adapter).setShowAutoHeader(false);    
				((IndexWithSubtitlesAdapter)adapter).setDefaultHeader(headerToDisplay);
			} else if (isVenue()){
				adapter = new VenueAdapter(this, mGAPageUri);
				((VenueAdapter)adapter).setHeader(headerToDisplay);
			}
		} else if (style.equals(DetailsDisplay.EStyle.SPONSORS)) {				
			adapter = new SponsorAdapter(getActivity());
			((SponsorAdapter)adapter).setDefaultHeader(headerToDisplay);   	
		} else if (style.equals(DetailsDisplay.EStyle.NOTES)) {
			// getNotesView never returns null, so the notes section always gets a header view
			// followed by the editor.
			final View notesView = getNotesView();
			
			if (notesView != null) {
				adapter = new ViewAdapter(getActivity());
				((ViewAdapter)adapter).addLayoutView(getSectionHeaderView(headerToDisplay));  
				((ViewAdapter)adapter).addLayoutView(notesView);
			}
		} else if (style.equals(DetailsDisplay.EStyle.VENUE_MAP)) {
			adapter = getMapAdapter(headerToDisplay);
		} else if (style.equals(DetailsDisplay.EStyle.VENUE)) {	
			// When the object and its venue share a name, the page is effectively about the place,
			// so the map is shown instead of a one-row venue list.
			if (mVenue != null) { 
				if (mDataObj.name().equals(mVenue.name())) {
					// same name as the venue: show the map
					adapter = getMapAdapter(headerToDisplay);				
				} else {
					adapter = new VenueAdapter(this, mGAPageUri);
					((VenueAdapter)adapter).setHeader(headerToDisplay);
				}	
			}
		} else if (style.equals(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE)) {
			// The header is added hidden. populateSection reveals it and appends the friends view
			// only when the friends cursor has rows. The adapter exists once syncing has been
			// started, even with no header.
			final boolean shareMySchedEnabled = initShareMySched(sortOrder);
			if (shareMySchedEnabled) {
				adapter = new ViewAdapter(getActivity());
				if (!TextUtils.isEmpty(headerToDisplay)) {
					final View headerView = getSectionHeaderView(headerToDisplay);
					headerView.setVisibility(View.GONE);
					((ViewAdapter)adapter).addLayoutView(headerView);  
				}
			}
		} else if (style.equals(DetailsDisplay.EStyle.SUBVENUES)) {	      
			adapter = new VenueAdapter(this, mGAPageUri);
			((VenueAdapter)adapter).setHeader(headerToDisplay);
		} else if (style.equals(DetailsDisplay.EStyle.ACTION_ADDRESS)) {
			View actionAddressView = getActionAddressView(getApplicationContext());
			if (actionAddressView != null) {
				adapter = new ViewAdapter(getActivity());
				if (!TextUtils.isEmpty(headerToDisplay)) {
					((ViewAdapter)adapter).addLayoutView(getSectionHeaderView(headerToDisplay));  
				}
				((ViewAdapter)adapter).addLayoutView(actionAddressView);
			}
		} else if (style.equals(DetailsDisplay.EStyle.ACTION_TICKETS)) {
			View actionTicketsView = getActionTicketsView(getApplicationContext());
			if (actionTicketsView != null) {
				adapter = new ViewAdapter(getActivity());
				if (!TextUtils.isEmpty(headerToDisplay)) {
					((ViewAdapter)adapter).addLayoutView(getSectionHeaderView(headerToDisplay));  
				}
				((ViewAdapter)adapter).addLayoutView(actionTicketsView);
			}
		} else if (style.equals(DetailsDisplay.EStyle.RELATED)) {				
			if (isEvent()) {
				adapter = EventAdapter.newInstance(this, null, getOnEventClickListener(), mGAPageUri);  
				((EventAdapter)adapter).setMainHeaderTitle(headerToDisplay); 
				((EventAdapter)adapter).setShowMainHeader(true);
				((EventAdapter)adapter).setUseDateTimeFormat(true);
			} else if (isVenue()){
				adapter = new VenueAdapter(this, mGAPageUri);
				((VenueAdapter)adapter).setHeader(headerToDisplay);
			}		  
		} else if (style.equals(DetailsDisplay.EStyle.REGISTRATION)) {
			final View registrationView = getRegistrationView();
			
			if (registrationView != null) {
				adapter = new ViewAdapter(getActivity());
				((ViewAdapter)adapter).addLayoutView(registrationView);
			}
		} else if (style.equals(DetailsDisplay.EStyle.COUNTDOWN)) {
			final View countdownView = getCountdownView(getApplicationContext());
			
			if (countdownView != null) {
				adapter = new ViewAdapter(getActivity());
				if (!TextUtils.isEmpty(headerToDisplay)) {
					((ViewAdapter)adapter).addLayoutView(getSectionHeaderView(headerToDisplay));
				}
				((ViewAdapter)adapter).addLayoutView(countdownView);
			}
		} else if (style.equals(DetailsDisplay.EStyle.SESSION_LIVE)) {

            // Both branches leave the adapter null, so this section adds nothing to the holder.
            // The panel lives in the sliding layout, and it is set up only on API 14 and later for
            // events.
            final View bottomBar = mLayoutSliding.findViewById(R.id.sliding_bottom_layout);
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && isEvent()) {
                bottomBar.setVisibility(View.VISIBLE);
				initSessionLiveSlideUpPanel(getView());
				startInfoSyncTimer(syncInfoFromWebListener);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
		} else if (!isStandardShareEnabled() && 
				(style.equals(DetailsDisplay.EStyle.SHARE_EMAIL) ||
				style.equals(DetailsDisplay.EStyle.SHARE_SMS) ||
				style.equals(DetailsDisplay.EStyle.SHARE_FACEBOOK) ||
				style.equals(DetailsDisplay.EStyle.SHARE_TWITTER) ||
				style.equals(DetailsDisplay.EStyle.SHARE_LINKEDIN))) {	
			final Drawable drawableSelector =
					Theme.getDrawableSelector(getApplicationContext(), R.drawable.details_row_bg);
			View shareView = ShareUtil.makeShareView(getActivity(), headerToDisplay,
					style, 
					mDataObj, 
					getSideMargin(), 
					mGAPageUri, 
					drawableSelector
			);
			
			// do not add the view if null
			if (shareView != null) {
				adapter = new ViewAdapter(getActivity());
				((ViewAdapter)adapter).addLayoutView(shareView);					
			}
		}

		return adapter;
	}

	/**
	 * Hook for subclasses. The adapter starts with a null cursor and gets its data from a data
	 * extension loader or from a one-row MatrixCursor.
	 */
	protected DataExtensionAdapter getDataExtensionAdapter(String header, DetailsDisplay.IStyle style,
														String dataExtKey, JSONObject options) {
		return new DataExtensionAdapter(this, null, header, style, false, mGAPageUri,
				dataExtKey, options, mDataObj);
	}

	private void loadNextSection() {
		// When no row is left, onAllSectionsLoaded runs before the cursor is closed. The closed
		// state is what onLoadFinished later checks to ignore late deliveries.
		if (mSectionsCursor.moveToNext()) {
			loadSection();
		} else {
			onAllSectionsLoaded();
			mSectionsCursor.close();
		}
	}

	protected void onAllSectionsLoaded() {
	    // Restores an expansion saved before recreation, once every section's views are in place.
	    if (isPanelExpanded) {
	        mLayoutSliding.expandPane();
		    runPanelExpanded(mLayoutSliding);
        }
	}

	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor data) {
		// A loader can deliver again, for example after a new share-my-schedule sync. Every
		// delivery populates its section, but only the delivery for the section currently being
		// built moves the chain on.
		int id = loader.getId();
		// Only the first delivery for the section being built moves on to the next one.
		final boolean isPendingSection = !mSectionsCursor.isClosed() && mSectionsCursor.getInt(0) == id;
		populateSection(data, id);	

		if (isPendingSection) {
			loadNextSection();
		}
	}

	protected void populateSection(final Cursor data, final int id) {
		// Results for a sort order without an adapter are ignored.
		final Adapter adapter = mAdapters.get(id);
		if (adapter != null) {
			if (adapter instanceof ViewAdapter) {
				final ViewAdapter viewAdapter = (ViewAdapter)adapter;
				final DetailsDisplay.IStyle style = mDisplayedStyles.get(id);
				// With friends, the hidden header is revealed. On the first delivery the adapter
				// holds only that header, so the friends view is inflated, stored at index 1 and
				// appended together with the header. Later deliveries reuse it. An empty result
				// hides every view of the section.
				if (style != null && style.equals(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE)) {
					if (data.getCount() > 0) {
						final View headerView = viewAdapter.getFirstLayoutView();
						headerView.setVisibility(View.VISIBLE);
						
						final View shareMySchedView;	
						if (viewAdapter.getCountViews() == 1) {
							shareMySchedView = LayoutInflater.from(getActivity())
									.inflate(R.layout.details_friends, null);

							applyTheme(shareMySchedView);
							viewAdapter.addLayoutView(shareMySchedView);
							getViewHolder().addView(headerView);
							getViewHolder().addView(shareMySchedView);
						} else {
							shareMySchedView = viewAdapter.getLayoutView(1);
						}
						
						populateFriends(data, shareMySchedView);
					} else {
						for (int i = 0; i < viewAdapter.getCount(); i++) {
							viewAdapter.getLayoutView(i).setVisibility(View.GONE);
						}
					}
				}
			} else if (adapter instanceof CursorAdapter) {
				final CursorAdapter listAdapter = (CursorAdapter)adapter;
				if (listAdapter instanceof DataExtensionAdapter) {
					DataExtensionAdapter currentDataExtAdapter = (DataExtensionAdapter) listAdapter;
					// Walks back through the sections before this one while they are data
					// extension sections. If an earlier one has rows and the same header, this
					// header is hidden. For example, with keys [10, 20, 30] and id 30, section 20
					// is checked and then section 10, and the walk stops at the first adapter of
					// another kind.
					ArrayList<Integer> keyList = new ArrayList<>(mAdapters.keySet());
					int indexSortOrder = keyList.indexOf(id);

					// check previous adapters and hide the header if already shown
					for (int i = indexSortOrder; i > 0; i--) {
						Adapter previousAdapter = mAdapters.get(keyList.get(i - 1));
						if (previousAdapter != null &&
								previousAdapter instanceof DataExtensionAdapter) {
							DataExtensionAdapter previousDataExtAdapter =
									(DataExtensionAdapter) previousAdapter;
							Cursor previousCursor = previousDataExtAdapter.getCursor();
							if (previousCursor != null &&
									previousCursor.getCount() > 0 &&
									currentDataExtAdapter.getHeader().equals(previousDataExtAdapter.getHeader())) {
								currentDataExtAdapter.setShowHeader(false);
								break;
							}
						} else {
							// stop searching if the previous adapter is not a data extension adapter
							break;
						}
					}
				}

				// The cursor is swapped in before the views are built, so getCount and getView see
				// the new data.
				listAdapter.swapCursor(data);

				// A hidden marker view records where this section's block of views starts in the
				// holder. The observer below replaces exactly that block when the adapter's data changes.
				final View sectionMarker = new View(getActivity());
				sectionMarker.setVisibility(View.GONE);
				getViewHolder().addView(sectionMarker);
				// The count lives in a mutable holder because the anonymous observer must update
				// it after each rebuild.
				final TotalCountHolder totalCount = new TotalCountHolder();
				totalCount.totalCount = listAdapter.getCount();

				// Appending at the end places the views correctly because sections complete in
				// order.
				for (int i = 0; i < listAdapter.getCount(); i++) {

					final View myView = listAdapter.getView(i, null, getViewHolder());
					getViewHolder().addView(myView);
				}

				listAdapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
						// Removes the old block of views right after the marker and inserts the
						// new ones in the same place, so the other sections keep their positions.
						final int firstViewPosFinal = getViewHolder().indexOfChild(sectionMarker) + 1;

						for (int i = 0; i < totalCount.totalCount; i++) {
							// remove the views from the first view to the last element of the Adapter
							getViewHolder().removeViewAt(firstViewPosFinal);
						}

						for (int i = 0; i < listAdapter.getCount(); i++) {
							final View myView = listAdapter.getView(i, null, getViewHolder());
							// add the new views
							getViewHolder().addView(myView, firstViewPosFinal + i);

						}

						// When the section shrinks, the scroll position moves up. For example,
						// with 12 old items and density 2 it moves up by (12 - 5) × 200 = 1400 px
						// from the current scrollY.
						if (listAdapter.getCount() < totalCount.totalCount) {
							int moveTo = mScrollView.getScrollY();
							moveTo -= (totalCount.totalCount - 5) * dpToPx(100);
							mScrollView.smoothScrollTo(0, moveTo);
						}
						totalCount.totalCount = listAdapter.getCount();
					}
				});
			}
		}
	}

	protected int dpToPx(int dp) {
	    // Rounds to the nearest pixel by adding 0.5 before the int cast. For example, 50dp at
	    // density 1.5 gives 75.5, which becomes 75.
	    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Mutable count box shared between populateSection and its data set observer.
	 */
	private class TotalCountHolder {
		public int totalCount = 0;
	}

	private View.OnClickListener getOnEventClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final long eventSerial = EventAdapter.getEventSerialFromViewTag(v); 
				EventObj.launchDetailsPageFromEventSerial(DynamicDetails_F.this, eventSerial, null);
			}
		};
	}
	
	protected void launchLoader(
			final int loaderId,
			final DetailsDisplay.IStyle style,
			final String dataExtensionKey) {

		// The data extension key may be null; onCreateLoader then falls back to the style.
		// restartLoader drops any earlier loader with the same id, so repeated calls reload the
		// section.
		final Bundle args = new Bundle();
		args.putString(LOADER_ARG_DATA_EXT_KEY, dataExtensionKey);
		args.putSerializable(LOADER_ARG_STYLE, new DetailsDisplay.DisplayStyle(style));
		getLoaderManager().restartLoader(loaderId, args, this);
	}

	@Override
	public void onStop() {
		// The countdown executor is shut down and dropped. Every section loader is then destroyed,
		// since mAdapters keys are exactly the loader ids started.
		if (mSessionOpenTime != null) {
			mSessionOpenTime.shutdownNow();
			mSessionOpenTime.purge();
			mSessionOpenTime = null;
		}
		for (Integer loaderId : mAdapters.keySet()) {
			getLoaderManager().destroyLoader(loaderId);
		}
		super.onStop();
	}
	
	@Nullable
	private CursorAdapter getMapAdapter(String header) {
		ViewAdapter adapter= null;
		// The map needs a venue with coordinates and the store check to pass. The header goes
		// first, then the map view, and setupMapView runs after createMapView.
		if(mVenue != null && mVenue.latLng() != null
				&& Util.isGooglePlayStoreAvailable(getActivity())){						 
			adapter = new ViewAdapter( getActivity() );
			adapter.addLayoutView( getSectionHeaderView(header));
			View map = createMapView();
			adapter.addLayoutView(map);
			setupMapView();
		}
		return adapter;
	}

	@Nullable
	protected View getSectionHeaderView(String title) {
		View view = null;
        
        // An empty or null title yields no view, and callers check for null. Titles are shown
        // uppercase with the "details_" style prefix.
        if(!TextUtils.isEmpty(title)) {
        	int sidePadding = getSideMargin();
        	// text transform
        	
            view = ViewUtil.MakeSectionHeaderItem.with(getActivity(), title.toUpperCase())
            		.prefix("details_")
            		.sidePadding(sidePadding)
            		.getView();
        }
		
		return view;
	}

	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
		// do not reset the view
	}

	@Nullable
	protected View getHeaderView(@Nullable final JSONObject styleOptions) {
		View headerView;
		
		final ImageView playBtn;
		final TextView nameTv;
		final TextView subtitleTv;

		// Any type containing "wide" uses the wide layout. "title" drops the picture, and every
		// other value, including the default "square", uses the thumbnail.
		final String headerType = getHeaderType(styleOptions);
		
		if (headerType.contains("wide")) {	
			headerView = ViewUtil.makeHeaderItem(getActivity(), true);
			mHeaderPictureView = (ImageView) headerView.findViewById(R.id.detail_wide_picture);
            mZoomThumbBtn = (ImageView) headerView.findViewById(R.id.header_wide_thumb_zoom);
			playBtn = (ImageView) headerView.findViewById(R.id.header_wide_play);
			nameTv = (TextView) headerView.findViewById(R.id.header_name);
			subtitleTv = (TextView) headerView.findViewById(R.id.subtitle);
		} else {
			// standard
			headerView = ViewUtil.makeHeaderItem(getActivity());
			if (headerType.equals("title")) {
				// Setting the picture view to null makes initHeaderImage and recycleHeaderImage
				// skip the image. mZoomThumbBtn keeps whatever value it had before.
				mHeaderPictureView = null;
				headerView.findViewById(R.id.detail_thumb_bg).setVisibility(View.GONE);
			} else {				
				mHeaderPictureView = (ImageView) headerView.findViewById(R.id.thumb);
                mZoomThumbBtn = (ImageView) headerView.findViewById(R.id.thumb_zoom);
			}
			
			playBtn = (ImageView) headerView.findViewById(R.id.header_play);
			nameTv = (TextView) headerView.findViewById(R.id.header_name);
			subtitleTv = (TextView)headerView.findViewById(R.id.subtitle);
		}

		// if fit style is asked
		if(mHeaderPictureView != null && styleOptions != null
				&& styleOptions.optString("scale").equals("fit")) {
			mHeaderPictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mHeaderPictureView.setBackgroundColor(
					Theme.GetColor.with(getApplicationContext())
							.res(R.color.detail_header_thumb_bg)
							.getColor());
		}

		// The play button appears only for event objects that have media and only while the config
		// allows quick play. Playback starts only when a network connection is present.
		if (mDataObj instanceof EventObj &&
				Settings.getBoolean("CONFIG_quickplay_details_header_enable", true)) {
			final EventObj eventObj = (EventObj) mDataObj;
			if (eventObj.hasMedia(getApplicationContext())) {
				playBtn.setVisibility(View.VISIBLE);
				playBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(NetworkUtil.internetConnectedOrCrouton(getActivity())) {
							eventObj.quickPlayMedia(getActivity());
						}
					}
				});
			}
		}

		nameTv.setText(mDataObj.name());

		// subtitle from the data object
    	String subtitle = mDataObj.subtitle();

    	// if empty and allowed by settings, we get the catgories as subtitle
    	if (TextUtils.isEmpty(subtitle) && Settings.getBoolean("CONFIG_show_details_subtitle_categories", true)) {
    		subtitle = mDataObj.categoriesCSV(getApplicationContext());
    	}

        if (!TextUtils.isEmpty(subtitle)) {
			subtitleTv.setText(subtitle);
        } else {
        	subtitleTv.setVisibility(View.GONE);
        }

		// Loading the picture last lets it use the picture view chosen above.
		initHeaderImage();

		return headerView;
	}

	/**
	 * The styleOption 'type' in the details_display table
	 * can be one of the following:
	 *      square, the default, an ImageView with a preferably square image
	 *      wide, a longer ImageView on top of the header
	 *      title, no header image, only the main title and the subtitle
	 */

    protected String getHeaderType(@Nullable final JSONObject styleOptions) {
		// A null options object and a missing "type" both fall back to "square".
		return styleOptions == null ? "square" : styleOptions.optString("type", "square");
	}

	private  View getHeaderLongBreathedTitleAndCategoryView() {
		// This header casts mDataObj to Event, so this style suits event pages. The category label
		// shows only when both colors are non-empty, and the subtitle is set only when a category
		// exists.
		View view = View.inflate(getApplicationContext(), R.layout.details_header_long_category, null);

		TextView nameTv = (TextView) view.findViewById(R.id.header_name);
		TextView subtitleTv = (TextView) view.findViewById(R.id.subtitle);

		// applying theme
		ViewUtil.applyThemingOnHeaderView(getApplicationContext(),
				view,
				"",
				"",
				R.color.detail_header_bg,
				R.color.detail_header_textColor
		);

		nameTv.setText(mDataObj.name());

		EventCategory category = ((Event) mDataObj).getCategoryWithColor(getApplicationContext());
		if(category != null) {
            String bgColor = category.backgroundColor();
            String textColor = category.textColor();

            if(!TextUtils.isEmpty(bgColor) && !TextUtils.isEmpty(textColor)) {
                TextView categoryHeader = (TextView) view.findViewById(R.id.details_header_text_category);
                categoryHeader.setBackgroundColor(ViewUtil.parseHexaColor(bgColor));
                categoryHeader.setTextColor(ViewUtil.parseHexaColor(textColor));
                categoryHeader.setText(category.name());
                categoryHeader.setVisibility(View.VISIBLE);
            }

			subtitleTv.setText(mDataObj.subtitle());
		}

		return view;
	}
	
	@Nullable
	protected View getAddFavoriteView() {
		View view = null;

		// Tapping the row forwards to the favorite button, so the row and the button share the
		// handler installed by configureFavButton.
		if (isAddFavoriteEnabled()) {

			final boolean isFavorite = mDataObj.isFavorite(getActivity());
			final String label = getAddFavoriteLabel(isFavorite);

			view = ViewUtil.MakeRowItem.with(getActivity(), label)
					.setSerial(mDataObj.serial())
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							view.findViewById(R.id.favorite).performClick();
						}
					}).getView();

			// The button and title are kept in fields so onFavoriteChanged can update them when
			// the favorite changes elsewhere.
			view.findViewById(R.id.content_layout).setBackgroundColor(
					Theme.getColor(getActivity(), R.color.detail_favorite_add_bg));

			mAddFavoriteTextView = (TextView) view.findViewById(R.id.title);
			mAddFavoriteBtn = (ImageButton) view.findViewById(R.id.favorite);

			view.setTag(R.id.tag_GA_page_uri, mGAPageUri);

			ViewUtil.configureFavButton(view, mDataObj, this);

			view.findViewById(R.id.favorite_separator).setVisibility(View.GONE);
			view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
			view.findViewById(R.id.divider).setVisibility(View.GONE);

			applyDetailsViewTheme(view, getApplicationContext());
		}

		return view;
	}

	protected boolean isAddFavoriteEnabled() {
		// An empty type disables the row. Otherwise the favorites config decides whether this type
		// can be added.
		final String type = mDataObj.getDetailsDisplayType();
		boolean enabled;

		if (TextUtils.isEmpty(type)) {
			enabled = false;
		} else {
			TabConfig favConf = FavConfig.getInstance();
			enabled = favConf.isTypeInList(type);
		}

		return enabled;
	}

	protected String getAddFavoriteLabel(boolean isFavorite) {
		// Both labels can be overridden per table name through settings keys, with string
		// resources as defaults, and both are uppercased. The favorite state decides which one is
		// returned.
		String labelAdd =
				Settings.getString(
						"SEMANTICS_detail_"+ mDataObj.getTableName() +
								"_favorite_add",
						getString(R.string.add_to_my_favorites)).toUpperCase();

		String labelAdded =
				Settings.getString(
						"SEMANTICS_detail_"+ mDataObj.getTableName() +
								"_favorite_added",
						getString(R.string.added_to_my_favorites)).toUpperCase();

		final String label;
		if (isFavorite) {
			label = labelAdded;
		} else {
			label = labelAdd;
		}

		return label;
	}

	@NonNull
	protected View getNotesView() {
		// The rating bar is shown only when the config value is false, and that value defaults to
		// true, so by default it is hidden.
		mNotesView = View.inflate(getActivity(), R.layout.details_notes, null);
		applyTheme(mNotesView);
		final EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);
		final RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);
		if (!Settings.getBoolean("CONFIG_disable_notes_star_rating", true)) {
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
		}

		// An existing note fills the editor and becomes the saveNotes baseline. Without one, the
		// empty baseline from the field initialiser stays.
		NoteFavorites.Note note = NoteFavorites.loadNote(
				getActivity(), mDataObj.getType(), mDataObj.serial());

		if (note != null) {
			edit.setText(note.text);
			ratingBar.setRating(note.rating);
			mPreviousNoteVersion = note;
		}

		final Button exportBtn = (Button) mNotesView.findViewById(R.id.notesExportBtn);
		if (Settings.getBoolean("CONFIG_enable_export_note_detail", true)) {
			exportBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NonNull final View v) {
					Util.hideKeyboard(getActivity(), v.getWindowToken());

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.export_notes);
					alert.setCancelable(true);
					alert.create();

					// Exporting all notes saves the current edit first, so the export includes it.
					alert.setPositiveButton(R.string.export_this_note, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(@NonNull DialogInterface dialog, int whichButton) {
							GATrackEvent("Export Notes", "", 0);
							exportNote();
						}
					});
					alert.setNeutralButton(R.string.export_all_notes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(@NonNull DialogInterface dialog, int whichButton) {
							GATrackEvent("Export Notes", "", 0);
							saveNotes();
							NoteFavorites.exportAllNotes(getActivity());
						}
					});

					alert.show();
				}
			});                
		} else {
			exportBtn.setVisibility(View.GONE);
		}

		return mNotesView;
	}
	
	/**
	 * A hidden rating bar exports a rating of -1. An index opened from an event exports under that
	 * event's serial with type "event".
	 */
	protected void exportNote() {
		final NoteFavorites.Note note = new NoteFavorites.Note();        		
		final RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);
		
		if(ratingBar.getVisibility() == View.VISIBLE){			
			note.rating = ratingBar.getRating();
		}else{
			note.rating = -1;
		}
		
		final EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);
		note.text = edit.getText().toString();
		
		if (mEventSerialComeFrom > 0) {
			note.serial = mEventSerialComeFrom;
			note.type = "event";
		} else {
			note.serial = mDataObj.serial();
			note.type = mDataObj.getType();
		}
		
		NoteFavorites.exportNotes(getActivity(), note);        		
	}

	/**
	 * The trimmed text and the rating are compared with the baseline, and only a change is
	 * written. A note with text is stored with the favorite flag 1, an empty one with 0. Auto-sync
	 * runs only when it is enabled and the attendee is logged in. The baseline is then updated, so
	 * repeated onPause calls do not save twice.
	 */
	protected void saveNotes() {
		if (mNotesView != null) {
			final EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);
			final RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);

			float rating = ratingBar.getRating();
			String noteText = edit.getText().toString().trim();

			if (!mPreviousNoteVersion.text.equals(noteText) ||
					mPreviousNoteVersion.rating != rating) {

				int isFav = (TextUtils.isEmpty(noteText)) ? 0 : 1;

				NoteFavorites.saveEditedNote(
						getApplicationContext(),
						mDataObj.getType(),
						mDataObj.serial(),
						noteText,
						rating,
						isFav
				);

				if (NoteSyncApi.getInstance().isAutoSyncOnNoteEnabled() && AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
					NoteSyncApi.getInstance().syncNotes(getActivity(), null);
				}

				mPreviousNoteVersion.text = noteText;
				mPreviousNoteVersion.rating = rating;

			}
		}
	}

	protected int getSideMargin() {
		// The dimension resource is read as a float, truncated to int and converted from dp to
		// pixels.
		return Util.dpToPixel(
				getActivity(),
				Theme.GetDimension.with(getApplicationContext())
						.res(R.dimen.details_side_margin)
						.getDimensionFloat()
		.intValue()
		);
	}

	@Nullable
	protected View getRegistrationView() {
		LinearLayout container = null;
		
		if (isEvent()) {
			final String eventRegistrationRequirement = ((Event)mDataObj).getRegistrationRequirement();
			if (eventRegistrationRequirement != null && eventRegistrationRequirement.equals("1")) {
				final RegistrationSession.RegistrationStatus registrationSessionStatus = 
						RegistrationSession.getRegistrationStatus(getActivity(), mDataObj.original_serial());
				if (registrationSessionStatus == null) {
					// no registration status: no view
				} else {                        
					container = new LinearLayout(getActivity());
					container.setOrientation(LinearLayout.VERTICAL);
					int pad = Util.dpToPixel(getActivity(), 8);
					container.setPadding(pad, pad, pad, pad);
					
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View view = inflater.inflate(R.layout.event_detail_register_row, null, false);
					final TextView registTv = (TextView) view.findViewById(R.id.registration_status);
					final Button registerBtn = (Button) view.findViewById(R.id.register_btn);
					registerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtil.showRegisterSessionDialog(null, mDataObj, registrationSessionStatus.registrationState, DynamicDetails_F.this, mDataObj.serial());
                        }
                    });
					final TextView seatsTv = (TextView) view.findViewById(R.id.seats);
					seatsTv.setVisibility(View.GONE);
					container.addView(view);
					
					switch (registrationSessionStatus.registrationState) {
					case PENDING:
						registTv.setText(getString(R.string.eventdetail_register_pending));
						seatsTv.setVisibility(View.GONE);
						registerBtn.setSelected(true);
						registerBtn.setText(getString(R.string.cancel));
						break;
	
					case REGISTERED:
						registTv.setText(getString(R.string.eventdetail_registered));
						seatsTv.setVisibility(View.GONE);
						registerBtn.setSelected(true);
						registerBtn.setText(getString(R.string.cancel));
								break;
					default:
						registTv.setText(getString(R.string.eventdetail_register_required));
						seatsTv.setVisibility(View.VISIBLE);
						registerBtn.setSelected(false);
						registerBtn.setText(getString(R.string.register));
						break;
					}

					// Seats are requested only while the seat line is visible and a seats URL is
					// configured. The callback skips a detached fragment, and a count of 0 or less
					// disables the button.
					if (seatsTv.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(Settings.getString("API_get_seats_url"))) {
						GetSeatsRequest.run(getActivity(), 
								CachePidTable.getInstance(getActivity()).getOriginalCodeFromPid(Model.getPid(getActivity())),  
								mDataObj.original_serial(), new GetSeatsRequest.OnSeatsResultsListener() {

									@Override
									public void OnResult(@Nullable final Integer seats) {
										if (!isDetached()) {
											Util.runOnUiThread(DynamicDetails_F.this, new Runnable() {

												@Override
												public void run() {
													if (seats != null) {                    							
														seatsTv.setText(String.format(getString(R.string.eventdetail_seats_available), seats));
														if (seats <= 0) {
															registerBtn.setEnabled(false);
														}
													}
												}
											});
										}
									}
								});
					}
				}
			}
		}
		
		return container;
	}
	
	/**
	 * Rebuilds the registration section's views inside its existing adapter after a registration
	 * change reaches onRegistrationStateChanged.
	 */
	protected void updateRegistrationView() {
		final ViewAdapter adapter = (ViewAdapter)
				findAdapterByDisplayStyle(DetailsDisplay.EStyle.REGISTRATION);
		if (adapter != null) {
            adapter.removeAllView();
			adapter.addLayoutView(getRegistrationView());
		}
	}
	
	@Subscribe
	public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged syncDone) {
		updateRegistrationView();
	}
	
	/**
	 * Events use their own serial. Other pages need an origin event above 0, or the section is
	 * skipped. After a successful sync the friends loader is restarted on the UI thread, and true
	 * is returned as soon as the sync has been started.
	 */
	protected boolean initShareMySched(final int sortOrder) {
		boolean enabled = false;
		if (ShareMySchedule.isEnabled(getActivity())) {
			if (isEvent()) {
				mSerialShareMySchedule = mDataObj.serial();
			} else if (mEventSerialComeFrom <= 0) {
				return enabled;
			} else {
				mSerialShareMySchedule = mEventSerialComeFrom;
			}
			
			ShareMySchedule.getInstance(getActivity()).sync(getActivity(), new OnFinishListener() {
				
				@Override
				public void onFinish(final Boolean success) {
					if (success != null && success) {         						
						Util.runOnUiThread(getActivity(), new Runnable() {							
							
							@Override
							public void run() {                                   
								launchLoader(sortOrder, DetailsDisplay.EStyle.SHARE_MY_SCHEDULE, null);						
							}
						});		
					}
				}				
			});
			
			enabled = true;
		}
		
		return enabled;
	}
	
	private void populateFriends(final Cursor friendsByEventCursor, final View friendsView) {
		// Shows at most three avatars from the friends cursor. For example, 5 friends give three
		// avatars plus "...", and the plural title is formatted with 5.
		final int count = friendsByEventCursor.getCount();         
		
		final LinearLayout avatarsList = (LinearLayout) friendsView.findViewById(R.id.friends_avatars);
		avatarsList.removeAllViews();
		for (int i = 0; friendsByEventCursor.moveToNext(); i++) {
			// The loop reads the cursor from its current position and stops at the fourth row, so
			// only three avatar views are added.
			if (i >= 3) {
				break;
			}
			
			final View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.friend_avatar, null);
			final ImageView avatarIV = (ImageView) view.findViewById(R.id.friend_avatar);  
			avatarsList.addView(view);
			
			final ShareMySchedule.Friend friend = new ShareMySchedule.Friend(
					friendsByEventCursor.getString(0), 
					friendsByEventCursor.getString(1), 
					friendsByEventCursor.getString(2),
					friendsByEventCursor.getString(3)
					);
			
			ImageUtil.PopulateImageView.with(getActivity(), avatarIV, friend.thumbnailUrl)
				.placeholder(ViewUtil.getPlaceholderDrawable(getApplicationContext(),
						ViewUtil.PLACEHOLDER_TYPE.ATTENDEE))
				.checkIfSame(true)
				.run();
		}
		
		if (count > 3) {
			AzimovTextView ellipsis = new AzimovTextView(getActivity());
			ellipsis.setText("...");
			avatarsList.addView(ellipsis);
		}      
		
		TextView showAllFriendsTv = (TextView) friendsView.findViewById(R.id.title); 
		showAllFriendsTv.setText(getResources().getQuantityString(
				ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "plurals", "friends_title"),
				count, 
				count)); 
		
		friendsView.setOnClickListener(new View.OnClickListener() {
			
			// Opens the friends list for the same event serial the loader used.
			@Override
			public void onClick(final View v) {
				final Bundle args = new Bundle();
				args.putInt("key_event_serial", mSerialShareMySchedule);
				
				final EventFriendsList_Activity_Fragment fragment = 
						new EventFriendsList_Activity_Fragment();
				fragment.setArguments(args);
				
				Navigation_Activity.addFragment(getActivity(), fragment);
			}
		});		
	}
	
	@Nullable
	protected View getCountdownView(Context context) {
		// Hook for subclasses. Returning null means a COUNTDOWN section gets no adapter.
		return null;
	}
	
	protected void updateCountdownView() { 
		/*
		 * This method is called onResume()
		 * If your view has a countdown, check it here. 
		 */
	}
	
	@Nullable
	protected View getActionAddressView(final Context context) {
		View actionAddressView = null;
		    
		// Directions are offered only when a venue exists, directions are available and a provider
		// is configured. A venue with tiles is excluded while the hide-directions config is on,
		// which is its default.
		if (!(mVenue == null ||
				(mVenue.hasTiles(context) &&
						Settings.getBoolean("CONFIG_details_subvenues_hide_directions", true))) &&
				mVenue.isDirectionsAvailable() &&
				!TextUtils.isEmpty(getString(R.string.map_directions_provider))) {
			actionAddressView = ViewUtil.MakeRowItem.with(getApplicationContext(),
                    Settings.getString("SEMANTICS_detail_venue_action_get_directions", getString(R.string.Directions)))
                .setSubtitle(mVenue.address())
                .setThumbnailDefault(R.drawable.ic_menu_directions)
                .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GATrackEvent("Clicked", Settings.getString("SEMANTICS_detail_venue_action_get_directions", getString(R.string.Directions)), 0);
                    String chooser = getString(R.string.Directions) + "...";
                    LatLng venueLatLng = mVenue.latLng();
                    
                    // The provider resource string picks the intent helper. A value that matches
                    // none of the four known providers makes the tap do nothing beyond tracking.
                    if (getString(R.string.map_directions_provider).equals(getString(R.string.mapquest))) {
                        Util.mapquestMapWebpage(getActivity(), venueLatLng, mVenue.name(), chooser);

                    } else if (getString(R.string.map_directions_provider).equals(getString(R.string.gmapsnavigation))) {
                    	Util.gmapsNavigation_intent(getActivity(), venueLatLng, mVenue.name(), chooser);
                    } else if (getString(R.string.map_directions_provider).equals(getString(R.string.gmapsdirections))) {
                    	Util.gmapsDirections_intent(getActivity(), venueLatLng, chooser);
                    } else if (getString(R.string.map_directions_provider).equals(getString(R.string.gmaps))) {
                        Util.gmapsCenter_intent(getActivity(), venueLatLng, mVenue.name(), chooser);
                    }
                }
			}).getView();
			
			applyTheme(actionAddressView);
		}
		
		return actionAddressView;
	}
	
	@Nullable
	private View getActionTicketsView(final Context context) {
		View actionTicketsView = null;
		
        if(isEvent()){
            final Event event = (Event) mDataObj;
            final String ticketsUrl = event.tickets_url();
            
            if (!TextUtils.isEmpty(ticketsUrl)) {
                String price = event.price();

                // An empty price or the string "0" shows the free label instead.
                if (TextUtils.isEmpty(price) || "0".equals(price)) {
                	price = getString(R.string.free);
                }
                
                actionTicketsView = ViewUtil.MakeRowItem.with(getApplicationContext(),
                        Settings.getString("SEMANTICS_detail_venue_action_buy_tickets", getString(R.string.livexp_tickets)))
                    .setSubtitle(price)
                    .setThumbnailDefault(R.drawable.ticket_icon)
                    .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GATrackEvent("Get Ticket", ticketsUrl, 0);
                        Util.browser_intent(context, ticketsUrl, context.getString(R.string.get_tickets) + "...");
                    }
                }).getView();
                
                applyTheme(actionTicketsView);
            }
        }
		
		return actionTicketsView;
	}
	
	/**
	 * Logged-in attendees see "view" if joined, "join" if others are already subscribed, and "join
	 * first" if nobody is. Logged-out users see the sign-in text. Each label can be overridden in
	 * settings.
	 */
	private String joinStatus(boolean isAttendeeLogged, boolean isJoined, int countSubscribers) {
        String title;
        if (isAttendeeLogged) {
            if (isJoined) {
                title = Settings.getString("SEMANTICS_radar_view_discussion", getString(R.string.session_live_join_title_view));
            } else {
                if(countSubscribers > 0) {
                    title = Settings.getString("SEMANTICS_radar_join_discussion", getString(R.string.session_live_join_title_join));
                }
                else {
                    title = Settings.getString("SEMANTICS_radar_join_first_discussion", getString(R.string.session_live_join_first));
                }
            }
        } else {
            title = Settings.getString("SEMANTICS_radar_login_to_join_discussion", getString(R.string.session_live_join_title_sign_in));
        }
        return title;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before the superclass call so onCreate can restore the panel state.
        outState.putBoolean(IS_EXPANDED, isPanelExpanded);
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Margins, background and text colors are applied in that order, and each step skips missing
	 * views.
	 */
	protected void applyTheme(View view){
		applySideMargin(view);
		applyBackground(view);
        applyDetailsViewTheme(view, getApplicationContext());
	}

	/**
	 * The content layout and divider are cast to LinearLayout.LayoutParams, so they must sit
	 * inside LinearLayouts.
	 */
	protected void applySideMargin(@NonNull View view){
		int sideMargin = getSideMargin();
        View contentLayout = view.findViewById(R.id.content_layout);
        if (contentLayout != null) {
        	((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).setMargins(sideMargin, 0, sideMargin, 0);
        }
        
        View divider = view.findViewById(R.id.divider);
        if (divider != null) {
        	((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(sideMargin, 0, sideMargin, 0);
        }
	}
	
	protected void applyBackground(@NonNull View view){
		View contentLayout = view.findViewById(R.id.content_layout);
		if(contentLayout != null){
			Reflect.setViewBackgroundDrawable(
					contentLayout,
					Theme.getDrawableSelector(getActivity(), R.drawable.details_row_bg));
		}
	}

    /**
     * Each missing id gives null, and the color setters ignore null, so any row layout can pass
     * through.
     */
    public static void applyDetailsViewTheme(View view, Context context) {
        setTitleTextColor((TextView) view.findViewById(R.id.title), context);
        setTitleTextColor((TextView) view.findViewById(R.id.name), context);
        setTitleTextColor((TextView) view.findViewById(R.id.descriptionText), context);

        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle2), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle3), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.date), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.distance), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.event_distance), context);
        
        View divider = view.findViewById(R.id.divider);
        
        if (divider != null) {
			divider.setBackgroundColor(
					Theme.GetColor.with(context)
							.res(R.color.details_divider_line)
							.getColor());
		}
    }
    
    public static void setTitleTextColor(@Nullable TextView titleTV, @NonNull Context context) {
    	if (titleTV != null) {
    		titleTV.setTextColor(Theme.GetColor.with(context)
					.res(R.color.details_row_title_textColor)
					.getColor());
    	}
	}
    
    public static void setSubtitleTextColor(@Nullable TextView subtitleTV, @NonNull Context context) {
    	if (subtitleTV != null) {
    		subtitleTV.setTextColor(Theme.GetColor.with(context)
					.res(R.color.details_row_subtitle_textColor)
					.getColor());
    	}
	}
	@Override
	public void onPause() {

		// Stops polling, saves the note, clears the header image and restores the action bar if
		// the panel was expanded, so the next screen is not left without it.
		stopInfoSyncTimer();

		saveNotes();
		recycleHeaderImage();

        if(mLayoutSliding != null && mLayoutSliding.isExpanded()) {
            showActionBar();
        }

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause. It reloads the header image, hides the action bar again for an expanded
		// panel and re-attaches session live. A collapsed panel restarts polling and pauses
		// message syncing.
		initHeaderImage();
		updateCountdownView();

        if(mLayoutSliding != null && mLayoutSliding.isExpanded()) {
        	hideActionBar();
        }
        if(isSessionLiveAttached){
        	openSessionLive();
        }

		if (!isPanelExpanded) {
			startInfoSyncTimer(syncInfoFromWebListener);
			BusProvider.getInstance().post(new ShouldPauseMessageSyncing(true));
		}
	} 
	
	private void recycleHeaderImage() {
		// Clearing the bitmap releases the image while paused; initHeaderImage reloads it in
		// onResume.
		if(mHeaderPictureView != null) {	
			Drawable drawable = mHeaderPictureView.getDrawable();
			Boolean tagToRecycle = (Boolean) mHeaderPictureView.getTag(R.id.tag_image_to_recycle);

			if (drawable instanceof BitmapDrawable && tagToRecycle != null
					&& tagToRecycle.booleanValue()) {

				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmapDrawable.getBitmap();
			}

			mHeaderPictureView.setImageBitmap(null);
		}
	}
	
	protected void initHeaderImage() {

		// A big picture enables the tap-to-fullscreen dialog and, if configured, the zoom icon.
		// Without a big picture, the standard picture is loaded and this method adds no tap
		// handler.
		if (mHeaderPictureView != null) {

			// which big image url?
			String pictureUrl = mDataObj.picture_big_url();
			if (!TextUtils.isEmpty(pictureUrl)) {
                // for the big picture of the header, support zoom display
                if(mZoomThumbBtn != null && Settings.getBoolean("CONFIG_details_header_picture_zoom_ic_enable", false)) {
                    mZoomThumbBtn.setVisibility(View.VISIBLE);
                }

				mHeaderPictureView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Make it dialog fullscreen and add there an ImageView
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

						ImageView fullScreenImageView = new AzimovImageView(getActivity());
						fullScreenImageView.setImageDrawable(mHeaderPictureView.getDrawable());
						fullScreenImageView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        fullScreenImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

						dialog.setContentView(fullScreenImageView);
						dialog.show();
					}
				});
            }
            else {
                // if not big picture url, use the standard picture
                pictureUrl = mDataObj.picture_url();
            }

            // default placeholder
            ViewUtil.PLACEHOLDER_TYPE placeholderType = getHeaderPicturePlaceholder();

            Drawable placeHolder = ViewUtil.getPlaceholderDrawable(getApplicationContext(),
                    placeholderType);

            ImageUtil.PopulateImageView.with(getActivity(), mHeaderPictureView, pictureUrl)
                    .placeholder(placeHolder)
                    .run();
		}
	}

	/**
	 * Returns the placeholder type for the header picture.
	 * Subclasses can specialize it.
	 * @return placeholder
	 */
	protected ViewUtil.PLACEHOLDER_TYPE getHeaderPicturePlaceholder() {
		// Placeholders follow the object type, with a generic one for anything else.
		final ViewUtil.PLACEHOLDER_TYPE placeholderType;

		if (isEvent()) {
			placeholderType = ViewUtil.PLACEHOLDER_TYPE.EVENT;
		} else if (isIndex()) {
			placeholderType = ViewUtil.PLACEHOLDER_TYPE.INDEX;
		} else if (isVenue()) {
			placeholderType = ViewUtil.PLACEHOLDER_TYPE.VENUE;
		} else {
			placeholderType = ViewUtil.PLACEHOLDER_TYPE.GENERIC;
		}

		return placeholderType;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share menu is built only when standard sharing is enabled. The two package names
		// checked first get their own message or share flow and the listener returns true. Every
		// other target is tagged through Elrozo once setup is complete, and the listener returns
		// false.
		if (isStandardShareEnabled()) {
			inflater.inflate(R.menu.share_menu, menu);
			MenuItem item = menu.findItem(R.id.menu_item_share);
			mShareActionProvider =
					(AzimovShareActionProvider) MenuItemCompat.getActionProvider(item);

			final String msg = mDataObj.getEmailMessage(getApplicationContext());
			final String link = mDataObj.getFacebookLink(getApplicationContext());
			final String title = mDataObj.getEmailSubject(getApplicationContext());

			mShareActionProvider.setOnShareTargetSelectedListener(
					new AzimovShareActionProvider.OnShareTargetSelectedListener() {
						@Override
						public boolean onShareTargetSelected(AzimovShareActionProvider source,
															 Intent intent) {
							boolean shared = true;
							final String packageName = intent.getComponent().getPackageName();

							if ("com.twitter.android".equalsIgnoreCase(packageName)) {
								String twitterMessage =
										mDataObj.getTwitterMessage(getApplicationContext());
								intent.putExtra(Intent.EXTRA_TEXT, twitterMessage);
								getActivity().startActivity(intent);

							} else if ("com.facebook.katana".equalsIgnoreCase(packageName)) {
								FacebookApi.getInstance().shareViaFacebook(getActivity(), mDataObj);
							} else {
								// ELROZO AMPLIFYING
								final Context context = getApplicationContext();
								if (Elrozo.getInstance(context).isSetupComplete()) {
									try {
										PackageManager pm = context.getPackageManager();
										ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
										final CharSequence appName = pm.getApplicationLabel(ai);
										Elrozo.getInstance(context).tag(
												new String[] {
														"Amplifying",
														appName.toString()
												}
										);

	                                    Elrozo.getInstance(context).tag(
	                                            new String[] {
	                                                    "Sharing",
	                                                    mDataObj.name(),
	                                                    ((Azimov_Activity) getActivity()).getAzimovTitle(),
	                                                    appName.toString()
	                                            }
	                                    );

									} catch (PackageManager.NameNotFoundException e) {
									}
								}
								shared = false;
							}
							return shared;
						}
					}
			);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The link is appended on a new line only when it is non-empty.
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg + (TextUtils.isEmpty(link) ? "" : ("\n" + link)));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.setType("text/plain");
			setShareIntent(sendIntent);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	private Boolean isStandardShareEnabled() {
		return Settings.getBoolean("CONFIG_details_enable_share", true);
	}

	private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public boolean onBackPress() {
		// While the panel is expanded, the session live fragment gets the back press first, and
		// the panel collapses only if it does not handle it. The key counts as handled whenever
		// the panel was expanded.
		boolean handled = true;

		if(mLayoutSliding.isExpanded()) {
            final Fragment fragSessionLive = getChildFragmentManager()
					.findFragmentById(R.id.fml_session_live_holder);
            if (fragSessionLive == null || !((OnBackPressListener) fragSessionLive).onBackPress()) {
                mLayoutSliding.collapsePane();
            }
		} else {
			handled = false;
		}

		return handled;
	}

    private boolean isActionBarShowing() {
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        return actionBar.isShowing();
    }

    private void showActionBar() {
        // The view_padding view is shown together with the action bar and hidden with it.
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        if(!actionBar.isShowing()) {
            actionBar.show();
        }
		View padding = getActivity().findViewById(R.id.view_padding);
		if (padding != null) {
			padding.setVisibility(View.VISIBLE);
		}
    }

    private void hideActionBar() {
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if(actionBar.isShowing()) {
            actionBar.hide();
        }
		View padding = getActivity().findViewById(R.id.view_padding);
		if (padding != null) {
			padding.setVisibility(View.GONE);
		}
    }

	/**
	 * Results that arrive after the view is gone are ignored. Otherwise the three header counters
	 * are refreshed while the activity is still running.
	 */
	private ApiRequest.OnJsonObjectListener syncInfoFromWebListener = new ApiRequest.OnJsonObjectListener() {

		@Override
		public void onJsonObjectReady(boolean isUpdate,
		                              JSONObject jsonObject) {

			final View view = getView();
			if (view == null) {
				return;
			}
			SessionLiveInfoWorker infoWorker = new SessionLiveInfoWorker(jsonObject);
			TextView txtMsg = (TextView) view.findViewById(R.id.txt_header_messages);
			TextView txtPolls = (TextView) view.findViewById(R.id.txt_header_polls);
			TextView txtUsers = (TextView) view.findViewById(R.id.txt_header_users);

			FragmentActivity activity = getActivity();

			if (activity != null && !activity.isFinishing()) {
				infoWorker.startLiveCount(SessionLiveInfoWorker.Stream.Msgs, txtMsg, activity);
				infoWorker.startLiveCount(SessionLiveInfoWorker.Stream.Polls, txtPolls, activity);
				infoWorker.startLiveCount(SessionLiveInfoWorker.Stream.Users, txtUsers, activity);
			}

		}
	};

    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged onFavoriteChanged) {
        // Same type and same serial; the button is only updated if the change did not come from here
        if (onFavoriteChanged.objectType.equals(mDataObj.getType())
                && onFavoriteChanged.objectSerial == mDataObj.serial()) {
            if (mAddFavoriteTextView != null) {
                mAddFavoriteTextView.setText(
                        DynamicDetails_F.this.getAddFavoriteLabel(onFavoriteChanged.favoriteStatus > 0)
                );
            }
            // The label always follows the new state. The icon is changed only when the event came
            // from another fragment, since this fragment's own button already shows it.
            if (mAddFavoriteBtn != null && hashCode() != onFavoriteChanged.fragmentHashCode) {
                mAddFavoriteBtn.setImageDrawable(
                        ViewUtil.getFavoriteIcon(getActivity(), onFavoriteChanged.favoriteStatus)
                );
            }
        }

        // refresh all
        if (hashCode() != onFavoriteChanged.fragmentHashCode) {
            getViewHolder().invalidate();
        }
    }

	@Subscribe
	public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged onShareMyScheduleStatusChanged) {
		// Only a disable event matters; the share-my-schedule section is hidden and stays hidden
		// until the page is rebuilt.
		if (!onShareMyScheduleStatusChanged.isEnabled) {
			ViewAdapter shareMyScheduleAdapter = (ViewAdapter)
					findAdapterByDisplayStyle(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE);

			if (shareMyScheduleAdapter != null) {
				shareMyScheduleAdapter.hideAdapter();
			}
		}
	}

    // when feedback answers changed
    @Subscribe
    public void onRefresh(FeedbackAnswers.OnFeedbackChanged onRefresh) {

        if (!TextUtils.equals(String.valueOf(mDataObj.serial()), onRefresh.objectSerial)) {
        }
    }

}
