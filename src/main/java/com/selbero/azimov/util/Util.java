package com.selbero.azimov.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PrefsGlobal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Static helpers: class lookup by name, device and screen checks, intents to other apps, keyboard
 * and unit conversions.
 */
public class Util {

    private static final String TAG = "Util";

    /** Packages a simple class name is looked up in, after the name as given. */
    private static final String[] CLASS_PACKAGES = { "com.selbero.azimov.", "com.selbero.azimov.fragments." };

    private static final String PREF_DEVICE_UNIQUE_ID = "com.selbero.azimov.util.Util.PREF_DEVICE_UNIQUE_ID";

    // ---------------------------------------------------------------- classes by name

    /**
     * @param className a fully qualified name, or a simple name of the app or its fragments package
     * @return the class, null when there is none
     */
    public static Class<?> getClassFromString(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // try the app packages
        }
        for (String pkg : CLASS_PACKAGES) {
            try {
                return Class.forName(pkg + className);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return null;
    }

    /**
     * @return the class named by the setting, or defaultClass when it is unset or unknown
     */
    public static Class<?> getClassFromSettings(String key, Class<?> defaultClass) {
        Class<?> clazz = getClassFromString(Settings.getString(key));
        return clazz != null ? clazz : defaultClass;
    }

    /**
     * @return a new instance of the fragment class named className, or of defaultFragment when
     *         that is no fragment class; null when neither can be made
     */
    public static Fragment getFragmentFromString(String className, Class<?> defaultFragment) {
        Class<?> clazz = getClassFromString(className);
        if (clazz == null || !Fragment.class.isAssignableFrom(clazz)) {
            clazz = defaultFragment;
        }
        if (clazz == null) {
            return null;
        }
        try {
            return (Fragment) clazz.newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "getFragmentFromString(" + className + ")", e);
            return null;
        }
    }

    // ---------------------------------------------------------------- threads

    /**
     * Runs on the UI thread of the activity; nothing happens without an activity.
     */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Runs on the UI thread of the fragment's activity; nothing happens once it is detached.
     */
    public static void runOnUiThread(Fragment fragment, Runnable runnable) {
        runOnUiThread(fragment.getActivity(), runnable);
    }

