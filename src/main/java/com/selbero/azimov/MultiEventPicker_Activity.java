/*
 * Hosts the multi-event picker: creating it stores a multi-event flag in global preferences,
 * styles the action bar and registers a local receiver for a kill broadcast. Fragment callbacks
 * drive navigation: a selected Pid opens its details screen, a selected category opens a category
 * list with sort names, and a launched Pid either starts an installed app or becomes the current
 * Pid. In the second case a Loader is started and a kill broadcast is sent, which this activity's
 * own receiver answers by finishing. The options menu adds an optional info item and a search
 * item.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.selbero.azimov.fragments.AbsMultiEventPicker_F;
import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

public class MultiEventPicker_Activity extends AzimovBase_Activity implements AbsMultiEventPicker_F.OnPidSelectedListener, AbsMultiEventPicker_F.OnCategorySelectedListener, PidDetails_F.OnLaunchPidSelectedListener {

    public static final String LAUNCH_PID = "com.selbero.launch_pid";
    /**
     * Preference key whose true value marks multi-event mode; the mode is cleared by removing the
     * key, not by storing false.
     */
    static final String PREF_IS_MULTI_EVENT_MODE = "PREF_IS_MULTI_EVENT_MODE";

    /**
     * @param c
     * @return True if the current app state is in multi-event mode, false
     *         otherwise
     */
    public static boolean isMultieventMode(Context c) {
        // A missing key falls back to false, so a removed flag reads as not in multi-event mode.
        return PrefsGlobal.getInstance(c).get(PREF_IS_MULTI_EVENT_MODE, false);
    }

    /**
     * Flags the app state as in multi-event mode
     *
     * @param c
     */
    public static void enterMultieventMode(Context c) {
        PrefsGlobal.getInstance(c).put(PREF_IS_MULTI_EVENT_MODE, true);
    }

    /**
     * Flags the app state as not in multi-event mode
     *
     * @param c
     */
    public static void exitMultieventMode(Context c) {
        // Removing the entry lets isMultieventMode return its false default.
        PrefsGlobal.getInstance(c).remove(PREF_IS_MULTI_EVENT_MODE);
    }

    /** {@inheritDoc} */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set again on every creation of this activity, including after recreation.
        enterMultieventMode(this);
        setContentView();

        getSupportActionBar().setTitle(getString(R.string.app_name));

        // The icon is looked up by name, so the picker only gets a custom icon when a drawable
        // called multievent_icon resolves to a positive id.
        int rid = Reflect.getResourceId(this, "drawable", "multievent_icon");

        if (rid > 0) {
            getSupportActionBar().setIcon(rid);
            // With a custom icon the title text is hidden, so the icon stands in for the app name.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // getIdentifier returns 0 when the platform has no view id with that name, so the custom
        // font is only applied when the id is found.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        if (id > 0) {
            TextView textView = (TextView) findViewById(id);
            CustomFont.getInstance(this).applyfont(textView);
        }

        Drawable actionbarBg = Reflect.getResourceDrawable(this, "actionbar_bg");

        // Falls back to the actionbar_bg colour when no drawable of that name is found.
        if (actionbarBg == null) {
            actionbarBg = new ColorDrawable(getResources().getColor(R.color.actionbar_bg));
        }

        getSupportActionBar().setBackgroundDrawable(actionbarBg);
        // Paired with the unregister call in onDestroy; the action string must match the one
        // onLaunchPid broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverActivityFinish,
                new IntentFilter("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL"));

    }

    /** {@inheritDoc} */
    protected void onDestroy() {
        try {
            // A failure here is only logged, so super.onDestroy still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverActivityFinish);
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onPidSelected(Pid pid) {
        Bundle extras = new Bundle();
        // The Pid is stored with putSerializable, so Pid must be Serializable.
        extras.putSerializable("com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ", pid);
        Intent intent = new Intent(this, PidDetails_Activity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onCategorySelected(int public_category) {
        Bundle bObject = new Bundle();
        bObject.putInt("EXTRA_CATEGORY", public_category);

        // The sort display names are passed in a fixed order: date, distance, name.
        String[] sortTypes = new String[] { CachePidTable.SORT.DATE.getDisplayName(), CachePidTable.SORT.DISTANCE.getDisplayName(),
                CachePidTable.SORT.NAME.getDisplayName(), };

        bObject.putStringArray("KEY_ARRAY_NAMES", sortTypes);
        Intent intent = new Intent(this, MultiEventPickerCategory_Activity.class);
        intent.putExtras(bObject);
        startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onLaunchPid(Pid pid) {
        // A non-empty store link is treated as an app package name rather than an event of this
        // app.
        String storeLink = pid.getStore_link();
        if (!TextUtils.isEmpty(storeLink)) // package name provided
        {
            // The launch intent is null when that package is not installed or has no launchable
            // activity, which is the case sent to the market.
            Intent intent = getPackageManager().getLaunchIntentForPackage(storeLink);
            if (intent != null) {
                // We found the activity now start the activity
                startActivity(intent);
            } else {
                // Not installed: open it in the market
                Util.openInMarket(this, storeLink);
            }
        } else {
            // The Pid is made current before the database check, so the Loader started below works
            // on it.
            Model.setPid(this, pid.getId());
            // Without a usable database a network connection is needed; when there is none, the
            // current Pid is cleared again, undoing the selection, and nothing is launched.
            if (!Database.checkDatabaseAvailableAppStart(this)) {
                if (NetworkUtil.internetConnectedOrCrouton(this)) {
                    Intent intent = new Intent(this, Loader.class);
                    startActivity(intent);
                    // Both kill flags are set, so this activity's own receiver finishes it and the
                    // Loader remains as the next screen.
                    Intent intentKill = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
                    intentKill.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
                    intentKill.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentKill);
                } else {
                    Model.clearCurrentPid(this);
                }
                return;
            } else {
                // With the database available, the Loader and kill broadcast are sent without a
                // network check.
                Intent intent = new Intent(MultiEventPicker_Activity.this, Loader.class);
                startActivity(intent);
                Intent intentKill = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
                intentKill.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
                intentKill.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentKill);
                return;
            }
        }


    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getResources().getDrawable(R.drawable.ic_multievent_about).mutate();
        // The info item exists only when the configured class name is non-empty; that name is
        // resolved to a class when the item is tapped.
        if (!TextUtils.isEmpty(getString(R.string.CONFIG_multievent_about_class))) {
            MenuItem item = menu.add(R.string.info).setIcon(R.drawable.ic_multievent_about)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Intent intent = new Intent(getBaseContext(), Util.getClassFromString(getString(R.string.CONFIG_multievent_about_class)));
                            startActivity(intent);
                            return true;
                        }
                    });
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        // mutate gives this search icon its own drawable state, so changes to it do not affect
        // other users of the same resource.
        Drawable search = getResources().getDrawable(R.drawable.ic_btn_search).mutate();
        // search
        MenuItem item_search = menu.add(R.string.Search).setIcon(search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent i = new Intent(getBaseContext(), MultiEventPickerSearch_Activity.class);
                        startActivity(i);
                        return true;
                    }
                });

        // When the setting is on, the search item also shows its text label next to the icon.
        if (Settings.getBoolean("CONFIG_actionbar_show_search_text", false)) {
            MenuItemCompat.setShowAsAction(item_search, MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                    | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItemCompat.setShowAsAction(item_search, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }


    /**
     * This broadcastreceiver is used to kill all activities from top level menu
     * in app
     */
    private BroadcastReceiver mReceiverActivityFinish = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing requires both extras to be true; a kill broadcast with only KILL_ALL
            // leaves this picker open.
            if (intent.getBooleanExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", false)) {
                if (intent.getBooleanExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI", false)) {
                    finish();
                }
            }

        }
    };
}
