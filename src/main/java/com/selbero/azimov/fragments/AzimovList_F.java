/*
 * Base ListFragment that styles the list, drives subclass data loading, keeps the list position
 * across view re-creation and can add a debounced search field to the action bar.
 * onActivityCreated applies the theme background and list style, calls onFragmentCreated and the
 * abstract initDataset, registers on the bus if opted in, logs a page view, and turns on the
 * options menu when hasContextualSearch returns true. With search on, onCreateOptionsMenu rebuilds
 * the menu around one search item whose edit text feeds sendTextToHandler; once typing pauses for
 * 300 ms, the newest text is stored in mSearchText and onSearch runs. onDestroyView saves the list
 * state, and the next onLoadFinished reapplies it once.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public abstract class AzimovList_F extends ListFragment implements AzimovHelper_F.helper,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id offered to subclasses for the loader that feeds the list adapter.
     */
    protected static final int LOADER_ADAPTER = 0;

    /**
     * Quiet period after the last text change before a search is run.
     */
    private static final int CONTEXTUAL_SEARCH_DELAY_MS = 300;

    /**
     * Message code used both to post and to cancel pending search requests on mSearchHandler.
     */
    private static final int CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED = 0;

    @Deprecated
    protected Cursor mCursor;

    private Handler mHandler = new Handler();

    /**
     * Built lazily on the first text change, so it stays null in fragments that never search.
     */
    private Handler mSearchHandler;

    /**
     * Holds the ListView state captured in onDestroyView until the next onLoadFinished applies it;
     * null when nothing is pending.
     */
    private Parcelable mListViewState;

    protected String mGAPageUri;
    protected boolean mGATrackPage = false;
    
    //set once the fragment has been paused
    protected boolean hasPaused = false;
    
    //Field to store the last possiblly searched text by the user
    protected String mSearchText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The themed background is set on the root view before initListView styles the list
        // itself.
        Reflect.setViewBackgroundDrawable(getView(), Theme.DrawableBuilder.with(getApplicationContext())
                .res(R.color.default_main_bg).build());
        initListView();
        onFragmentCreated(savedInstanceState);
        initDataset();
        if (registerBusProviderOnCreateOnDestroy())
            BusProvider.getInstance().register(this);

        if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
            AnalyticsUtils.getInstance(getActivity()).trackPageView(mGAPageUri);
        }
        
        // Without setHasOptionsMenu the framework never calls onCreateOptionsMenu, so the search
        // item would never be built.
        if(hasContextualSearch()){
            setHasOptionsMenu(true);
        }
    }


    public void onFragmentCreated(Bundle arg) {
       
    }


    public void setFragmentContentFrame(Fragment frag) {
        // Swaps frag into R.id.content_frame and records the transaction on the back stack so Back
        // returns here; requires an attached activity.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null)
                .commit();
    }

    /**
     * Loads the fragment's data. Called in {@link #onActivityCreated(Bundle)}.
     */
    protected abstract void initDataset();

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return false;
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().unregister(this);
        }
        hasPaused = true;
    }

    protected void initGA() {
        
    }
    
    protected void GATrackEvent(String action, String label, int value) {
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance(getActivity()).trackEvent(mGAPageUri, action, label, value);
        }
    }

    
    /**
     * Standardizes the appearance of the list in terms of color and shape.
     * Called in {@link #onActivityCreated(Bundle)}.
     */
    protected void initListView() {
        ViewUtil.applyListStyle(getActivity(), getListView());
    }
    

    @Override
    public void showActivityIndicator() {
        showActivityIndicators(1);
    }

    @Override
    public void showActivityIndicators(int nbIndicators) {
        // Indicator calls are skipped when detached, when finishing, or when the host is not an
        // Azimov_Activity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof Azimov_Activity) {
                ((Azimov_Activity) activity).showActivityIndicators(nbIndicators);
            }
        }
    }

    @Override
    public void hideActivityIndicator() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof Azimov_Activity) {
                ((Azimov_Activity) activity).hideActivityIndicator();
            }
        }
    }

    @Override
    public void hideActivityIndicators() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof Azimov_Activity) {
                ((Azimov_Activity) activity).hideActivityIndicators();
            }
        }
    }

    @Override
    public void setSupportProgress(long progress, long contentLength) {
        AzimovHelper_F.setSupportProgress(getActivity(), mHandler, progress, contentLength);
    }

    @Override
    public Context getApplicationContext() {
        // Falls back to the Controller singleton's application context when no activity is
        // attached.
        return getActivity() != null ? getActivity().getApplicationContext() : Controller.getInstance()
                .getApplicationContext();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Restores the saved position only once new data has been delivered, then clears the field
        // so later loads do not jump back to it.
        if (mListViewState != null && getView() != null) {
            getListView().onRestoreInstanceState(mListViewState);
            mListViewState = null;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }

    
    @Override
    public void onDestroyView() {
        // Must be captured before super.onDestroyView tears the list down.
        mListViewState = getListView().onSaveInstanceState();

        if (registerBusProviderOnCreateOnDestroy()) {
            try{
                // IllegalArgumentException from Otto for an object not registered is swallowed so
                // teardown continues.
                BusProvider.getInstance().unregister(this);
            }catch(IllegalArgumentException e){
    
            }
        }
        ListAdapter listAdapter = getListAdapter();
        // For a MergeAdapter the loop walks item positions and asks which child adapter serves
        // each; e.g. with a 3-item header adapter before a RowAdapter, it stops at i = 3 after
        // clearing that RowAdapter's image views.
        if (listAdapter instanceof MergeAdapter) {
            MergeAdapter mergeAdapter = (MergeAdapter) listAdapter;

            for (int i = 0; i < mergeAdapter.getCount(); i++) {
                ListAdapter ad = mergeAdapter.getAdapter(i);
                if (ad instanceof RowAdapter) {
                    ((RowAdapter) ad).clearImageViews();
                    break;
                }
            }
        }

        // Detaches the adapter from the list before the view is destroyed.
        setListAdapter(null);

        super.onDestroyView();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       
        // With search enabled, initContextualSearch builds the menu; otherwise the default
        // handling is used.
        if(hasContextualSearch()){
            initContextualSearch(menu);
        }else {
            super.onCreateOptionsMenu(menu, inflater);
        }
        
    }
    
    public void initContextualSearch(Menu menu){
        // Clearing drops items already added to this menu, leaving only the search item.
        menu.clear();
        // mutate() gives this Drawable its own state, so tinting it does not alter other uses of
        // the same resource.
        Drawable d = getResources().getDrawable(R.drawable.ic_btn_search).mutate();
        Theme.tintDrawableWithColor(getApplicationContext(), d, R.color.actionbar_textColor);
        
        // Each click looks up the edit text inside the item's action view and attaches the focus,
        // text and editor listeners to it.
        MenuItem mContextualSearchItem = menu.add("Search").setIcon(d).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
                
                final EditText editText = (EditText) MenuItemCompat.getActionView(item).findViewById(R.id.collapsible_edittext);
                
                Util.setKeyboardFocus(editText);
                
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus empties the field for a fresh query; losing it hides the
                        // soft keyboard.
                        if(hasFocus){
                            editText.setText("");
                        } else {
                            Util.hideKeyboard(getActivity(), v.getWindowToken());
                        }
                        
                    }
                });
                
                editText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every change, including a programmatic one such as setText(""), goes
                        // through the debounce in sendTextToHandler.
                        sendTextToHandler(editText.getText().toString());
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                        
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        
                    }
                });
                
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the search key is consumed, and it just hides the keyboard, since
                        // the text watcher already drives the search; other actions return false.
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                                              );
                            imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
                            handled = true;
                        }
                            return handled;
                    }
                });
                
                
                // Returning false leaves the click unconsumed, so the menu's default handling
                // still runs.
                return false;
            }
       
        });
        // Installs the collapsible_edittext layout whose R.id.collapsible_edittext view the click
        // listener looks up.
        MenuItemCompat.setActionView(mContextualSearchItem,R.layout.collapsible_edittext);
        
        // The setting decides whether the "Search" title appears beside the icon; both branches
        // keep the item always visible and collapsible.
        if(Settings.getBoolean("CONFIG_actionbar_show_search_text",false)){
            MenuItemCompat.setShowAsAction(mContextualSearchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            MenuItemCompat.setShowAsAction(mContextualSearchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /**
     * Must be overided in the subclass to enable the contextual search feature.
     */
    protected boolean hasContextualSearch(){
        return false;
    }
    
    /**
     * Must be overided to perform the contextual search. The string query is found in the
     * <code>mSearchText</code> field.
     */
    protected void onSearch(){
        
    }
    
    /**
     * Send the user input string following 
     * a period of time to prevent the excess of call for the contextual search.
     * @param newText - query
     */
    private void sendTextToHandler(String newText) {
        // The first call builds the handler; later calls drop any message still waiting, so only
        // the newest text survives.
        if(mSearchHandler == null){
            mSearchHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // A message arriving after the activity is gone or finishing is dropped
                    // without searching.
                    if(getActivity() != null && !getActivity().isFinishing()){
                        switch (msg.what) {
                        case CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED:
                            mSearchText = (String) msg.obj;
                            onSearch();
                            break;  
                        default:
                            break;
                    }
                    }
                }
            };
        }else{
            mSearchHandler.removeMessages(CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED);
        }
        
        // Example: typing "c", "ca", "cat" 100 ms apart cancels the first two messages, and
        // onSearch runs once with "cat" 300 ms after the last key.
        Message msg = Message.obtain(mSearchHandler, CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED, newText);
        mSearchHandler.sendMessageDelayed(msg, CONTEXTUAL_SEARCH_DELAY_MS);
    }
}
