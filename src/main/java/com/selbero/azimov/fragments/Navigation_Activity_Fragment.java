package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.IndexList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Util;

/**
 * Any Fragment that can be used as a navigation item in the mainactivity on the
 * left hand side of the screen can extend this class to get additional
 * navigation features.
 * 
 */
public class Navigation_Activity_Fragment extends Azimov_F implements
		OnVenueSelectedListener,
		OnEventSelectedListener,
		OnIndexSelectedListener,
		OnAttendeeSelectedListener
{

	/**	
	 * Key that holds the arguments of the calling fragment.
	 */
	public static final String KEY_CALLING_FRAGMENT_ARGS = "com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_ARGS";
	/**
	 * Key that holds the class name of the calling fragment.
	 */
	public static final String KEY_CALLING_FRAGMENT_CLASSNAME = "com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME";
	
	/**
	 * Drawer index read from the arguments in onViewCreated; -1 means this is not a top-level
	 * item, so setupActionBar neither enables drawer mode nor selects a drawer row.
	 */
	private int mTopLevelIndex = -1;

	/**
	 * Flag to control whether dual pane should be shown or left hand side only
	 */
	protected boolean useDualPane()
	{
		final NavigationOptions opts = getNavOptions();
		// Missing options count as dual pane; only options marked fullscreen turn it off.
		return (opts == null || !opts.isFullscreen());
	}

	@Override
	protected boolean useThemeBackground()
	{
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragments_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// check if new db is available and open it
		if (Database.isNewDatabaseAvailable(getApplicationContext()))
		{
			// The new database is opened before the theme download starts; the download result is
			// ignored.
			Database.openAvailableDatabase(getApplicationContext());
			Theme.downloadThemeFiles(getApplicationContext(), new OnFinishListener()
			{
				@Override
				public void onFinish(Boolean returnValue)
				{

				}
			});

		}

		final Bundle args = getArguments();
		if (args != null)
		{
			mTopLevelIndex = args.getInt("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", -1);
		}

		// Must run after the view exists, because showDualPane reads views through getView().
		showDualPane();
		showDualPane();
		setHasOptionsMenu(true);
		// This writes the activity's title field, so it runs before setupActionBar builds the bar.
		initActionBarTitle();
		setupActionBar();

		// place the content fragment in the left container if none is there yet
		if (null == getChildFragmentManager().findFragmentById(R.id.layout))
		{
			// Only filled when the container is empty, so a child fragment restored after
			// recreation is kept rather than replaced.
			final Fragment fragment = getFragment();
			if (fragment != null)
			{
				setFragmentLayout(fragment);
			}
		}
	}

	/** Shows the right hand pane and separator on dual pane tablets */
	public void showDualPane()
	{
		if (useDualPane())
		{
			if (Util.isTabletDualPane(this))
			{
				// getView() must be non-null here, so this is only valid after onCreateView has
				// returned a view.
				View layout_right = getView().findViewById(R.id.layout_right);
				layout_right.setVisibility(View.VISIBLE);
				View layout_separator = getView().findViewById(R.id.layout_separator);
				layout_separator.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Hides the right hand pane and separator on dual pane tablets */
	public void hideDualPane()
	{
		if (useDualPane())
		{
			if (Util.isTabletDualPane(this))
			{

				View layout_right = getView().findViewById(R.id.layout_right);
				layout_right.setVisibility(View.GONE);
				View layout_separator = getView().findViewById(R.id.layout_separator);
				layout_separator.setVisibility(View.GONE);
			}
		}
	}
	
	protected Uri getDeepLinkUri(Bundle args)
	{
		Uri deeplinkUri = null;
		try
		{
			// Any failure, including a null bundle or a missing key, yields a null Uri.
			deeplinkUri = Uri.parse(args.getString("ARGS_DEEP_LINK"));
		}
		catch (Exception e)
		{
		}
		return deeplinkUri;
	}

	/** Sets the fragment to link in left side */
	public void setFragmentLayout(Fragment result)
	{
		getChildFragmentManager().beginTransaction().replace(R.id.layout, result).commit();
		Log.i("set fragment", getClass().getName());
	}

	/** Returns the fragment that should be placed inside the LHS container from the XML */
	protected Fragment getFragment()
	{
		// Subclasses override this; null leaves the left container empty.
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		checkDatabaseUpdate();
	}
	
	// --------------------------------------------------------------------------
	// Checking database updates and logged in attendee updates

	/**
	 * Checks for a database update and syncs the attendees of a logged in user.
	 */
	protected void checkDatabaseUpdate()
	{
		// The hosting activity must implement Database.OnModelInitializeListener, or this cast
		// throws ClassCastException.
		Database.checkForUpdate(getApplicationContext(), (Database.OnModelInitializeListener) getActivity());

		// Only sync attendees when logged in and allowed to see the attendee list
		if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext()) && AttendeeApi.getInstance().hasAttendeeListPermission(getApplicationContext()))
		{
			AttendeeApi.getInstance().sync(getActivity(), new OnProgressListener()
			{
				@Override
				public void onProgressChange(long progress, long total)
				{
				}
			}, new OnFinishListener()
			{
				@Override
				public void onFinish(Boolean value)
				{
					// Only an explicit TRUE posts the ready event; null or false is ignored.
					if (value != null && value == true)
					{
						BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
					}
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		// Guards getResources() and getActivity(), which fail on a fragment that is not attached.
		if (isAdded())
		{

			// Search
			Drawable icon = getResources().getDrawable(R.drawable.ic_btn_search).mutate();
			Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);

			MenuItem searchItem = menu.add(0, 99, 0, R.string.Search).setIcon(icon)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						getActivity().onSearchRequested();
						// Returning false leaves the click unconsumed, so the normal options item
						// handling still runs after the search request.
						return false;
					}
				});
			if (Settings.getBoolean("CONFIG_actionbar_show_search_text", false))
			{
				MenuItemCompat.setShowAsAction(searchItem, (MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT));
			}
			else
			{
				MenuItemCompat.setShowAsAction(searchItem, (MenuItem.SHOW_AS_ACTION_ALWAYS));
			}
		}
	}

	protected void initActionBarTitle()
	{
		boolean hasSetTitle = false;

		// see if we got title from arguments
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			String passedTitle = bundle.getString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE");
			if (!TextUtils.isEmpty(passedTitle))
			{
				// A title passed in the arguments wins; the navigation tab title and the app name
				// are only fallbacks.
				hasSetTitle = true;
				((Azimov_Activity) getActivity()).mTitle = passedTitle;
			}
		}

		if (!hasSetTitle)
		{
			// set titles for all given navigation fragments
			String classname = this.getClass().getName();
			// The lookup key is the class name without "_Fragment", e.g.
			// com.selbero.azimov.fragments.Notes_Activity_Fragment becomes
			// com.selbero.azimov.fragments.Notes_Activity.
			classname = classname.replace("_Fragment", "");
			String preferedTitle = NavigationTabs.getInstance(getApplicationContext()).getTitle(classname);
			if (!TextUtils.isEmpty(preferedTitle))
			{
				((Azimov_Activity) getActivity()).mTitle = preferedTitle;
			}

			// use the application name if title has not been stated.
			if (TextUtils.isEmpty(((Azimov_Activity) getActivity()).mTitle))
			{
				((Azimov_Activity) getActivity()).mTitle = getString(R.string.app_name);
			}
		}
	}

	protected void setupActionBar()
	{
		final Azimov_Activity azActivity = (Azimov_Activity) getActivity();
		final ActionBar actionBar = azActivity.getSupportActionBar();

		// A packaged database gets no drawer and a custom title view instead of the standard
		// title.
		if (Database.isDbPackaged(getApplicationContext()))
		{
			// disable the menu drawer for a packaged app:
			azActivity.disableMenuDrawer();
			actionBar.setDisplayShowHomeEnabled(false);

			// in this case we should NOT show the default title, because 
			// we use our custom view as title:
			actionBar.setDisplayShowTitleEnabled(false);
			
			View actionBarView = View.inflate(getApplicationContext(), R.layout.packaged_db_actionbar, null);
			// INVISIBLE hides the spinner but keeps its space in the layout.
			actionBarView.findViewById(R.id.circular_progress).setVisibility(View.INVISIBLE);
			actionBar.setCustomView(actionBarView);
			actionBar.setDisplayShowCustomEnabled(true);

			// as the action bar is custom we should render the background			
			actionBar.setBackgroundDrawable(Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.actionbar_bg).build());
			
			final String title = ((Azimov_Activity) getActivity()).getAzimovTitle();
			if (!TextUtils.isEmpty(title))
			{
				final View view = actionBar.getCustomView().findViewById(R.id.action_bar_title);
				if (view != null && view instanceof TextView)
				{
					final TextView actionTitleTextView = (TextView) view;
					actionTitleTextView.setText(title);

					// fix size of font again:
					actionTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_action_bar_title_text_size));
					// apply color:					
					actionTitleTextView.setTextColor(Theme.getColor(getApplicationContext(), R.color.actionbar_textColor));
					// apply font to text (we do not set default because it might not visible in some themes):
					CustomFont.getInstance(getApplicationContext()).applyfont(actionTitleTextView);
				}
			}
		}
		else
		{
			// A non-negative index sets up the bar in drawer mode and marks that row as selected.
			if (mTopLevelIndex >= 0)
			{
				((Azimov_Activity) getActivity()).setupActionBar(true, getActionBarCustomView());
				((Azimov_Activity) getActivity()).setMenuDrawerSelectedItem(mTopLevelIndex);

			}
			else
			{
				((Azimov_Activity) getActivity()).setupActionBar(false, getActionBarCustomView());
			}
		}
	}

	protected View getActionBarCustomView()
	{
		return null;
	}

	/**
	 * Returning a new bundle containing all the arguments form the calling
	 * fragment except from the top level index.
	 */
	public Bundle getFragmentArgsBundle()
	{
		// Returns a fresh bundle so callers can change it without touching this fragment's
		// arguments; the top-level index is removed so a fragment receiving these arguments does
		// not take over the drawer selection.
		Bundle fragArgs = new Bundle();
		// if there was top bundles to the pager they must be passed on
		if (getArguments() != null)
		{
			fragArgs.putAll(getArguments());
			fragArgs.remove("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX");
		}
		return fragArgs;
	}

	/**
	 * A top level index indicates that this is the root of the fragment and
	 * that we should add it selection management for this index in the NavDrawer
	 * menu.
	 */
	@Deprecated
	protected int getTopLevelIndex()
	{
		// Always -1; the real index now comes from the arguments into mTopLevelIndex.
		return -1;
	}

	protected NavigationOptions getNavOptions()
	{
		// EXTRA_INTENT_OPTIONS must hold a NavigationOptions, or the cast throws.
		return (getArguments() != null) ? (NavigationOptions) getArguments().get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS") : null;
	}

	@Override
	public void onEventSelected(long eventSerial, Integer position, Bundle args)
	{
		// On dual-pane tablets any serial goes to the right pane; on other devices only positive
		// event serials open a details page.
		if (Util.isTabletDualPane(this))
		{
			highlightListAndShowDetails("event", eventSerial, position);
		}
		else if (eventSerial > 0L)
		{		  
		  EventObj.launchDetailsPageFromEventSerial(this, eventSerial, args);
		}
	}

	@Override
	public void onIndexSelected(long indexSerial, Integer position)
	{
		if (Util.isTabletDualPane(this))
		{
			highlightListAndShowDetails("event_type", indexSerial, position);
		}
		else
		{
			Index.launchDetailsPageFromIndexSerial(this, indexSerial);
		}
	}

	@Override
	public void onVenueSelected(long venueSerial, Integer position)
	{
		if (Util.isTabletDualPane(this))
		{
			highlightListAndShowDetails("venue", venueSerial, position);
		}
		else
		{
			Venue.launchDetailsPageFromVenueSerial(this, venueSerial);
		}
	}

	@Override
	public void onAttendeeSelected(long attendeeSerial, Integer position)
	{
		if (Util.isTabletDualPane(this))
		{
			highlightListAndShowDetails("attendee", attendeeSerial, position);
		}
		else
		{
			Attendee.launchDetailsPageFromAttendeeSerial(this, attendeeSerial);
		}
	}

	/**
	 * Method for highlighting row and showing details
	 */
	protected void highlightListAndShowDetails(String type, long serial, Integer position)
	{
		// Highlight selected from the list:
		final FragmentManager fm = getChildFragmentManager();
		// The left child is either a tab pager whose current page may be the list, or the list
		// itself.
		Fragment leftFrag = fm.findFragmentById(R.id.layout);
		DualPaneList_F df = null;
		if (leftFrag != null)
		{
			if (leftFrag instanceof TabsPager_F)
			{
				Fragment fragment = ((TabsPager_F) leftFrag).getCurrentFragment();
				if (fragment instanceof DualPaneList_F)
				{
					df = (DualPaneList_F) fragment;
				}
			}
			else if (leftFrag instanceof DualPaneList_F)
			{
				df = (DualPaneList_F) leftFrag;
			}
		}

		if (df != null)
		{
			// A serial of -1 marks a selection that came from the details pager, so the list is
			// highlighted from the pager side.
			if (serial == -1)
			{
				df.highlightRowFromPager(position);
			}
			else
			{
				df.highlightRowFromList(position);
			}
		}

		// Pop current details fragment from stack and show details at this position
		boolean setInRightLayout = false;

		Fragment childFrag = fm.findFragmentById(R.id.layout_right);
		// If the right pane is already filled and a position is known, the existing details pager
		// is moved instead of being replaced.
		if (childFrag != null && position != null)
		{
			// pop details from right pane
			if (fm.getBackStackEntryCount() > 0)
			{
				// Pops down to and including the first back stack entry, removing every details
				// screen pushed on top, then reads the right pane again.
				fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				childFrag = fm.findFragmentById(R.id.layout_right);
			}

			// Trigger the DualPane details pager
			if (childFrag != null && childFrag instanceof DualPaneDetailsPager_F)
			{
				((DualPaneDetailsPager_F) childFrag).setCurrentItem(position);
				setInRightLayout = true;
			}
		}
		else
		{
			// start pager from here:
			if (Settings.getBoolean("CONFIG_use_details_pager", true))
			{
				// The pager is used only when CONFIG_use_details_pager allows it (default true)
				// and a subclass supplies the details fragment.
				Fragment frag = this.getDetailsFragment();
				if (frag != null)
				{
					Bundle args = frag.getArguments();
					if (args == null)
					{
						args = new Bundle();
					}
					// Existing arguments of the details fragment are kept; only "position" is
					// added.
					if (position != null)
					{
						args.putInt("position", position);
					}
					frag.setArguments(args);

					// Add details pager and set active item:
					final FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.layout_right, frag);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();

					setInRightLayout = true;
				}
			}
		}

		// Fallback when the right pane was not set: open the details as a separate page; an
		// unknown type does nothing.
		if (!setInRightLayout)
		{
			if (TextUtils.equals(type, "event"))
			{
				EventObj.launchDetailsPageFromEventSerial(this, serial, null);
			}
			else if (TextUtils.equals(type, "event_type"))
			{
				Index.launchDetailsPageFromIndexSerial(this, serial);
			}
			else if (TextUtils.equals(type, "venue"))
			{
				Venue.launchDetailsPageFromVenueSerial(this, serial);
			}
			else if (TextUtils.equals(type, "attendee"))
			{
				Attendee.launchDetailsPageFromAttendeeSerial(this, serial);
			}
		}

	}

	/**
	 * Called if pane uses dual pane to set next fragment to inflate details
	 * pager.
	 */
	protected Fragment getDetailsFragment()
	{
		// Null turns off the details pager, so selections fall back to separate details pages.
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results reach this parent fragment, so they are passed on to the content fragment in the
		// left container.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout);
		if (fragment != null)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps a deep link path to a content fragment by exact match against string resources; returns
	 * null for a null Uri or an unmatched path.
	 */
	public static Fragment getFragmentFromDeepLink(Context context, Uri deepLinkUri)
	{
		Fragment fragment = null;
		if (deepLinkUri != null)
		{
			final Bundle args = new Bundle();

			final String path = deepLinkUri.getPath();
			if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_event)))
			{
				fragment = Event_Activity.getContentFragmentStatic();
				// The "serial" query parameter must be present and numeric, otherwise parseLong
				// throws.
				final long eventSerial = Long.parseLong(deepLinkUri.getQueryParameter("serial"));
				final Bundle bundle = EventObj.getDetailsBundle(eventSerial);
				args.putAll(bundle);
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_index)) ||
			 TextUtils.equals(path, context.getString(R.string.app_path_regexp_event_type)))
			{
				fragment = Event_Activity.getContentFragmentStatic();
				final long indexSerial = Long.parseLong(deepLinkUri.getQueryParameter("serial"));
				final Bundle bundle = Index.getIndexDetailBundle(indexSerial);
				args.putAll(bundle);
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_venue)))
			{
				fragment = new Venue_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_event_categories)))
			{
				fragment = new EventCategoryList_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_events_az)))
			{
				fragment = new EventList_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_index_categories)) ||
			 TextUtils.equals(path, context.getString(R.string.app_path_regexp_index_category)))
			{
				fragment = new IndexCategoryList_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_indexes)))
			{
				fragment = IndexList_Activity.getContentFragmentStatic();
				// The "category" query parameter must be present and numeric, otherwise parseLong
				// throws.
				final long categorySerial = Long.parseLong(deepLinkUri.getQueryParameter("category"));
				args.putLong(Category.KEY_SERIAL, categorySerial);
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_map)))
			{
				fragment = new Places_GMap_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_favorites)))
			{
				fragment = new Favorites_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_action_links)) ||
			 TextUtils.equals(path, context.getString(R.string.app_path_regexp_action_tiles)))
			{
				fragment = new ActionLinks_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_aboutus)))
			{
				fragment = new About_Activity_Fragment();
			}
			else if (TextUtils.equals(path, context.getString(R.string.app_path_regexp_search)))
			{
				fragment = new Search_Activity_Fragment();
			}

			if (fragment != null)
			{				
				// set the deep link in args for later use
				args.putString("ARGS_DEEP_LINK", deepLinkUri.toString());
				
				// get the title from query param
				final String title = deepLinkUri.getQueryParameter("title");
				if (!TextUtils.isEmpty(title))
				{
					args.putString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE", title);
				}
				
				fragment.setArguments(args);
			}

		}
		return fragment;
	}
}
