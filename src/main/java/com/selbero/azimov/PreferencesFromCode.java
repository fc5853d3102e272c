/*
 * Builds a preference screen in code for named user filters kept in Prefs. A Filters_count counter
 * gives each new filter the next index, and per index it stores FilterName_<idx> plus a
 * pref_myfilter<idx>_enable flag. Each filter section offers an enable checkbox and a category
 * screen built from EventCategory cursors, where every category checkbox uses the key
 * <idx>_<category key>, which is the same key countCheckedElements reads to fill the "N selected"
 * summaries. The top part creates filters, unchecks all enable flags, or deletes one filter by
 * index. On startup every index from 1 to the counter whose name is still stored is drawn again.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.ArrayList;

import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.TopFilter;

@Deprecated
public class PreferencesFromCode extends PreferenceActivity {
	
	/**
	 * Holds the shared Prefs instance that every listener on this screen reads and writes, so it
	 * must be set before the hierarchy is built.
	 */
	private Prefs prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	   
		prefs = Prefs.getInstance(this);
		setPreferenceScreen(createPreferenceHierarchy());
		
	}

	private PreferenceScreen createPreferenceHierarchy() {
		
		// Root
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		// The value -1 marks a counter that was never stored, so it is set to 0; this lets later
		// code treat the counter as the highest index ever used.
		if (prefs.get("Filters_count",-1) == (-1))
			prefs.put("Filters_count",0);
		
		// Cat de filtres
		final PreferenceCategory catPref_newFilter = new PreferenceCategory(this);
		catPref_newFilter.setTitle("Create a New Filter");
		root.addPreference(catPref_newFilter);

		// Text edit box createNewFilter...
		EditTextPreference editTextPref_createNewFilter = new EditTextPreference(this);
		editTextPref_createNewFilter.setDialogTitle("Name your Filter");
		editTextPref_createNewFilter.setTitle("Create a New Filter");
		editTextPref_createNewFilter.setSummary("Choose a name");
		// The suggested name uses counter + 1, the index the next filter will get; for example,
		// with 2 filters stored it is built from 3.
		editTextPref_createNewFilter.setDefaultValue(getString(R.string.editTextPrefDialogDefault_MyFilter_x,(prefs.get("Filters_count",0)+1)));
		editTextPref_createNewFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				// Each time the dialog is opened, the suggested name is rebuilt from the counter
				// as stored at that moment.
				int filterIdx = prefs.get("Filters_count",1);
				EditTextPreference editTextPref_createNewFilter = (EditTextPreference) preference;
				editTextPref_createNewFilter.setDefaultValue(getString(R.string.editTextPrefDialogDefault_MyFilter_x,filterIdx));

				return true;
			}
		});
		editTextPref_createNewFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Each new filter takes the next index: with the counter at 2 it becomes 3, and
				// FilterName_3 and pref_myfilter3_enable = true are stored, then the section is
				// drawn at once without rebuilding the screen.
				int filterIdx = prefs.get("Filters_count",0);
				filterIdx++;
				prefs.put("Filters_count",filterIdx);
				prefs.put("FilterName_"+filterIdx, (String)newValue);
				prefs.put("pref_myfilter"+filterIdx+"_enable", true);
				
				addFilterOnScreen(root,filterIdx,(String)newValue);
				
				return true;
			}
		});
		catPref_newFilter.addPreference(editTextPref_createNewFilter);
		
		// Clear Filters
		PreferenceScreen pref_clearFilters = getPreferenceManager().createPreferenceScreen(this);
		pref_clearFilters.setTitle("Clear Filters");
		pref_clearFilters.setSummary("Disable active filters");
		pref_clearFilters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Indexes run from 1 up to the counter; deleted filters leave gaps, so each index
				// is checked for a stored enable flag, and then for an enable checkbox on the
				// screen, before it is unchecked.
				for (int filterIdx = 1 ; filterIdx <= prefs.get("Filters_count",0) ; filterIdx++) {
					if (prefs.contains("pref_myfilter"+filterIdx+"_enable")) {
						CheckBoxPreference screenPref_myFilter1_enable = (CheckBoxPreference) findPreference("pref_myfilter"+filterIdx+"_enable");
						if (screenPref_myFilter1_enable != null) {
							screenPref_myFilter1_enable.setChecked(false);
							screenPref_myFilter1_enable.setTitle("Filter Disabled");
						}
					}
				}

				Toast.makeText(PreferencesFromCode.this, "Filters are now disabled",Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		catPref_newFilter.addPreference(pref_clearFilters);
		
		// Delete
		PreferenceScreen pref_deleteFilter = getPreferenceManager().createPreferenceScreen(this);
		pref_deleteFilter.setTitle("Delete a Filter...");
		pref_deleteFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				
				// Collects the indexes of filters whose names are still stored as a
				// comma-separated string, so dialog row positions can be mapped back to filter
				// indexes.
				String filter_idx="";
				final ArrayList<String> filter_names = new ArrayList<String>();
				for (int filterIdx = 1 ; filterIdx <= prefs.get("Filters_count",0) ; filterIdx++) {
					if (prefs.contains("FilterName_"+filterIdx)) {
				        filter_names.add(prefs.get("FilterName_"+filterIdx,""));
				        filter_idx+=filterIdx+",";
					}
				}

				final String[] filter_names_tab = filter_names.toArray(new String[0]);
				// For filters 1 and 3 (filter 2 deleted) the string is "1,3,", and split drops the
				// trailing empty part to give ["1","3"]; so row 1 of the dialog points to filter
				// 3.
				final String[] filter_idx_tab = filter_idx.split(",");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesFromCode.this);
				builder.setTitle("Delete a filter");
				builder.setItems(filter_names_tab, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	
				    	int selected_filterIdx = Integer.parseInt(filter_idx_tab[item]);
				    	
						Preference pref_title = getPreferenceScreen().findPreference("pref_myfilter"+selected_filterIdx+"_title");
						if (pref_title!=null)
						root.removePreference(pref_title);
						
						Preference pref_enable = getPreferenceScreen().findPreference("pref_myfilter"+selected_filterIdx+"_enable");
						if (pref_enable!=null)
						root.removePreference(pref_title);
						
						Preference pref_settings = getPreferenceScreen().findPreference("pref_myfilter"+selected_filterIdx+"_settings");
						if (pref_settings!=null)
						root.removePreference(pref_title);
						
				        // Removing the name stops the startup loop from drawing this index again;
				        // the counter is not lowered, so the index is never reused.
				        prefs.remove("FilterName_"+selected_filterIdx);
				        prefs.remove("pref_myfilter"+selected_filterIdx+"_title");
				        prefs.remove("pref_myfilter"+selected_filterIdx+"_enable");
				        prefs.remove("pref_myfilter"+selected_filterIdx+"_settings");
				    }
				});
				AlertDialog alert = builder.create();
				
				alert.show();

				
				return true;
				
			}
		});
		catPref_newFilter.addPreference(pref_deleteFilter);
		
		
		// Redraws every stored filter in index order; an index whose name was removed reads as ""
		// and is skipped.
		for (int filterIdx = 1 ; filterIdx <= prefs.get("Filters_count",0) ; filterIdx++) {
			
			String filterName = prefs.get("FilterName_"+filterIdx, "");
			
			if (!filterName.equals("")) {
				addFilterOnScreen(root,filterIdx,filterName);
			}
		}
		return root;
	}
	
	private int countCheckedElements(EventCategory event_category, String topcat_name, int filterIdx) {
		int cat_name_checked = 0;
		// Counts the checkboxes of this top category that are stored as true for this filter;
		// column 1 of each row is the key suffix, the same one used in the checkbox keys. The
		// cursor is closed before returning.
		SQLiteCursor cursor_cat_name_checked = event_category.event_categories_name(topcat_name);
		while (cursor_cat_name_checked.moveToNext()) {
			if (prefs.get(filterIdx+"_"+cursor_cat_name_checked.getString(1), false))
				cat_name_checked++;
		}
		cursor_cat_name_checked.close();
		return cat_name_checked;
	}
	
	/**
	 * Adds one filter's section to the root: a category titled with the filter name, an enable
	 * checkbox, and a Select Categories screen. That screen holds one sub-screen per top-level
	 * category, and each sub-screen lists that category's checkboxes. Keys follow
	 * pref_myfilter<idx>_title, _enable, _settings and _<top category>, and the delete dialog
	 * looks them up by those keys.
	 */
	private void addFilterOnScreen(final PreferenceScreen root, final int filterIdx, final String filterName) {
		
		// Your Filters cat.
		PreferenceCategory catPref_yourFilters = new PreferenceCategory(this);
		catPref_yourFilters.setKey("pref_myfilter"+filterIdx+"_title");
		catPref_yourFilters.setTitle(filterName);
		root.addPreference(catPref_yourFilters);
		
		// Check "enable" box
		final CheckBoxPreference screenPref_myFilter_enable = new CheckBoxPreference(this);
		screenPref_myFilter_enable.setKey("pref_myfilter"+filterIdx+"_enable");
		// The title reflects the stored flag at build time; the listener below keeps it in step
		// when the box is toggled.
		if (prefs.get("pref_myfilter"+filterIdx+"_enable", false))
			screenPref_myFilter_enable.setTitle("Filter Active");
		else
			screenPref_myFilter_enable.setTitle("Filter Disabled");
		screenPref_myFilter_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				if ((Boolean) newValue)
					screenPref_myFilter_enable.setTitle("Filter Active");
				else
					screenPref_myFilter_enable.setTitle("Filter Disabled");
				return true;
			}
		});
		catPref_yourFilters.addPreference(screenPref_myFilter_enable);
		
		// Filter Categories
		final PreferenceScreen screenPref_myFilter = getPreferenceManager().createPreferenceScreen(this);
		screenPref_myFilter.setKey("pref_myfilter"+filterIdx+"_settings");
		screenPref_myFilter.setTitle("Select Categories...");
		catPref_yourFilters.addPreference(screenPref_myFilter);
		
		final EventCategory event_category = new EventCategory(-1L);
		
		SQLiteCursor cursor_topcat = event_category.event_categories_top();
		while (cursor_topcat.moveToNext()) {
			// Top-category rows give the name in column 0, the number of categories in column 1
			// and a top filter value in column 2.
			final String topcat_name = cursor_topcat.getString(0);
			final int topcat_count = cursor_topcat.getInt(1);
			final String topfilter = getTopFilterString(cursor_topcat.getInt(2));

			final PreferenceScreen screenPref_myFilter_cat = getPreferenceManager().createPreferenceScreen(this);

			screenPref_myFilter_cat.setKey("pref_myfilter"+filterIdx+"_"+topcat_name);
			screenPref_myFilter_cat.setTitle(topcat_name);
			
			int cat_name_checked = countCheckedElements(event_category,topcat_name,filterIdx);
			
			// For example, with no top filter prefix, 3 categories and 2 checked, the summary
			// reads "3 categories (2 selected)"; with 1 category and none checked it reads "1
			// categorie".
			screenPref_myFilter_cat.setSummary(topfilter + topcat_count+" categorie"+((topcat_count>1)?"s":"")+((cat_name_checked>0)?" ("+cat_name_checked+" selected)":""));
			screenPref_myFilter.addPreference(screenPref_myFilter_cat);
			
			// Select All cat.
			final SQLiteCursor cursor_cat_name = event_category.event_categories_name(topcat_name);
		
			CheckBoxPreference togglePref_All = null;
			// A Select All box is added only when the category has more than one entry.
			if (cursor_cat_name.getCount()>1) {
				togglePref_All = new CheckBoxPreference(this);
				togglePref_All.setKey("pref_myfilter"+filterIdx+"_"+topcat_name+"_All");
				togglePref_All.setTitle("Select All:");
	
				togglePref_All.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// The listener runs before the new value is stored, so isChecked still
						// gives the old state, and every child box is set to its opposite, which
						// is the new state.
						boolean all_checked= ((CheckBoxPreference) preference).isChecked();
						
						final SQLiteCursor cursor_cat_name = event_category.event_categories_name(topcat_name);
						while (cursor_cat_name.moveToNext()) {
							CheckBoxPreference cat_namePref = (CheckBoxPreference) findPreference(filterIdx+"_"+cursor_cat_name.getString(1));
							cat_namePref.setChecked(!all_checked);
						}
						
						// The count is taken after the children were set, so the summary shows
						// their new state.
						int cat_name_checked = countCheckedElements(event_category,topcat_name,filterIdx);
		
						screenPref_myFilter_cat.setSummary(topfilter+topcat_count+" categorie"+((topcat_count>1)?"s":"")+((cat_name_checked>0)?" ("+cat_name_checked+" selected)":""));
						
						cursor_cat_name.close();
						
						return true;
					}
				});
				screenPref_myFilter_cat.addPreference(togglePref_All);
			}
			
			while (cursor_cat_name.moveToNext()) {
				
				TypedArray styledAttrs = obtainStyledAttributes(R.styleable.TogglePrefAttrs);

				CheckBoxPreference togglePref = new CheckBoxPreference(this);
				togglePref.setKey(filterIdx+"_"+cursor_cat_name.getString(1));
				togglePref.setTitle(cursor_cat_name.getString(0));
				if (togglePref_All!=null) {
					// Only the style's first attribute is read, and only when a Select All box
					// exists; a fresh TypedArray is obtained for each row and recycled after it.
					int layoutResId = styledAttrs.getResourceId(0, 0);
					togglePref.setLayoutResource(layoutResId);
				}
				
				togglePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						boolean newValue_ = (Boolean) newValue;

						int cat_name_checked;
						// The stored values do not yet include this change when the listener runs,
						// so the count is adjusted by one: with 2 stored as checked, ticking a
						// third box shows 3.
						cat_name_checked = countCheckedElements(event_category,topcat_name,filterIdx);
						
						if (newValue_) cat_name_checked++;
						else cat_name_checked--;
						
						screenPref_myFilter_cat.setSummary(topfilter + topcat_count+" categorie"+((topcat_count>1)?"s":"")+((cat_name_checked>0)?" ("+cat_name_checked+" selected)":""));
						
						return true;
					}
				});
				screenPref_myFilter_cat.addPreference(togglePref);
				styledAttrs.recycle();
			}
			
			cursor_cat_name.close();
			
		}
		
		cursor_topcat.close();
	}
	
	/**
     * Obtain top filter string from its value
     * @param filterValue
     * @return filterString
     */
	private String getTopFilterString(int filterValue) {
		
		String filterString;
		
		switch (filterValue) {
		
		case 1:
		case 2:
		case 3:
		    filterString = TopFilter.getTopFilterNameBySerial(this, filterValue) + ": ";
			break;
			
		default:
			filterString =  "";
			break;
		}
		
		return filterString;
		
	}

}
