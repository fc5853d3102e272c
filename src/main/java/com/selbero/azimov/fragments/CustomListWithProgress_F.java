/*
 * Extends the list base with its own layout holding a list, a loading spinner and an empty-view
 * container, and switches between spinner and list. onCreateView inflates that layout and keeps
 * its root, which getListView searches. onViewCreated installs the empty view, hides it and calls
 * setListShown to bring the spinner state in line. setListShown fades between spinner and list
 * only when the requested state differs from mListShown.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;

public class CustomListWithProgress_F extends AzimovList_F {

    private RelativeLayout baseView;

    /**
     * Last state applied by setListShown; false for a new instance.
     */
    private boolean mListShown;

    public void setListShown(boolean shown, boolean animate) {
        final ProgressBar pb = getLoadingProgressBar();
        final ListView lv = getListView();

        // Repeated calls with the same state do nothing, so running animations are not restarted.
        if (mListShown != shown) {
            mListShown = shown;
            // Revealing the list always fades, whatever animate says, and makes the empty view
            // visible again; only hiding honours the flag.
            if (shown) {
                setEmptyViewVisibility(true);
                pb.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                lv.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                pb.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    pb.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    lv.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
                pb.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the list's space in the layout while the spinner shows.
                lv.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseView = (RelativeLayout) inflater.inflate(R.layout.fragment_custom_list_spinner, container, false);
        return baseView;
    }

    @Override
    public ListView getListView() {
        // Searches within baseView, so it works only after onCreateView has run.
        return (ListView) baseView.findViewById(android.R.id.list);
    }

    public ProgressBar getLoadingProgressBar() {
        return (ProgressBar) getView().findViewById(R.id.pb_loading);
    }

    public void setEmptyViewVisibility(boolean visible) {
        if (getListView().getEmptyView() != null) {
            if (visible) {
                getListView().getEmptyView().setVisibility(View.VISIBLE);
            } else {
                getListView().getEmptyView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListEmptyView(view);
        setEmptyViewVisibility(false);
        // On a fresh instance mListShown is already false and this changes nothing; when the view
        // is re-created after the list was shown, it goes back to the spinner without animation.
        setListShown(false, false);
    }

    public void setListEmptyView(View view) {
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.layout_empty_view);
        View emptyView = createEmptyView();
        if (emptyView != null) {
            emptyLayout.addView(emptyView);
            // The container, not the TextView, becomes the list's empty view, so its children show
            // and hide together; returning null from createEmptyView skips this step.
            getListView().setEmptyView(emptyLayout);
        }
    }
    
    protected View createEmptyView(){
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.empty_list_message);
        return tv;
    }

    @Override
    protected void initDataset() {

    }

}
