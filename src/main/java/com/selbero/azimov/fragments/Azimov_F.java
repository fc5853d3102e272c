/*
 * Base Fragment that gives content fragments the shared helper behaviour: an optional themed
 * background, a data-loading hook, analytics page views and events, event-bus registration, and
 * forwarding of activity indicators and progress to the host. onViewCreated sets the background
 * when useThemeBackground returns true. onActivityCreated then calls initDataset, logs a page view
 * if mGAPageUri is set and mGATrackPage is true, and registers on the bus if opted in. Bus
 * registration pairs onActivityCreated with onDestroyView and onResume with onPause, each chosen
 * by its own boolean hook.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.AnalyticsUtils;

public abstract class Azimov_F extends Fragment implements AzimovHelper_F.helper {

    private Handler mHandler = new Handler();

    /**
     * Becomes true at the first onPause; this class never clears it.
     */
    protected boolean hasPaused = false;

    protected String mGAPageUri;

    protected boolean mGATrackPage = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Off by default; subclasses return true from useThemeBackground to get the theme's main
        // background colour.
        if (useThemeBackground()) {
            Reflect.setViewBackgroundDrawable(getView(), Theme.DrawableBuilder.with(getActivity())
                    .res(R.color.default_main_bg).build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so initDataset can already look up views through getView().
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
        if (registerBusProviderOnResumeOnPause())
            BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        if (registerBusProviderOnResumeOnPause())
            BusProvider.getInstance().unregister(this);
    }

    protected boolean useThemeBackground() {
        return false;
    }

    protected void initDataset(Bundle savedInstanceState) {

    }

    protected void GATrackEvent(String action, String label, int value) {
        // Events are sent only when a page URI is set, and are filed under that URI.
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance(getActivity()).trackEvent(mGAPageUri, action, label, value);
        }
    }

    protected void initGA() {

    }

    @Override
    public void showActivityIndicator() {
        showActivityIndicators(1);
    }

    @Override
    public void showActivityIndicators(int nbIndicators) {
        // Skipped while detached or finishing; the host must be an Azimov_Activity for the cast to
        // succeed.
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

    public void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public Context getApplicationContext() {
        // Without an activity, falls back to the Controller singleton's application context.
        return getActivity() != null ? getActivity().getApplicationContext() : Controller.getInstance()
                .getApplicationContext();
    }
    
    @Override
    public boolean registerBusProviderOnCreateOnDestroy(){
        return false;
    }
    
    @Override
    public boolean registerBusProviderOnResumeOnPause(){
        return false;
    }
    
    public void setFragmentContentFrame(Fragment frag) {
        // Replaces the content of R.id.content_frame and records the transaction on the back stack
        // so Back restores this fragment.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null)
                .commit();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (registerBusProviderOnCreateOnDestroy()) {
            // Otto throws IllegalArgumentException for an object it does not hold; it is ignored
            // so view teardown still completes.
            try{
                BusProvider.getInstance().unregister(this);
            }catch(IllegalArgumentException e){
    
            }
        }
    }

}
