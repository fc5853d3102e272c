/*
 * Shows the top filter selection either as the inherited tab row or, when the rollover config flag
 * is set, as a title plus a button that opens a chooser dialog. The chosen filter is kept in Prefs
 * as a serial, where -1 means all filters. The receiver is registered in initDataset and
 * unregistered in onDestroyView. While registered, it follows top filter broadcasts and keeps the
 * buttons or title in step. Changes reach the hosting activity through the listener bound in
 * linkListener and called from updateLayout.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;

/**
 * Tabs class that implements Top Filters, meaning that it remembers the top
 * filter last selected and set it up in preferences.
 */
public class TopFilter_F extends Tabs_F {

    /**
     * 
     * Listener interface 
     *
     */
    public interface OnTopFilterChangedListener {
        
        /**
         * Called when the Top Filter is changed
         */
        public void onTopFilterChanged();
    }
    
    /**
     * Bound to the hosting activity in linkListener; updateLayout dereferences it, so linkListener
     * must run before any broadcast or layout update arrives.
     */
    private OnTopFilterChangedListener mListener;
    public TopFilter topFilter;
    public Button topFilter_line;
    /**
     * Same flag test as onCreateView and initLayout, so the receiver updates whichever UI was
     * actually built.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Default for this is the old TopFilter Tabs selector, enable it
            // to get the new rollover one
            if (!Settings.getBoolean("CONFIG_enable_schedule_topfilter_selector_rollover", false)) {
                Bundle data = intent.getExtras();
                // Tab mode takes the serial from the broadcast extras, e.g. serial 3 maps to tab
                // 4.
                int serial = data.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
                int tabId = getTabIdFromSerial(serial);
                // updateButtonsState also persists the selection through
                // updateTopFilterPreferences.
                updateButtonsState(tabId);
            } else {
                // Rollover mode ignores the extras and rereads the stored serial, defaulting to -1
                // (all).
                int serial = Prefs.getInstance(getActivity()).get(
                        "com.selbero.azimov.model.TopFilter.PREF_NAME", -1);
                updateTopFilterListButton(serial);
                // Passes the serial as the position; updateLayout only notifies the listener.
                updateLayout(serial);
            }
        }
    };
    private TextView mFilterTitle;

    protected BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    protected String getReceiverIntentAction() {
        return "com.selbero.azimov.model.TopFilter.INTENT_URL";
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);
        IntentFilter filter = new IntentFilter(getReceiverIntentAction());
        // Only intents with the action from getReceiverIntentAction reach mReceiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getReceiver(),
                filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!Settings.getBoolean("CONFIG_enable_schedule_topfilter_selector_rollover", Boolean.valueOf(false))) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return inflater.inflate(R.layout.fragment_top_filter_list, container, false);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Any IllegalArgumentException from unregistering is printed and swallowed so
            // super.onDestroyView still runs.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    getReceiver());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    protected void initLayout() {
        if (!Settings.getBoolean("CONFIG_enable_schedule_topfilter_selector_rollover", false)) {
            super.initLayout();
        } else {
            // Rollover mode fills the fragment_top_filter_list views instead of building tabs.
            initTopFilterList();
        }
    }

    private void initTopFilterList() {
        // Init list button
        Reflect.setViewBackgroundDrawable(getView().findViewById(R.id.top_filters),
                Theme.DrawableBuilder.with(getActivity()).res(R.color.topfilter_list_bg).build());

        mFilterTitle = (TextView) getView().findViewById(R.id.topfilters_title);
        mFilterTitle.setTextColor(Theme.getColor(getApplicationContext(),
                R.color.topfilter_list_textColor));

        topFilter_line = (Button) getView().findViewById(R.id.filter);
        Reflect.setViewBackgroundDrawable(topFilter_line,
                Theme.getDrawableSelector(getApplicationContext(), R.drawable.topfilter_list_button));
        topFilter_line.setTextColor(Theme.getColor(getApplicationContext(),
                R.color.topfilter_list_button_textColor));

        topFilter_line.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // create an alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.topfilters_title); // set title

                // set up on click listener
                final String[] topFilterNamesOrdered = TopFilter.getTopFilterNamesOrdered(
                        getActivity(), true);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        int topFilterSerial = -1;
                        // Index 0 is the "all" entry and maps to -1; any other entry is resolved
                        // by name, so its serial does not depend on its list position.
                        if (item == 0) {
                            topFilterSerial = -1;
                        } else {
                            String topFilterName = topFilterNamesOrdered[item];
                            topFilterSerial = TopFilter.getTopFilterSerialByName(getActivity(),
                                    topFilterName);
                        }
                        // Selects, then broadcasts, so mReceiver refreshes the title and notifies
                        // the listener.
                        TopFilter.select(getActivity(), topFilterSerial);
                        TopFilter.broadcastChange(getActivity(), topFilterSerial, getClass()
                                .getSimpleName());
                    }
                };

                // populate list of top filters
                builder.setItems(topFilterNamesOrdered, listener);

                // create the dialog and show it
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Shows the stored selection on first layout; -1 is used when nothing is stored.
        updateTopFilterListButton(Prefs.getInstance(getActivity()).get(
                "com.selbero.azimov.model.TopFilter.PREF_NAME", -1));
    }

    private void updateTopFilterListButton(int serial) {
        // -1 shows the generic "all" label instead of looking up a filter name.
        if (serial == -1) {
            mFilterTitle.setText(R.string.topfilter_all);
        } else {
            // load the top filter for the selected serial
            mFilterTitle.setText(TopFilter.getTopFilterNameBySerial(
                    getActivity().getApplicationContext(), serial));
        }
    }

    private String formatText(String string) {
        if (Settings.getBoolean("top_filter_tab_capitalize_text", Boolean.valueOf(false))) {
            return string.toUpperCase();
        }
        return string;
    }

    @Override
    protected void initTabs(Bundle savedInstanceState) {

        // Only a fresh start builds the tab bundle; on recreation the saved bundle goes to super
        // unchanged.
        if (null == savedInstanceState) {
            topFilter = new TopFilter(Prefs.getInstance(getActivity()).get(
                    "com.selbero.azimov.model.TopFilter.PREF_NAME", -1));
            savedInstanceState = new Bundle();

            // create list of top filter names
            String[] topFilterNames = TopFilter.getTopFilterNames(getActivity(), true);
            savedInstanceState.putStringArray("KEY_NAMES_ARRAY", topFilterNames);

            int serial = Prefs.getInstance(getActivity()).get(
                    "com.selbero.azimov.model.TopFilter.PREF_NAME", -1);
            // With nothing stored, serial -1 gives tab 1, the ALL tab, as the default.
            int tabId = getTabIdFromSerial(serial);
            savedInstanceState.putInt("KEY_DEFAULT", tabId);
        }
        super.initTabs(savedInstanceState);
    }

    @Override
    protected void triggerListeners(int tabId) {
        super.triggerListeners(tabId);

        Activity a = getActivity();
        // The broadcast carries the serial for the tab, e.g. tab 4 gives serial 3, and names the
        // activity class as its sender.
        TopFilter.broadcastChange(a, getSerialFromTabId(tabId), a.getClass().getSimpleName());
    }

    @Override
    protected void updateButtonsState(int tabId) {
        super.updateButtonsState(tabId);
        // Every button state change is also written to preferences, so the selection survives
        // restarts.
        updateTopFilterPreferences(tabId);
    }
    
    /**
     * Updates the top filter preferences
     */
    protected void updateTopFilterPreferences(int tabId)  {
        int serial = tabId;

        // In rollover mode the argument is stored as a serial without conversion; only tab mode
        // maps tab ids back to serials.
        if (!Settings.getBoolean("CONFIG_enable_schedule_topfilter_selector_rollover", false)) {
            serial = getSerialFromTabId(tabId);
        }

        Prefs.getInstance(getActivity()).put("com.selbero.azimov.model.TopFilter.PREF_NAME", serial);        
    }

