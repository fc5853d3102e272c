package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.ActionLinks_Activity;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ActionLinksAdapter;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.GalleryThumbsView;

import java.util.ArrayList;

/**
 * The action links fragment. Will show a list with each action links store as
 * {@link ActionLink} in the action links table.
 * 
 * The fragment can be constructed with the EXTRA_PARENT_REF extras. The
 * EXTRA_PARENT_REF will be the parent ref provide to use to fetch the list from
 * the database. By default it will get all groups (parent ref = 0).
 */
public class ActionLinks_F extends AzimovList_F {

    /**
     * The exta with the parent ref
     */
    public static final String EXTRA_PARENT_REF = ActionLinks_F.class.getName() + ".EXTRA_PARENT_REF";
    
    /**
     * Extra with the navigation ref
     */
    public static final String EXTRA_NAVIGATION_REF = ActionLinks_F.class.getName()+".EXTRA_NAVIGATION_REF";

    /**
     * The extra to update the layout to full layout (hide tabs)
     */
    public static final String EXTRA_IS_FULLSCREEN = ActionLinks_F.class.getName() + ".EXTRA_IS_FULLSCREEN";
    
    /**
     * Interface callback. To be implemented in the hosting activity.
     */
    public interface OnParentGroupSelected {

        void onParentGroupSelected(String parentRef);
    }
    
    /**
     * On row selected listener via callback interface
     */
    public interface OnRowSelectedListener {
        
        public void onRowSelected(View view);
    }
    
    /**
     * Protected TAG for the further debugging
     */
    protected static final String TAG = "ActionLinks_F";
    
    /**
     * The callback
     */
    private OnParentGroupSelected mOnParentGroupSelected;
    
    /**
     * The index of the tab calling this action links fragment
     */
    protected int mNavIndex;
    
    /**
     * The gallery thumbs view
     */
    private GalleryThumbsView mGalleryThumbsView;
    
    /**
     * The adaptes for action link ref (section) - needed for loading correctly
     */
    protected ArrayList<ActionLinksAdapter> mAdapters = new ArrayList<ActionLinksAdapter>();
    
