package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnTabsChangedListener;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Logger;

/**
 * Shows up to N tab buttons found by resource name "tab_1" to "tab_N", numbered from one, and
 * reports clicks to the host activity.
 */
public class Tabs_F extends Azimov_F {
    /**
     * A static {@link String} key for the Tab names
     */
    public static final String KEY_NAMES_ARRAY = "KEY_NAMES_ARRAY";

    /**
     * A static {@link String} key for the Tab background drawable names
     */
    public static final String KEY_BG_NAMES_ARRAY = "KEY_BG_NAMES_ARRAY";

    /**
     * A static {@link String} key for the Tab background drawable resource ids
     */
    public static final String KEY_BG_INT_ARRAY = "KEY_BG_INT_ARRAY";

    /**
     * A static {@link String} key for the Tab selection default
     */
    public static final String KEY_DEFAULT = "KEY_DEFAULT";

    //Callback to the implementing class
    private OnTabsChangedListener mListener;
    //The number of tabs we have
    protected int mNbTabs;

    /**
     * The currently selected tab
     */
    protected int mSelectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the fragment
        return inflater.inflate(R.layout.fragment_tabs, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initLayout();
    }

    protected void initLayout() {
        Reflect.setViewBackgroundDrawable(
                getView().findViewById(R.id.tabbar),
                Theme.DrawableBuilder.with(getActivity()).res(R.color.topbars_header_bg).build());
        initTabs(getArguments());
    }

    /**
     * A method to initialize the tabs
     */
    protected void initTabs(Bundle args) {
        // Without a names array no buttons are shown, and only an error is logged.
        if (args != null && args.containsKey(KEY_NAMES_ARRAY)) {
            final String[] tab_names = args.getStringArray(KEY_NAMES_ARRAY);
            final String[] background_names;
            if (args.containsKey(KEY_BG_NAMES_ARRAY)) {
                background_names = args.getStringArray(KEY_BG_NAMES_ARRAY);
            } else {
                background_names = null;
            }
            final int[] background_ints;
            if (args.containsKey(KEY_BG_INT_ARRAY)) {
                background_ints = args.getIntArray(KEY_BG_INT_ARRAY);
            } else {
                background_ints = null;
            }
            // KEY_DEFAULT is one-based. A value of 0 or less falls back to the first tab.
            int default_selected_tab = 1;
            if (args.containsKey(KEY_DEFAULT)) {
                default_selected_tab = args.getInt(KEY_DEFAULT) > 0 ? args.getInt(KEY_DEFAULT) : default_selected_tab;
            }
            //Set nb tabs
            mNbTabs = tab_names.length;
            //Check for extras
            if (mNbTabs >= 1) {
                //Set names
                for (int i = 1; i <= mNbTabs; i++) {
                    //Get ID
                    final int tab_id = i;
                    // Tab ids start at 1 while the array starts at 0, so tab 1 uses tab_names[0].
                    String tab = tab_names[i - 1];
                    //Get Tab
                    Button tabbtn = (Button) getView().findViewById(Reflect.getResourceId(getActivity(), "id", "tab_" + tab_id));
                    //Make visible
                    tabbtn.setVisibility(View.VISIBLE);
                    //Set text
                    tabbtn.setText(tab);
                    //Set click listener
                    tabbtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Order on click: the button states are updated, then the host is
                            // told, then the subclass hook runs.
                            updateButtonsState(tab_id);
                            updateLayout(tab_id);
                            triggerListeners(tab_id);
                        }
                    });
                    //Get the background state selector
                    Drawable selector = null;
                    // Named drawables are used only when there is one per tab. Otherwise resource
                    // ids are tried, and then the default backgrounds from setTabBg.
                    if (background_names != null && mNbTabs == background_names.length) {
                        String drawable_name = background_names[i - 1];
                        selector = Theme.getDrawableSelector(getActivity(), drawable_name, true);
                    }
                    if (selector == null && background_ints != null && mNbTabs == background_ints.length) {
                        selector = Reflect.getResourceDrawable(getActivity(), background_ints[i - 1]);
                    }
                    //Selector now
                    if (selector != null) {
                        Reflect.setViewBackgroundDrawable(tabbtn, selector);
                        // With a custom selector the label text is made transparent.
                        tabbtn.setTextColor(Color.TRANSPARENT);
                    } else {
                        setTabBg(tabbtn, tab_id);
                    }
                }