    /**
     * Returns the tab id based on the serial; for top filters tab 1 is ALL,
     * the following tabs are the top filter items.
     */
    public static int getTabIdFromSerial(int serial) {
        // Inverse of getSerialFromTabId for serials of 1 and above, e.g. serial 2 gives tab 3, and
        // tab 3 maps back to serial 2.
        if (serial == -1) {
            return 1; // 0 little tab spacer, 1 ALL,2 top prio item, etc
        } else {
            return serial + 1; // offset of 0,1 for the left spacer and the ALL
        }
    }

    /**
     * Returns the serial based on the tab Id; tab 1 (ALL) maps to -1.
     */
    public static int getSerialFromTabId(int tabId) {
        // Tab 1 is ALL; later tabs lose the one-tab offset.
        if (tabId == 1) { // 0 little tab spacer, 1 ALL,2 top prio item, etc
            return -1;
        } else {
            return tabId - 1; // 2->1,3->2,etc
        }
    }
    
    /**
     * List positions put "all" at 0; every other position equals its serial, e.g. position 3 gives
     * serial 3.
     */
    public static int getSerialFromPosition(int position) {
        if (position == 0) {
            return -1;
        } else {
            return position;
        }
    }
    
    /**
     * Inverse of getSerialFromPosition: -1 maps back to position 0.
     */
    public static int getPositionFromSerial(int serial) {
        if (serial == -1) {
            return 0;
        } else {
            return serial;
        }
    }

    @Override
    protected void linkListener(Activity activity) {
        try {
            mListener = (OnTopFilterChangedListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity named so a host that does not implement the interface
            // fails at attach time with a clear message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopFilterChangedListener");
        }
    }
    
    @Override
    protected void updateLayout(int position) {
        // The position argument is not used; the activity is only told that the selection changed.
        mListener.onTopFilterChanged();
    }
}
