/*
 * Runs a footer banner that cycles between showing and hiding ads. onResume hides the banner and,
 * when the provider has an ad, startAds loads one and schedules an AdAnimator on the shared
 * Model.TIMER. Each AdAnimator run shows or hides the banner, then schedules a successor of the
 * opposite phase and stores it in adAnimator, so onPause always cancels the task still pending.
 * Model.nextBannerTime carries the remaining hidden wait across pause and resume, with -1 meaning
 * the banner is on screen. The current ad's bitmap, link and serial live in static fields shared
 * by every instance.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.TimerTask;

public class FooterAds_F extends Azimov_F {

    /**
     * Written only by loadNextAd and read by showAd, so they keep the last ad whose bitmap loaded.
     */
    public static String URL_LINK;
    public static Bitmap CURRENT_AD_BMP;
    public static Ad CURRENT_AD;
    public static int AD_SERIAL;

    private static final String TAG = "FooterAds_F";

    /**
     * Marks when the current hidden interval began, so the time already waited can be subtracted
     * on pause.
     */
    private long startBannerWait = System.currentTimeMillis();
    private boolean testMode = false;
    private ImageView bannerAd;
    private AdAnimator adAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_footer_ads, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initGA();

        bannerAd = (ImageView) getView().findViewById(R.id.banner_ad);

        bannerAd.setBackgroundColor(Theme.getColor(getActivity(), R.color.footer_banner_bg));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner starts hidden because the first scheduled task is a show phase.
        hideAd();

        // Start the ad cycle if there is any ad
        if(Ad.PROVIDER.hasAd()) {
            startAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel the timer on pause and remember the remaining wait time
        if(adAnimator != null) {
            adAnimator.cancel();

            // A visible banner was mid-display, so -1 puts the wait out of range and the next
            // startAds uses the full hide duration.
            if (bannerAd.getVisibility() == View.VISIBLE) {
                Model.nextBannerTime = -1;
            } else {
                saveNextBannerTimeForLaterUse();
            }
        }
    }

    /**
     * Stores the remaining wait time until the next banner, computed from the
     * time already waited since the banner was hidden.
     */
    private void saveNextBannerTimeForLaterUse() {

        // Example: with nextBannerTime 30000 and 12000 ms already waited, 18000 ms remain. A
        // negative result counts as out of range on resume and is replaced by the full hide
        // duration.
        long timeDiff = System.currentTimeMillis() - startBannerWait;

        if(isNextBannerTimeInsideRange()) {
            Model.nextBannerTime = Model.nextBannerTime - timeDiff;
        } else {
            Model.nextBannerTime = Ad.getBannerAdHideDurationMs() - timeDiff;
        }

        if(testMode) {
            Model.nextBannerTime = 10000 - timeDiff;
        }
    }

    public void showAd() {
        if (CURRENT_AD_BMP != null) {
            final Activity a = getActivity();
            if (a != null) {
                // showAd is also called from AdAnimator on the timer thread, so view changes are
                // posted to the UI thread.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                        bannerAd.setImageBitmap(CURRENT_AD_BMP);
                        GATrackEvent("Ad Bottom Impression", CURRENT_AD.picture_url(), 0);

                        // A click listener is attached only when the ad has a non-empty link.
                        if (!TextUtils.isEmpty(URL_LINK)) {
                            bannerAd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    GATrackEvent("Ad Bottom Click", URL_LINK, 0);
                                    Util.browser_intent(a, URL_LINK, getString(R.string.open_in_browser_question));
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void hideAd() {
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerAd.setVisibility(View.GONE);
                }
            });
        }
    }

    public boolean isNextBannerTimeInsideRange() {
        return !isNextBannerTimeOutsideRange();
    }

    public boolean isNextBannerTimeOutsideRange() {
        // In range means between 0 and the hide duration inclusive; the -1 sentinel always falls
        // outside.
        return Model.nextBannerTime < 0 || Model.nextBannerTime > Ad.getBannerAdHideDurationMs();
    }

    public void startAds() {

        loadNextAd();

        // A saved wait still in range is kept, so a resumed fragment waits only the remainder.
        if(isNextBannerTimeOutsideRange()) {
            Model.nextBannerTime = Ad.getBannerAdHideDurationMs();

            if(testMode) {
                Model.nextBannerTime = 10000;
            }
        }

        // The first task shows the banner once the wait elapses.
        adAnimator = new AdAnimator(true);
        Model.TIMER.schedule(adAnimator, Model.nextBannerTime);

        startBannerWait = System.currentTimeMillis();
    }

    @Override
    protected void initGA() {
        mGAPageUri = Model.getPid(getActivity()) + "/Advertising";
    }

    /**
     * The current ad, its bitmap, link and serial are replaced only when the new ad yields a bitmap.
     */
    private static void loadNextAd() {
        Ad nextAd = Ad.PROVIDER.next();
        // Leaving the old ad in place when the new one yields no bitmap means showAd always has a
        // matching bitmap and link.
        if (nextAd != null) {
            Bitmap adBmp = nextAd.picture(null);
            if (adBmp != null) {
                CURRENT_AD = nextAd;
                CURRENT_AD_BMP = adBmp;
                URL_LINK = CURRENT_AD.url_link();
                AD_SERIAL = CURRENT_AD.serial();
            }
        }
    }

    /**
     * AdAnimator for banner add; always calls itself in timer again to continue the sequence
     */
    public final class AdAnimator extends TimerTask {

        private final boolean show_;

        public AdAnimator(boolean show) {
            show_ = show;
        }

        @Override
        public void run() {

            int duration = Ad.getBannerAdDurationMs();
            int frequency = Ad.getBannerAdFrequencyMs();

            // The successor is stored before scheduling, so cancelling adAnimator in onPause stops
            // the chain at whichever task is next.
            adAnimator = new AdAnimator(!show_);
            if (show_) {

                showAd();
                try {
                    // Scheduling on a cancelled timer throws, which is caught here and logged.
                    Model.TIMER.schedule(adAnimator, duration);
                } catch (Exception e) {
                    Logger.e(TAG, "TimerTask is canceled");
                }
                // -1 records that the banner is now on screen.
                Model.nextBannerTime = -1;

            } else {

                hideAd();

                loadNextAd();

                // After a show phase nextBannerTime is -1, so this branch normally runs. Example:
                // frequency 60000 and duration 15000 give a 45000 ms hidden wait, so a show starts
                // every 60000 ms.
                if(isNextBannerTimeOutsideRange()) {
                    Model.nextBannerTime = frequency - duration;

                    if(testMode) {
                        Model.nextBannerTime = 10000;
                    }
                }

                try {
                    Model.TIMER.schedule(adAnimator, Model.nextBannerTime);
                } catch (Exception e) {
                    Logger.e(TAG, "TimerTask is canceled");
                }

                // Restarting the hidden-wait clock lets onPause compute the remaining time for
                // this interval.
                startBannerWait = System.currentTimeMillis();

            }
        }
    }
}
