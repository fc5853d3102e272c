package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeList_Activity;
import com.selbero.azimov.Discover_Activity;
import com.selbero.azimov.EventCategoryList_Activity;
import com.selbero.azimov.EventList_Activity;
import com.selbero.azimov.EventTypeCategoryList_Activity;
import com.selbero.azimov.IndexCategoryList_Activity;
import com.selbero.azimov.IndexList_Activity;
import com.selbero.azimov.Places_GMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationTabs {
	
	private static final String TAG = "NavigationTabs";
	
	private static NavigationTabs instance;

	private ArrayList<NavigationTab> tabs = new ArrayList<NavigationTab>();
	private HashMap<String, String> mParentChildActivityRelationsMap = new HashMap<String, String>();

	/**
	 * Holds the application context so the singleton outlives no activity. It is built on the
	 * first call only.
	 */
	public synchronized static NavigationTabs getInstance(Context context) {
		if (instance == null)
			instance = new NavigationTabs(context.getApplicationContext());
		return instance;
	}

	/**
	 * The next getInstance call rebuilds the tabs from the database.
	 */
	public synchronized static void resetInstance() {
		instance = null;
	}

	/**
	 * Compares against the simple name after the last dot. The last matching tab wins, and
	 * defIndex is returned when none matches.
	 */
	public int getIndex(String className, int defIndex) {
		int index = defIndex;

		for (int i = 0; i < tabs.size(); i++) {

			String activityName = tabs.get(i).getClassname();
			int positionOfDot = activityName.lastIndexOf(".");

			if (positionOfDot > 0) {
				activityName = activityName.substring(positionOfDot + 1);
			}

			if (className.equals(activityName))
				index = i;
		}

		return index;
	}

	/**
	 * The last tab with this title wins. Null, empty or unknown titles give -1.
	 */
	public int getIndexByTitle(String title) {

		int index = -1;
		if (!TextUtils.isEmpty(title)) {
			for (int i = 0; i < tabs.size(); i++) {
				if (title.equals(tabs.get(i).getTitle()))
					index = i;
			}
		}

		return index;
	}

	public String[] getTitles() {
		String listNames[] = new String[tabs.size()];
		for (int i = 0; i < tabs.size(); i++) {
			listNames[i] = tabs.get(i).getTitle();
		}

		return listNames;
	}

	public String[] getIcons() {
		String listIcons[] = new String[tabs.size()];
		for (int i = 0; i < tabs.size(); i++) {
			listIcons[i] = tabs.get(i).getIcon();
		}

		return listIcons;
	}

	public String[] getClassnames() {
		String listClassnames[] = new String[tabs.size()];
		for (int i = 0; i < tabs.size(); i++) {
			listClassnames[i] = tabs.get(i).getClassname();
		}

		return listClassnames;
	}

	/**
	 * The live list, not a copy; changes are seen by every caller of the singleton.
	 */
	public ArrayList<NavigationTab> getTabs() {
		return tabs;
	}

	/**
	 * Builds the tab list once from the navigation tables. On any exception the list keeps only
	 * the rows added before it, and no exception reaches the caller.
	 */
	private NavigationTabs(Context context) {
		Cursor cc = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String qs;
			if (SqliteDB.tableExists(context, Database.getDB(context), "navigation_section")) {
				// join each navigation entry with its android section
				qs = String.format("%s AS n LEFT JOIN %s AS s ON %s = %s AND %s = 'android'", "navigation", "navigation_section",
				    "n.navigation_section_ref", "s.serial", "s.device");
				qb.setTables(qs);
				cc = qb.query(Database.getDB(context).getSQLiteDatabase(), new String[] { "n.serial AS n_serial", "s.serial AS s_serial",
				    "title", "icon", "classname", "options", "name", "pinned" },
				    "n.device = 'android'", null, null, null, "s.sort_order, s.serial, n.sort_order");
			}
			else {
				// no sections: every entry goes to section 1
				qb.setTables("navigation");
				cc = qb.query(Database.getDB(context).getSQLiteDatabase(), new String[] { "serial AS n_serial", "'1' AS s_serial", "title", "icon",
						"classname", "options", "'' AS name", "0 AS pinned" }, "device = 'android'", null, null, null, "sort_order");
			}

			// figure if there should be a index category or an event category
			// based on the data in the database
			boolean hasIndexCategories = IndexCategory.hasCategory();
			boolean isEventCategoryEmpty = EventCategory.isEmpty();

			// Counts only rows that become tabs, so a tab's index always equals its position in
			// the list. getNavIndexIn relies on this when its result is used to index the list.
			int i = 0;
			while (cc.moveToNext()) {

				// 'classname' is IMPORTANT
				String classname = cc.getString(cc.getColumnIndexOrThrow("classname"));

				if (TextUtils.isEmpty(classname))
					continue;

				// The raw string is passed to the tab even when parsing fails; only the
				// restriction and category checks are skipped then.
				String optionsJSON = cc.getString(cc.getColumnIndexOrThrow("options"));

				JSONObject optionsObj = null;
				
				if (!TextUtils.isEmpty(optionsJSON)) {
					try {
						optionsObj = new JSONObject(optionsJSON); 
						// Check if it has access restrictions
						if (!Restrictions.isAllowed(context, optionsObj.optJSONObject("access_restriction"))) {

							// exclude this one
							continue;
						}
					}
					catch (JSONException e) {
						// options that can't be parsed are ignored
					}
				}

				// swap the EventTypeCategoryList_Activity to an IndexCategoryList_Activity
				if (classname.equals(EventTypeCategoryList_Activity.class.getSimpleName())) {
					classname = IndexCategoryList_Activity.class.getSimpleName();
				}

				if (classname.equals(IndexCategoryList_Activity.class.getSimpleName())) {

					// check if there should be a category is the activity should be
					// changed (or not)
					boolean hasCategories = hasIndexCategories;
					if (optionsObj != null && optionsObj.has("category")) {
						// Sets a per-row flag, so a later row without a category uses the global
						// value.
						hasCategories = new IndexCategory(optionsObj.getInt("category")).hasChildren(context);
					}

					if (!hasCategories) {
						classname = IndexList_Activity.class.getSimpleName();
					}

				}
				else if (classname.equals(EventCategoryList_Activity.class.getSimpleName())) {

					// check if there should be a category is the activity
					// should be changed (or not)
					boolean isCategoryEmpty = isEventCategoryEmpty;
					if (optionsObj != null && optionsObj.has("category")) {
						// Like the index flag, this is per row; later rows that have no
						// category use the global value.
						isCategoryEmpty = !(new EventCategory(optionsObj.getInt("category")).hasChildren(context));
					}

					if (isCategoryEmpty) {
						classname = EventList_Activity.class.getSimpleName();
					}

				}

				if (classname.equals(Places_GMap_Activity.class.getSimpleName())) {
					if (!(Util.isOpenGlV2Ready(context) && Util.isGooglePlayStoreAvailable(context))) {
						// Google map only available if open gl v2
						// supported and Google Play Store available
						continue;
					}
				}

				tabs.add(new NavigationTab(i,
				// the navigation tab serial
				    cc.getInt(cc.getColumnIndexOrThrow("n_serial")),
				    // the title
				    cc.getString(cc.getColumnIndexOrThrow("title")),
				    // the icon
				    cc.getString(cc.getColumnIndexOrThrow("icon")),

				    // the classname
				    classname,

				    // the options (JSON)
				    optionsJSON,

				    // the navigation section serial (from
				    // navigation_section.serial)
				    cc.getInt(cc.getColumnIndexOrThrow("s_serial")), cc.getString(cc.getColumnIndexOrThrow("name")),
				    // is the navigation pinned?
				    cc.getInt(cc.getColumnIndexOrThrow("pinned")) == 1));

				i++;

			}
		}
		catch (Exception e) {
			Logger.e(TAG, "Error during navigation tabs setup", e);
		}
		finally {
			if (cc != null)
				cc.close();
		}

	}

	@Deprecated
	private void initParentChildActivityRelations(Context context) {

		String[] leftSide;
		String[] rightSide;

		leftSide = context.getResources().getStringArray(R.array.CONFIG_navigation_activity_relations_child);
		rightSide = context.getResources().getStringArray(R.array.CONFIG_navigation_activity_relations_parent);

		if (leftSide.length != rightSide.length)
			throw new RuntimeException("error in navigation mapping. parent and child should have the same number of items defined.");

		// put all the items in the hash map
		for (int i = 0, length = leftSide.length; i < length; i++) {
			mParentChildActivityRelationsMap.put(leftSide[i], rightSide[i]);
		}

		String navigationActivityRelationsChildLabel = "CONFIG_EXTRA_navigation_activity_relations_child";
		String navigationActivityRelationsParentLabel = "CONFIG_EXTRA_navigation_activity_relations_parent";

		int arrayLeftSideResourceId = context.getResources().getIdentifier(navigationActivityRelationsChildLabel, "array",
		    context.getPackageName());
		int arrayRightSideResourceId = context.getResources().getIdentifier(navigationActivityRelationsParentLabel, "array",
		    context.getPackageName());
		try {
			leftSide = context.getResources().getStringArray(arrayLeftSideResourceId);
			rightSide = context.getResources().getStringArray(arrayRightSideResourceId);
		}
		catch (Resources.NotFoundException e) {
			// the extra is not defined
			return;
		}

		for (int i = 0, length = leftSide.length; i < length; i++) {
			mParentChildActivityRelationsMap.put(leftSide[i], rightSide[i]);
		}

	}

	public String getParentActivity(String childActivity) {

		return mParentChildActivityRelationsMap.get(childActivity);

	}

	/**
	 * Returns null when the child has no mapping. Otherwise the parent's title is resolved by
	 * keyword.
	 */
	public String getParentTitle(String childActivity) {
		String parentTitle = null;

		String activityParent = mParentChildActivityRelationsMap.get(childActivity);

		if (activityParent == null)
			// break. no parent for this activity
			return parentTitle;

		parentTitle = getTitle(activityParent);

		return parentTitle;
	}

	public String getTitle(String classNameTemp) {
		String val = "";
		if (TextUtils.isEmpty(classNameTemp))
			return val;
		
		String className = classNameTemp;

		// Drops a package prefix: "com.a.Foo_Activity" becomes "Foo_Activity". A dot at position 0
		// is kept.
		int positionOfDot = className.lastIndexOf(".");

		if (positionOfDot > 0) {
			className = className.substring(positionOfDot + 1);
		}

		// Checked in order, so a name containing both "Index" and "Events" resolves as Index.
		// "Events" and "Schedule" both map to the key "Events".
		if (className.contains("Index")) {
			return getTitle("Index", className);
		}
		else if (className.contains("Events") || className.contains("Schedule")) {
			return getTitle("Events", className);
		}
		else if (className.contains("Attendee")) {
			return getTitle("Attendee", className);
		}
		else if (className.contains("Venue")) {
			return getTitle("Venue", className);
		}

		return getTitle("", className);
	}
	
	/**
	 * Passes an empty classname, so a key without a known keyword and no matching tab yields "".
	 */
	public String getTitleByKeyWord(String key) {
		return getTitle(key, "");
	}

	/**
	 * A tab counts only if its classname contains the key and it has no category, no top filters
	 * and no logout option. Exactly one such tab gives its title. Zero or several fall back to the
	 * settings key, e.g. "Events" gives "SEMANTICS_page_title_events", defaulting to the schedule
	 * string.
	 */
	private String getTitle(String key, String className) {
		String val = "";
		if (!TextUtils.isEmpty(key)) {
			String rps = "";
			boolean noVal = false;
			int cnt = 0;

			for (NavigationTab tab : tabs) {
				if (tab.getClassname().contains(key) && tab.getOptions().getCategorySerial() == null
				    && TextUtils.isEmpty(tab.getOptions().getTopFiltersCSV()) && !tab.getOptions().isLogout()) {

					if (++cnt > 1) {
						noVal = true;
						break;
					}

					rps = tab.getTitle();
				}

			}

			if (!noVal && cnt != 0)
				val = rps;
			else if (key.contains("Index"))
				val = Settings.getString("SEMANTICS_page_title_" + key.toLowerCase(), Model.CONTEXT.getString(R.string.speakers));
			else if (key.contains("Event"))
				val = Settings.getString("SEMANTICS_page_title_" + key.toLowerCase(), Model.CONTEXT.getString(R.string.schedule));
			else if (key.contains("Attendee"))
				val = Settings.getString("SEMANTICS_page_title_" + key.toLowerCase(), Model.CONTEXT.getString(R.string.attendees));
			else if (key.contains("Venue"))
				val = Settings.getString("SEMANTICS_page_title_" + key.toLowerCase(), Model.CONTEXT.getString(R.string.venues));
			else if (!TextUtils.isEmpty(className))
				val = Model.CONTEXT == null ? "" : Settings.getString("com.selbero.azimov." + className, "");

		}
		else if (!TextUtils.isEmpty(className)) {
			val = Model.CONTEXT == null ? "" : Settings.getString("com.selbero.azimov." + className, "");
		}

		return val;
	}

	public String getTitle(int _index) {
		if (_index >= 0 && _index < tabs.size())
			return tabs.get(_index).getTitle();

		return null;
	}

	public NavigationOptions getOptions(int _index) {
		if (_index >= 0 && _index < tabs.size())
			return tabs.get(_index).getOptions();

		return null;
	}

	/**
	 * Finds the classname of the top level event type tab. If a custom keyword is defined in settings, the first tab whose classname
	 * contains it is used.
	 * 
	 * @return The classname of the first tab containing the custom keyword (null if none). Without a custom keyword, the classname of
	 *         the first tab containing "EventType" or "Index", otherwise the first classname.
	 */
	public String getEventTypeTopLevelClassName() {

		// The setting is matched with contains, as a plain substring, against each classname.
		String custom = Settings.getString("CONFIG_eventtype_top_level_class_regrex");

		if (!TextUtils.isEmpty(custom)) {

			int i = 0;
			for (i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).getClassname().contains(custom)) {
					break;
				}
			}

			return (i < tabs.size()) ? tabs.get(i).getClassname() : null;

		}
		else {
			int i = 0;
			for (i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).getClassname().contains("EventType") || tabs.get(i).getClassname().contains("Index")) {
					break;
				}
			}

			// Falls back to the first classname, which throws when the list is empty.
			return (i < tabs.size()) ? tabs.get(i).getClassname() : getClassnames()[0];
		}
	}

	public String getEventTopLevelClassName() {

		int index = getEventTopLevelIndex();

		if (index >= 0 && index < tabs.size())
			return tabs.get(index).getClassname();
		else
			return "";
	}

	public int getEventTopLevelIndex() {

		ArrayList<Class> topLvlClasses = new ArrayList<Class>();
		topLvlClasses.add(Schedule_Activity.class);
		topLvlClasses.add(EventCategoryList_Activity.class);
		topLvlClasses.add(EventList_Activity.class);

		return getNavIndexIn(topLvlClasses);
	}

	public String getAttendeeTopLevelClassName() {

		String name = "";

		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getClassname().contains("Attendee")) {
				name = tabs.get(i).getClassname();
				break;
			}
		}

		if (TextUtils.isEmpty(name) == true) {
			ArrayList<Class> topLvlClasses = new ArrayList<Class>();
			topLvlClasses.add(AttendeeList_Activity.class);

			name = getNavClassNameIn(topLvlClasses);

		}
		return name;
	}

	/**
	 * @param classes
	 *          should be in ordered of priority (e.g index 0 highest if exists, etc.)
	 * @return the classname of the first tab matching the classes, or "" if none
	 */
	private String getNavClassNameIn(ArrayList<Class> classes) {

		String name = "";

		for (Class cls : classes) {
			for (NavigationTab tab : tabs) {
				Class navclass = Util.getClassFromString(tab.getClassname());
				if (navclass != null) {
					if (cls.isAssignableFrom(navclass)) {
						name = tab.getClassname();
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(name)) {
				break;
			}

		}

		return name;
	}

	/**
	 * Finds the index of the first navigation tab matching the classes
	 * 
	 * @param classes
	 *          should be in ordered of priority (e.g index 0 highest if exists, etc.)
	 * @return the tab index, or -1 if none
	 */
	private int getNavIndexIn(ArrayList<Class> classes) {

		int index = -1;

		for (Class cls : classes) {
			for (NavigationTab tab : tabs) {
				Class navclass = Util.getClassFromString(tab.getClassname());
				if (navclass != null) {
					if (cls.isAssignableFrom(navclass)) {
						index = tab.getIndex();
						break;
					}
				}
			}
			if (index >= 0) {
				break;
			}

		}

		return index;
	}

	public String getEventTopLevelTitle() {

		int index = getEventTopLevelIndex();

		if (index >= 0 && index < tabs.size())
			return tabs.get(index).getTitle();
		else
			return "";

	}

	public String getIndexTopLevelTitle() {

		return getTitle(getEventTypeTopLevelClassName());

	}

	public String getAttendeeTopLevelTitle() {

		return getTitle(getAttendeeTopLevelClassName());
	}

	public String getVenueTopLevelTitle() {

		return getTitle(Places_GMap_Activity.class.getSimpleName());
	}

	/**
	 * Returns the first Activity that should be launched as tab activity
	 */
	public String getFirstClassNameActivity(Context context) {
		// Throws when no tab survived filtering.
		return NavigationTabs.getInstance(context).getClassnames()[0];
	}

	public Fragment getFirstFragment() {
		// Throws IndexOutOfBoundsException when the list is empty.
		NavigationTab tab = tabs.get(0);
		return tab.getFragment();
	}

	/**
	 * Discover goes first only if enabled and its launch returns true. Otherwise the first
	 * non-Discover tab that launches wins. If none launches, nothing happens.
	 */
	public void launchFirstClass(Context context) {
		boolean launched = false;
		if (Discover.getInstance().isDiscoverEnabled(context)) {
			for (NavigationTab tab : tabs) {
				if (tab.getClassname().equals(Discover_Activity.class.getSimpleName())) {
					// launch Discover if found valid
					launched = tab.launchAsTopLevel(context);
					if (launched) {
						break;
					}
				}
			}
		}
		if (!launched) {
			for (NavigationTab tab : tabs) {
				if (tab.getClassname().equals(Discover_Activity.class.getSimpleName())) {
					// skip discover as first activity
					continue;
				}
				// find first valid
				launched = tab.launchAsTopLevel(context);
				if (launched) {
					break;
				}
			}
		}
	}

	/**
	 * Get Favorite Activity class for search capable purpose
	 */
	public static Class<?> getFavoriteClass(Context mCtx) {
		return getTabClassByName(mCtx, "Favorites_Activity");
	}

	/**
	 * Get Map Activity class for search capable purpose
	 */
	public static Class<?> getMapClass(Context mCtx) {
		return getTabClassByName(mCtx, "Places_GMap_Activity");
	}

	/**
	 * The last tab whose classname ends with the name wins. With no match, the bare name itself is
	 * resolved.
	 */
	private static Class<?> getTabClassByName(Context mCtx, String classString) {
		NavigationTabs tabs = NavigationTabs.getInstance(mCtx);

		String[] footerTabsName = tabs.getClassnames();
		int count = footerTabsName.length;
		for (int i = 0; i < count; i++) {
			if (footerTabsName[i].endsWith(classString)) {
				classString = footerTabsName[i];
			}
		}
		return Util.getClassFromString(classString);
	}

	public boolean hasFeedbackList() {
		return hasClassName("FeedbackList_Activity");
	}

	/**
	 * Exact match against stored classnames, which hold simple names after the swaps above.
	 */
	public boolean hasClassName(String className) {
		for (NavigationTab tab : getTabs()) {
			if (tab.getClassname().equals(className)) {
				return true;
			}
		}
		return false;
	}

}