                //Update selection
                updateButtonsState(default_selected_tab);
            }
        } else {
            Logger.e("Tabs_F", "No array for tab names");
        }
    }

    public void setTabBg(Button button, int tabId) {
        // A single tab is disabled, because it cannot be switched, and gets the centred
        // background.
        if (mNbTabs == 1) {
            //No interaction for 1, center
            button.setEnabled(false);
            if (getResources().getBoolean(R.bool.topfilters_use_custom_selector)) {
                button.setBackgroundResource(R.drawable.topfilters_custom_selector_center);
            } else {
                button.setBackgroundResource(R.drawable.tabbar_btn_center);
            }
        } else if (getResources().getBoolean(R.bool.topfilters_use_custom_selector)) {
            //Custom backgrounds
            //For custom selectors
            switch (tabId) {
                case 1:
                    //First tab, left
                    button.setBackgroundResource(R.drawable.topfilters_custom_selector_left);
                    break;
                case 2:
                    //Second tab, right
                    button.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
                    break;
                // Tabs from 3 on are given the right edge, and the previous tab becomes a middle
                // piece. With 3 tabs: tab_1 left, tab_2 centre, tab_3 right.
                default:
                    //Is right
                    button.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
                    //Update previous
                    int button_before_id = Reflect.getResourceId(getActivity(), "id", "tab_" + (tabId - 1));
                    //Get
                    getView().findViewById(button_before_id).setBackgroundResource(R.drawable.topfilters_custom_selector_center);
                    break;
            }
        } else {
            // Tabs 1 and 2 keep the backgrounds from the layout. Each later tab turns its previous
            // tab into a middle piece.
            if (tabId > 2) {
                //Update previous
                int button_before_id = Reflect.getResourceId(getActivity(), "id", "tab_" + (tabId - 1));
                //Get
                Button button_before = (Button) getView().findViewById(button_before_id);
                //Is middle
                button_before.setBackgroundResource(R.drawable.tabbar_btn_center);
            }
        }
    }

    /**
     * A hook called when a tab is clicked
     *
     * @param tab_id the unique {@link Integer} ID of the new tab selected
     *               interactively by the user
     */
    protected void triggerListeners(int tab_id) {
        //No listeners, subclass to use
    }

    /**
     * A method to update the {@link android.widget.Button}s'
     * state
     *
     * @param tab_id the unique {@link Integer} ID of the new tab selected
     *               interactively by the user
     */
    protected void updateButtonsState(int tab_id) {
        //If we have more than one tab
        if (mNbTabs >= 2) {
            //Update all buttons
            for (int i = 1; i <= mNbTabs; i++) {
                //Is selected
                if (i == tab_id) {
                    //Disable
                    getView().
                            findViewById(Reflect.getResourceId(getActivity(), "id", "tab_" + i))
                            .setEnabled(false);
                    mSelectedTab = tab_id;
                } else {
                    getView().
                            findViewById(Reflect.getResourceId(getActivity(), "id", "tab_" + i))
                            .setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        linkListener(activity);
    }

    /**
     * A method that links the passed in {@link android.app.Activity}
     * to the respective {@link OnTabsChangedListener}
     *
     * @param activity the {@link android.app.Activity} that we should try to
     *                 cast to the {@link OnTabsChangedListener}.
     */
    protected void linkListener(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement OnTabsChangedListener. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            mListener = (OnTabsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTabsChangedListener");
        }
    }

    /**
     * A method to handle inter-changes of the tabs selected
     *
     * @param position the currently selected tab
     */
    protected void updateLayout(int position) {
        // Pass it to the listener
        mListener.onTabsChanged(position);
    }
}
