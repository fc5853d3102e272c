/*
 * Provides a DialogFragment base that either shows a plain title/message AlertDialog or serves as
 * a parent for richer dialogs, giving them the helper behaviour shared with the other fragment
 * bases. onActivityCreated runs the overridable hooks initGA, onFragmentCreated and initDataset in
 * that order, then logs a page view and registers on the event bus. Bus registration is opt-in
 * through two boolean hooks, each paired with a matching unregister: onActivityCreated with
 * onDestroyView, and onResume with onPause. Activity indicator calls are forwarded to the hosting
 * Azimov_Activity.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.AnalyticsUtils;

public class AzimovDialog_F extends DialogFragment implements AzimovHelper_F.helper {

    protected String mGAPageUri;
    /**
     * A page view is recorded only when this flag is true and mGAPageUri is non-empty; events need
     * only the URI.
     */
    protected boolean mGATrackPage = false;
    /**
     * Created along with the fragment and handed to AzimovHelper_F.setSupportProgress on every
     * progress update.
     */
    private Handler mHandler = new Handler();
    /**
     * True after onPause and false again after onResume, so subclasses can check whether the
     * fragment is currently paused.
     */
    protected boolean mIsFragmentPaused = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initGA runs first so a subclass can fill in mGAPageUri and mGATrackPage before the
        // page-view check below.
        initGA();
        onFragmentCreated(savedInstanceState);
        initDataset(savedInstanceState);
        if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
            AnalyticsUtils.getInstance(getActivity()).trackPageView(mGAPageUri);
        }
        if (registerBusProviderOnCreateOnDestroy())
            BusProvider.getInstance().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsFragmentPaused = false;
        if (registerBusProviderOnResumeOnPause())
            BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsFragmentPaused = true;
        if (registerBusProviderOnResumeOnPause())
            BusProvider.getInstance().unregister(this);
    }

    public void onFragmentCreated(Bundle arg) {
        
    }
    
    protected void initDataset(Bundle savedInstanceState) {
    }

    protected void GATrackEvent(String action, String label, int value) {
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance(getActivity()).trackEvent(mGAPageUri, action, label, value);
        }
    }

    protected void initGA() {
    }

    /**
     * getDialog() is null when the fragment is embedded as an ordinary fragment rather than shown
     * in its own dialog window.
     */
    public boolean isDialog() {
        return getDialog() != null;
    }
    
    
    /**
     * Create a new instance of AzimovDialog_F, providing "title" and "message" as an
     * argument.
     */
    public static AzimovDialog_F newInstance(String title, String message) {
        
        AzimovDialog_F frag = new AzimovDialog_F();
        
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // Both keys must be present, as newInstance sets them; with no arguments or a missing key,
        // the default Dialog from DialogFragment is used instead.
        if (getArguments() == null || !getArguments().containsKey("title") || !getArguments().containsKey("message")) {
            dialog = super.onCreateDialog(savedInstanceState);
        } else {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).create();
        }
        return dialog;
    }


    @Override
    public void showActivityIndicator() {
        showActivityIndicators(1);
    }

    @Override
    public void showActivityIndicators(int nbIndicators) {
        // Skipped while detached or when the activity is finishing; the host must be an
        // Azimov_Activity for the cast to succeed.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((Azimov_Activity) getActivity()).showActivityIndicators(nbIndicators);
        }
    }

    @Override
    public void hideActivityIndicator() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((Azimov_Activity) getActivity()).hideActivityIndicator();
        }
    }

    @Override
    public void hideActivityIndicators() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((Azimov_Activity) getActivity()).hideActivityIndicators();
        }
    }

    @Override
    public void setSupportProgress(long progress, long contentLength) {
        AzimovHelper_F.setSupportProgress(getActivity(), mHandler, progress, contentLength);
    }

    @Override
    public Context getApplicationContext() {
        // Falls back to the Controller singleton's application context when the fragment is not
        // attached, so callers always get a Context back.
        return getActivity() != null ? getActivity().getApplicationContext() : Controller.getInstance()
                .getApplicationContext();
    }

    public void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
    
    @Override
    public boolean registerBusProviderOnCreateOnDestroy(){
        return false;
    }
    
    @Override
    public boolean registerBusProviderOnResumeOnPause(){
        return false;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (registerBusProviderOnCreateOnDestroy()) {
            // Otto's unregister throws IllegalArgumentException for an object it does not hold; it
            // is swallowed so view teardown still completes.
            try{
                BusProvider.getInstance().unregister(this);
            }catch(IllegalArgumentException e){
    
            }
        }
    }
}
