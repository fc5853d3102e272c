/*
 * Holds one navigation entry: its position, serial, title, icon, target class name, section data
 * and parsed NavigationOptions. It opens the entry either as an activity through launchAsTopLevel
 * or as a fragment through getFragment. launchAsTopLevel resolves the class name with
 * Util.getClassFromString. Logout entries that point at AttendeeAuthentication_Activity first show
 * a confirmation dialog; everything else goes to launch, which picks intent flags and passes the
 * options as an extra.
 */
package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.selbero.azimov.ActionLinks_Activity;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.MultiEventPickerMain_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;

public class NavigationTab {

    private int index;
    private int serial;
    private String title;
    private String icon;
    private String classname;
    private NavigationOptions options;
    private int sectionSerial = -1;
    private String sectionName = "";
    private boolean isSectionPinned;

    public NavigationTab(int index, int serial, String title, String icon, String classname,
                         String jsonString, int section_serial, String section_name, boolean is_section_pinned) {
        this.index = index;
        this.serial = serial;
        this.title = title;
        this.icon = icon;
        this.classname = classname;
        this.options = new NavigationOptions(jsonString);
        this.sectionSerial = section_serial;
        this.sectionName = section_name;
        this.isSectionPinned = is_section_pinned;
    }

    public int getIndex() {
        return index;
    }

    public int getSerial() {
        return serial;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getClassname() {
        return classname;
    }

    public NavigationOptions getOptions() {
        return options;
    }

    public int getSectionSerial() {
        return sectionSerial;
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean isSectionPinned() {
        return isSectionPinned;
    }

    /**
     * Same as the two-argument form with closeMenu false.
     */
    public boolean launchAsTopLevel(final Context context) {
        return launchAsTopLevel(context, false);
    }

    /**
     * Returns true when a dialog was shown or an activity started. It returns false for a null
     * context, a class name that does not resolve, or a startActivity failure.
     */
    public boolean launchAsTopLevel(final Context context, final boolean closeMenu) {
        boolean res = false;
        if (context != null) {
            final Class<?> classtoLaunch = Util.getClassFromString(classname);
            // An unresolved class shows a toast, logs the name and returns false.
            if (classtoLaunch == null) {
                Toast.makeText(context.getApplicationContext(),
                        "Sorry, this page is currently unavailable", Toast.LENGTH_SHORT).show();
                Logger.e(context,
                        NavigationTab.class.getSimpleName(), "classname=" + classname
                                + " couldn't be found", null);
            } else if (classname.contains(AttendeeAuthentication_Activity.class
                            .getSimpleName()) && options != null && options.isLogout()) {

                // The match is a substring test on the class name, so any name containing
                // AttendeeAuthentication_Activity's simple name counts, as long as the options
                // also say logout.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.logout_prompt);

                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // With the multi-db picker config on, OK logs out through AttendeeApi,
                        // opens the event picker and broadcasts a kill-all request. With it off,
                        // OK just opens the target activity like a normal entry.
                        if (context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
                            AttendeeApi.getInstance().logout(context);
                            MultiEventPickerMain_Activity.launch(context);

                            // Sent through LocalBroadcastManager, so only receivers registered
                            // with it in this process get the request.
                            final Intent intent = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
                            intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            launch(context, closeMenu, classtoLaunch);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog.create().show();
                // True as soon as the dialog is shown, whatever the user picks later.
                res = true;
            } else {
                res = launch(context, closeMenu, classtoLaunch);
            }
        }
        return res;
    }

    private boolean launch(final Context context, final boolean closeMenu, final Class<?> classtoLaunch) {
        boolean res = true;
        final Intent intent = new Intent(context, classtoLaunch);

        // setFlags replaces any existing flags; the reorder flags below are added on top of this
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // When this stays false, REORDER_TO_FRONT and SINGLE_TOP are added so an existing instance
        // is reused. Example: an Azimov_Activity on top-level index 2 opening a tab with index 5
        // forces a new activity, while the same index reuses the existing one. A context that is
        // not an Azimov_Activity is only forced for the classes below.
        boolean forcedNewActivity = false;
        if (context instanceof Azimov_Activity) {
            Azimov_Activity azimovActivity = (Azimov_Activity) context;
            if (azimovActivity.getTopLevelIndex() != index) {
                forcedNewActivity = true;
            }
        }
        // isAssignableFrom means subclasses of these two activities are also always started fresh.
        if (ActionLinks_Activity.class.isAssignableFrom(classtoLaunch)
                || WebView_Activity.class.isAssignableFrom(classtoLaunch)) {
            forcedNewActivity = true;
        }

        if (!forcedNewActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS", options);

        // Any exception from startActivity, such as an undeclared activity, shows a toast, logs it
        // and returns false before tagging.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(),
                    "Sorry, this page is currently unavailable", Toast.LENGTH_SHORT).show();
            Logger.e(getClass().getSimpleName(), "Enable to start activity " + classname, e);
            return false;
        }

        // Tagging runs only after a successful start.
        Elrozo.getInstance(context).tag(new String[]{"Navigation", title});

        return res;
    }

    /**
     * Resolves classname plus "_Fragment", for example "Schedule" to "Schedule_Fragment", and
     * returns null if that does not resolve. The arguments use the same key strings as the
     * activity intents, so fragments can read index, title and options the same way.
     */
    public Fragment getFragment() {
        Fragment fragment = Util.getFragmentFromString(classname.concat("_Fragment"), null);
        if (null != fragment) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", index);
            bundle.putString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE", getTitle());
            bundle.putSerializable("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS", options);
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