    /**
     * Builds one merged list with an optional header and an ActionLinksAdapter per section. Rows
     * fill in as each section's loader finishes. onResume runs this again after a pause.
     */
    @Override
    protected void initDataset() {

        initGA();

        // drop the loaders and adapters of a previous build
        for (int i = 0; i < mAdapters.size(); i++) {
            getLoaderManager().destroyLoader(i);
        }
        mAdapters.clear();

        MergeAdapter adapter = new MergeAdapter();
        
        String parentRef = "0";
        
        Bundle arguments = getArguments();
        
        if (arguments == null) {
            arguments = new Bundle();
        }
        
        if(arguments.containsKey(EXTRA_PARENT_REF)){
            parentRef = arguments.getString(EXTRA_PARENT_REF);
        }
        
        NavigationOptions navigationOptions = (NavigationOptions) arguments
                .getSerializable("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
        
        // An explicit EXTRA_NAVIGATION_REF wins over the page ref in the navigation options.
        String ref = "0";
        if(arguments.containsKey(EXTRA_NAVIGATION_REF)){
            ref = arguments.getString(EXTRA_NAVIGATION_REF);
        }else if (navigationOptions != null) {
            ref = navigationOptions.getPageRef();
        }
            
        // Either fullscreen source hides the dual pane, but only when the parent is a
        // Navigation_Activity_Fragment.
        if (((navigationOptions != null && navigationOptions.isFullscreen()) || (arguments.containsKey(EXTRA_IS_FULLSCREEN) && arguments
                .getBoolean(EXTRA_IS_FULLSCREEN)))
                && getParentFragment() instanceof Navigation_Activity_Fragment) {
            ((Navigation_Activity_Fragment) getParentFragment()).hideDualPane();
        }

        // initialzie gallery thumbs view
        if (ActionLink.hasGalleryPreview(getApplicationContext(), parentRef, ref)) {

            String targetProvider = null;
            ActionLink.GalleryPreviewType galleryPreviewType = ActionLink.getGalleryPreviewType();

            switch (galleryPreviewType) {
                case INSTAGRAM_PHOTO_GALLERY:
                    targetProvider = "com.selbero.instagram.connect.InstagramThumbnailsConnect";
                    break;
                case FLICKR_PHOTO_GALLERY:
                    targetProvider = "com.selbero.flickr.connect.FlickrThumbsProvider";
                    break;
                case LXPGALLERY:
                    targetProvider = "com.selbero.azimov.model.LxpThumbsProvider";
                    break;
                default:
                    break;
            }

            // Other preview types leave the provider null, so no thumbs view is created and the
            // adapters get none.
            if (!TextUtils.isEmpty(targetProvider)) {
                // The host activity must be an Azimov_Activity, or this cast throws.
                mGalleryThumbsView = GalleryThumbsView.getInstance(getActivity(),
                        ((Azimov_Activity) getActivity()).getTopLevelIndex(), targetProvider);
            }
        }
        
        Cursor cursor = ActionLink.getSectionsCursor(getApplicationContext(), parentRef, ref);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String sectionRef = cursor.getString(0);
                String sectionTitle = cursor.getString(1);

                // section title
                if (!sectionRef.equals("0") && !TextUtils.isEmpty(sectionTitle)) {
                    // zero is for the entries not made in a section. Some
                    // entries might not have a section but still belong to this
                    // parent ref. This entry is not displayed
                    adapter.addView(ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(), sectionTitle)
                            .prefix("action_links_")
                            .suffix(ref.equals("0")?"":"_"+ref)
                            .getView());
                }
                addLinks(adapter, parentRef, ref, sectionRef);

            }
        }else{
            // just load the links without a ref
            addLinks(adapter, parentRef, ref, "0");
        }
        // The cursor only lists sections; link rows arrive through the loaders.
        cursor.close();

        setListAdapter(adapter);
        getListView().setDivider(null);
        
        // Ref "0" uses the plain name. Ref "12" gives "action_links_background_12".
        String backgroundName = ref.equals("0") ? "action_links_background" : "action_links_background_"+ref;  
        Reflect.setViewBackgroundDrawable(getListView(), 
                Theme.DrawableBuilder.with(getApplicationContext())
                    .name(backgroundName)
                    .build());
        
        setListShown(true);
    }
    
    @Override
    public void onStart(){
        super.onStart();
        
        // The portrait lock applies only while started, and only when this setting is true.
        if(Settings.getBoolean("CONIFG_lock_action_link_portrait", false)){
                getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // This will allow to switch into landsacpe mode
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
    protected void addLinks(MergeAdapter adapter, String parentRef, String ref, String sectionRef){
        // create the action links adapter
        ActionLinksAdapter alAdapter = ActionLinksAdapter.newInstance(this,
                null, mGAPageUri, mNavIndex, mOnParentGroupSelected, new OnRowSelectedListener() {
                    
                    @Override
                    public void onRowSelected(View view) {
                        // set the choices
                        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        // set the selection
                        getListView().setItemChecked(getListView().getPositionForView(view), true);

                    }
                });

        // set the gallery thumbs view
        if(mGalleryThumbsView != null){
            alAdapter.setGalleryThumbsView(mGalleryThumbsView);
        }
        
        adapter.addAdapter(alAdapter);
        
        // get the size
        int arraySize =  mAdapters.size();
        
        // add this as an adapter
        mAdapters.add(arraySize, alAdapter);
        
        Bundle bundle = new Bundle();
        bundle.putString("sectionRef", sectionRef);
        bundle.putString("parentRef", parentRef);
        bundle.putString("navigationPageRef", ref);

        // reset the loader
        getLoaderManager().restartLoader(arraySize, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        String sectionRef = args.getString("sectionRef");
        String parentRef = args.getString("parentRef");
        String navigationPageRef = args.getString("navigationPageRef");
        
        // The bundle keys must match the ones written in addLinks.
        Loader<Cursor> cursorLoader = ActionLink.getLinksCursorLoader(getApplicationContext(), sectionRef, parentRef,
                navigationPageRef);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        // get the adapter for this loader
        ActionLinksAdapter alAdapter = mAdapters.get(loader.getId());
        
        // append the adapter data
        alAdapter.swapCursor(cursor);

    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Without a pause there can be no missed messages, so the first resume does not reload.
        if (hasPaused && needPushMessages()) {
            // only refresh after pausing and having remote messages enabled
            initDataset();
        }
        
        // on resume the thumbs view
        if(mGalleryThumbsView != null){
            mGalleryThumbsView.onResume();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // on pause the thumbs view
        if(mGalleryThumbsView != null){
            mGalleryThumbsView.onPause();
        }
    }
    
    /**
     * Checks if remote messaging is enabled so that we can refresh to show new
     * entries if any remote messages were received while this fragment was
     * paused.
     * 
     * @return true if remote messaging enabled.
     */
    protected boolean needPushMessages() {
        return UrbanAirship.isAirMailEnabled(getApplicationContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // A host without the callback leaves it null, and the adapters get null.
            mOnParentGroupSelected = (OnParentGroupSelected) activity;

        } catch (ClassCastException e) {
            // In Navigation_Activity the group opens in place of this fragment, on the back stack.
            mOnParentGroupSelected = new OnParentGroupSelected() {
                @Override
                public void onParentGroupSelected(String parentRef) {
                    Bundle args = new Bundle(getArguments());
                    args.putString(EXTRA_PARENT_REF, parentRef);
                    Fragment f = ActionLinks_Activity.getContentFragment();
                    f.setArguments(args);
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(getId(), f).commit();
                }
            };
        }
    }
    
    @Override
    protected void initGA() {
        // set the page view uri
        mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();
        mGATrackPage = true;
    }
}
