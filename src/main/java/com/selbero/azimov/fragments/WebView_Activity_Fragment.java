/*
 * Picks the URL and screen options for a web page screen and returns a WebView_F, or a
 * WebViewTwitter_F for URLs containing "twitter.com". The resolved URL is written back into the
 * fragment's arguments. Bundle flags can hide the action bar and padding view, force landscape and
 * disable the side menu; onStop and onPause restore orientation, action bar and padding. A page
 * view goes to analytics, and an options item opens the URL in an outside browser.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AnalyticsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the EXTRA_URL bundle param if provided; otherwise the navigation options' home URL or
 * bundled HTML asset, and finally the website URL from the settings.
 */
public class WebView_Activity_Fragment extends Navigation_Activity_Fragment {

    public static final String EXTRA_FULL_SCREEN = "com.selbero.azimov.fragments.WebView_F.EXTRA_FULL_SCREEN";

    public static final String EXTRA_DISABLE_SIDE_MENU = "com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_SIDE_MENU";

    public static final String EXTRA_FORCE_LANDSCAPE = "com.selbero.azimov.fragments.WebView_F.EXTRA_FORCE_LANDSCAPE";

    public static final String EXTRA_DISABLE_LOGIN_CHECK = "com.selbero.azimov.fragments.WebView_F.EXTRA_DISABLE_LOGIN_CHECK";

    /**
     * Holds the resolved URL, which the "View in Browser" item reuses.
     */
    private String mUrl = null;

    @Override
    protected Fragment getFragment() {

        // run some checks for external sources (eg. externally hosted HTML)
        final NavigationOptions navOptions = getNavOptions();
        // With open-external set, the home URL is sent to an ACTION_VIEW intent and the back stack
        // is popped, and the method still goes on to build and return a fragment.
        if (navOptions != null && navOptions.getOpenExternal()) {
            // start this in your browser
            String url = navOptions.getHomeUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            getFragmentManager().popBackStack();
        }

        Bundle args = getFragmentArgsBundle();
        if (args.containsKey(EXTRA_FULL_SCREEN) && args.getBoolean(EXTRA_FULL_SCREEN)) {
            final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            actionBar.hide();
            // The padding view is hidden along with the action bar; onPause makes it visible again
            // and onStop shows the action bar.
            getActivity().findViewById(R.id.view_padding).setVisibility(View.GONE);
        }
        if (args.containsKey(EXTRA_FORCE_LANDSCAPE) && args.getBoolean(EXTRA_FORCE_LANDSCAPE)) {
            // onStop puts the orientation back to sensor-driven.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (args.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")) {
            mUrl = args.getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");
            if (mUrl != null && !mUrl.endsWith(".m3u8") && mUrl.endsWith(".mp4")) {
            }
        }
        if (args.containsKey(EXTRA_DISABLE_SIDE_MENU) && args.getBoolean(EXTRA_DISABLE_SIDE_MENU)) {
            ((Azimov_Activity) getActivity()).disableMenuDrawer();
        }

        // This default is replaced only for twitter URLs.
        WebView_F webviewFragment = new WebView_F();

        // check for URL value in the NavigationOptions object
        if (TextUtils.isEmpty(mUrl) && navOptions != null) {
            mUrl = navOptions.getHomeUrl();
        }

        // check for asset file in the /assets/html directory with the file name of the Bundle Filename Nav Option
        if (TextUtils.isEmpty(mUrl) && navOptions != null) {
            String filename = navOptions.getBundleFilename();
            if (!TextUtils.isEmpty(filename)) {
                try {
                    // Only files in assets/html are searched, and ".html" is appended to the name,
                    // so a bundle filename "about" matches html/about.html.
                    List<String> assetList = Arrays.asList(getResources().getAssets().list("html"));
                    if (assetList.contains(filename + ".html")) {
                        mUrl = "file:///android_asset/html/" + filename + ".html";
                    }
                } catch (final IOException e) {
                    // On a failed asset listing the URL stays empty and the settings fallbacks
                    // below take over.
                    e.printStackTrace();
                }
            }
        }


        // fall back to the settings if the previous options failed to map a value
        if (TextUtils.isEmpty(mUrl)) {
            // Two settings keys are tried in order, and the second is used only when the first
            // gives an empty value.
            mUrl = Settings.getString("info_info_website_url");
        }
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = Settings.getString("INFO_webvc_website_url");
        }
        if (!TextUtils.isEmpty(mUrl)) {
            // Written back so the fragment receives the resolved URL even when it came from
            // navigation options, an asset or settings.
            args.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", mUrl);
            // twitter pages get their own fragment
            if (mUrl.contains("twitter.com")) {
                webviewFragment = new WebViewTwitter_F();
            }
        }

        webviewFragment.setArguments(args);

        // The activity title takes priority for the page name, with "<pid>/Browser/<url>" used
        // only when there is no title; with neither, no page view is sent.
        if (!TextUtils.isEmpty(((Azimov_Activity) getActivity()).getAzimovTitle())) {
            AnalyticsUtils
                    .getInstance(getApplicationContext())
                    .trackPageView(
                            Model.getPid(getApplicationContext()) + "/"
                                    + ((Azimov_Activity) getActivity()).getAzimovTitle());
        } else if (!TextUtils.isEmpty(mUrl)) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(
                    Model.getPid(getApplicationContext()) + "/Browser/" + mUrl);
        }

        return webviewFragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The orientation is reset and the action bar shown on every stop, whatever flags were
        // passed.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        hideActivityIndicators();

        // Undoes the full-screen flag's hiding of the padding view.
        getActivity().findViewById(R.id.view_padding).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The browser item is added only when a URL was resolved; its icon is tinted with the
        // action bar text color.
        if (!TextUtils.isEmpty(mUrl)) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_chrome);
            Theme.tintDrawableWithColor(getApplicationContext(), drawable, R.color.actionbar_textColor);
            MenuItem item = menu.add("View in Browser").setIcon(drawable)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                            // Returning true marks the click as handled.
                            startActivity(browserIntent);
                            return true;
                        }
                    });
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }
}