    /**
     * Runs the runnable on the UI thread after delayMs.
     */
    public static void timerOnUI(final Activity activity, final Runnable runnable, long delayMs) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(activity, runnable);
                timer.cancel();
            }
        }, delayMs);
    }

    // ---------------------------------------------------------------- screen

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.screen_sw600);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTabletLandscape(Context context) {
        return isTablet(context) && isLandscape(context);
    }

    /**
     * @return true when the layout shows a details pane (R.id.layout_right) beside the list
     */
    public static boolean isTabletDualPane(Activity activity) {
        return activity != null && activity.getResources().getBoolean(R.bool.dual_pane);
    }

    public static boolean isTabletDualPane(Fragment fragment) {
        return isTabletDualPane(fragment.getActivity());
    }

    /**
     * @return true when the details pane of the activity is there and visible
     */
    public static boolean isTabletDualPaneShown(Activity activity) {
        if (!isTabletDualPane(activity)) {
            return false;
        }
        View right = activity.findViewById(R.id.layout_right);
        return right != null && right.getVisibility() == View.VISIBLE;
    }

    public static int dpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pixelToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static float pixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Makes the touchable area of the view larger by extraPx on each side.
     */
    public static void touchDelegate(final View view, final int extraPx) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.top -= extraPx;
                rect.bottom += extraPx;
                rect.left -= extraPx;
                rect.right += extraPx;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * @return the dialog the fragment or one of its parents is shown in, null if none
     */
    public static Dialog getFragmentOrAncestorDialog(Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getShowsDialog()
                    && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    public static boolean isFragmentOrAncestorShownAsDialog(Fragment fragment) {
        return getFragmentOrAncestorDialog(fragment) != null;
    }

    /**
     * Starts the activity class again in place of the activity, with the same intent.
     */
    public static void recreateActivity(Activity activity, Class<?> activityClass) {
        Intent intent = new Intent(activity.getIntent());
        intent.setClass(activity, activityClass);
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            hideKeyboard(activity, view.getWindowToken());
        }
    }

    public static void hideKeyboard(Fragment fragment) {
        hideKeyboard(fragment.getActivity(), fragment.getView());
    }

    public static void showSoftKeyboardForEditText(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Focuses the field and opens the keyboard once the field is laid out.
     */
    public static void setKeyboardFocus(final EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // ---------------------------------------------------------------- device and app

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return a random UUID made on first use and kept in the global preferences
     */
    public static synchronized String deviceUniqueId(Context context) {
        PrefsGlobal prefs = PrefsGlobal.getInstance(context);
        String id = prefs.get(PREF_DEVICE_UNIQUE_ID, (String) null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.put(PREF_DEVICE_UNIQUE_ID, id);
        }
        return id;
    }

    /**
     * @return app, Android and device versions, to append to a feedback message
     */
    public static String getDeviceDescription(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version name
        }
        return "\n\n--\n" + context.getString(R.string.app_name) + " " + versionName + " (" + getVersionCode(context)
                + ")\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayStoreAvailable(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isGoogleMapsV2Installed(Context context) {
        return isPackageInstalled(context, "com.google.android.apps.maps");
    }

    public static boolean isOpenGlV2Ready(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * @return the amount in the currency of the phone's locale, "" for none
     */
    public static String currency(Double amount) {
        return amount == null ? "" : NumberFormat.getCurrencyInstance().format(amount);
    }

    // ---------------------------------------------------------------- intents

    /**
     * Starts the intent, through a chooser with that title when one is given.
     */
    private static void startIntent(Context context, Intent intent, String chooserTitle) {
        if (!TextUtils.isEmpty(chooserTitle)) {
            intent = Intent.createChooser(intent, chooserTitle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void intent_actionView(Context context, String url, String chooserTitle) {
        startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), chooserTitle);
    }

    public static void browser_intent(Context context, String url, String chooserTitle) {
        browser_intent(context, url, chooserTitle, true);
    }

    /**
     * Opens the url in a browser, through a chooser only when useChooser is set.
     */
    public static void browser_intent(Context context, String url, String chooserTitle, boolean useChooser) {
        intent_actionView(context, url, useChooser ? chooserTitle : null);
    }

    public static void youtube_intent(Context context, String url, String chooserTitle) {
        intent_actionView(context, url, chooserTitle);
    }

    public static void mp3_intent(Context context, String url, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "audio/*");
        startIntent(context, intent, chooserTitle);
    }

    public static void dial_intent(Context context, String number, String chooserTitle) {
        startIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), chooserTitle);
    }

    public static void sendSms(Activity activity, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", body);
        startIntent(activity, intent, null);
    }

    /**
     * Opens the mail app on a mailto: uri.
     */
    public static void email(Context context, String mailTo) {
        startIntent(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo)), null);
    }

    /**
     * Opens a mail to send; every part may be null.
     */
    public static void email(Context context, String[] to, String subject, String body, File attachment,
            String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }
        startIntent(context, intent, chooserTitle);
    }

    /**
     * Opens the store page of this app.
     */
    public static void market(Context context, String chooserTitle) {
        intent_actionView(context, "market://details?id=" + context.getPackageName(), chooserTitle);
    }

    /**
     * Opens the store page of a package, on the web when no store app is there.
     */
    public static void openInMarket(Context context, String packageName) {
        try {
            intent_actionView(context, "market://details?id=" + packageName, null);
        } catch (ActivityNotFoundException e) {
            intent_actionView(context, "https://play.google.com/store/apps/details?id=" + packageName, null);
        }
    }

    public static void openPdf(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        try {
            startIntent(context, intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application available to view PDF", Toast.LENGTH_SHORT).show();
        }
    }

    private static String latLng(LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }

    public static void gmapsCenter_intent(Context context, LatLng latLng, String name, String chooserTitle) {
        intent_actionView(context, "geo:" + latLng(latLng) + "?q=" + latLng(latLng) + "(" + Uri.encode(name) + ")",
                chooserTitle);
    }

    public static void gmapsDirections_intent(Context context, LatLng latLng, String chooserTitle) {
        intent_actionView(context, "http://maps.google.com/maps?daddr=" + latLng(latLng), chooserTitle);
    }

    public static void gmapsNavigation_intent(Context context, LatLng latLng, String name, String chooserTitle) {
        intent_actionView(context, "google.navigation:q=" + latLng(latLng), chooserTitle);
    }

    public static void mapquestMapWebpage(Context context, LatLng latLng, String name, String chooserTitle) {
        intent_actionView(context, "http://www.mapquest.com/?q=" + latLng(latLng) + "&name=" + Uri.encode(name),
                chooserTitle);
    }

    // ---------------------------------------------------------------- data

    /**
     * @return the query parameters of the url
     */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            values.putString(name, uri.getQueryParameter(name));
        }
        return values;
    }

    /**
     * @return the strings of a JSON array text, empty when there is none
     */
    public static List<String> jsonArrayToStringList(String json) {
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException | NullPointerException e) {
            // no array
        }
        return list;
    }

    /**
     * @return the integers of a JSON array text, empty when there is none
     */
    public static List<Integer> jsonArrayToIntegerList(String json) {
        List<Integer> list = new ArrayList<Integer>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getInt(i));
            }
        } catch (JSONException | NullPointerException e) {
            // no array
        }
        return list;
    }

    public static Map<String, String> jsonObjectToMapOfStrings(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    public static String[] longArrayToStringArray(long[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = Long.toString(values[i]);
        }
        return strings;
    }

    public static String join(Collection<?> values, String separator) {
        return TextUtils.join(separator, values);
    }

    public static <T> Set<T> intersection(Collection<T> a, Collection<T> b) {
        Set<T> set = new HashSet<T>(a);
        set.retainAll(b);
        return set;
    }

    // ---------------------------------------------------------------- web pages

    /**
     * Opens a web page (or an html text): in the browser when asked, otherwise in the app, as a
     * dialog, as a fragment of Navigation_Activity or as WebView_Activity. The screens are found
     * by name so that this helper does not depend on them.
     */
    public static class OpenWebSite {

        private static final String EXTRA = "com.selbero.azimov.fragments.WebView_F.";

        private final Context mContext;
        private final String mUrl;
        private final String mHtml;
        private boolean mFullScreen;
        private boolean mForceLandscape;
        private boolean mOpenExternal;
        private String mTitle;
        private boolean mAsDialog;
        private boolean mDisableLoginCheck;

        private OpenWebSite(Context context, String url, String html) {
            mContext = context;
            mUrl = url;
            mHtml = html;
        }

        public static OpenWebSite with(Context context, String url) {
            return new OpenWebSite(context, url, null);
        }

        public static OpenWebSite withHtml(FragmentActivity activity, String html) {
            return new OpenWebSite(activity, null, html);
        }

        public OpenWebSite setFullScreen() {
            mFullScreen = true;
            return this;
        }

        public OpenWebSite setForceLandscape(boolean forceLandscape) {
            mForceLandscape = forceLandscape;
            return this;
        }

        public OpenWebSite setOpenExternal(boolean openExternal) {
            return setOpenExternal(openExternal, null);
        }

        /**
         * @param title the chooser title outside the app, the screen title inside
         */
        public OpenWebSite setOpenExternal(boolean openExternal, String title) {
            mOpenExternal = openExternal;
            mTitle = title;
            return this;
        }

        public OpenWebSite openAsDialog() {
            mAsDialog = true;
            return this;
        }

        public OpenWebSite disableLoginCheck() {
            mDisableLoginCheck = true;
            return this;
        }

        public void open() {
            if (TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(mHtml)) {
                return;
            }
            if (mOpenExternal) {
                intent_actionView(mContext, mUrl, mTitle);
                return;
            }
            Bundle args = new Bundle();
            args.putString(EXTRA + "EXTRA_URL", mUrl);
            args.putString(EXTRA + "EXTRA_HTML_STRING", mHtml);
            args.putBoolean(EXTRA + "EXTRA_FULL_SCREEN", mFullScreen);
            args.putBoolean(EXTRA + "EXTRA_FORCE_LANDSCAPE", mForceLandscape);
            args.putBoolean(EXTRA + "EXTRA_DISABLE_LOGIN_CHECK", mDisableLoginCheck);
            if (mTitle != null) {
                args.putString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE", mTitle);
            }

            if ((mAsDialog || mHtml != null) && mContext instanceof FragmentActivity) {
                DialogFragment dialog = (DialogFragment) getFragmentFromString("WebView_F", null);
                dialog.setArguments(args);
                dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "WebView_F");
            } else if (mContext.getClass().getSimpleName().equals("Navigation_Activity")) {
                Fragment fragment = getFragmentFromString("WebView_Activity_Fragment", null);
                fragment.setArguments(args);
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
            } else {
                Intent intent = new Intent(mContext, getClassFromString("WebView_Activity"));
                intent.putExtras(args);
                startIntent(mContext, intent, null);
            }
        }
    }

}
