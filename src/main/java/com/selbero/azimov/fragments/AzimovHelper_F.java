package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * What the fragment bases (Azimov_F, AzimovList_F, AzimovDialog_F) share: the helper interface and
 * the progress bar update.
 */
public class AzimovHelper_F {

    /**
     * Largest value of the action bar progress bar.
     */
    private static final int PROGRESS_MAX = 10000;

    public interface helper {

        void showActivityIndicator();

        void showActivityIndicators(int nbIndicators);

        void hideActivityIndicator();

        void hideActivityIndicators();

        void setSupportProgress(long progress, long contentLength);

        Context getApplicationContext();

        boolean registerBusProviderOnCreateOnDestroy();

        boolean registerBusProviderOnResumeOnPause();
    }

    /**
     * Posts the progress (progress of contentLength) to the action bar progress bar of the activity.
     * The bar is hidden once progress reaches contentLength.
     */
    public static void setSupportProgress(final Activity activity, Handler handler, final long progress,
            final long contentLength) {
        if (!(activity instanceof AppCompatActivity) || contentLength <= 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                AppCompatActivity a = (AppCompatActivity) activity;
                a.setSupportProgressBarVisibility(progress < contentLength);
                a.setSupportProgress((int) (PROGRESS_MAX * Math.min(progress, contentLength) / contentLength));
            }
        });
    }
}
