package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AppPreferences_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovTextView;

import java.util.UUID;

/**
 * Display about information for the Application.
 */
public class About_F extends AzimovList_F {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDataset() {
        // init GA tracking
        initGA();

        // Views show in the order they are added: logo, action rows, then the description text.
        MergeAdapter mergeAdapter = new MergeAdapter();
        initInfoImage(mergeAdapter);
        initActionList(mergeAdapter);
        initInfoText(mergeAdapter);

        setListAdapter(mergeAdapter);
    }

    /**
     * Initalize the image of the info screen.
     * 
     * @param mergeAdapter
     */
    protected void initInfoImage(MergeAdapter mergeAdapter) {
        ImageView infoImage = new AzimovImageView(getActivity());
        // The image is a list row, so it needs AbsListView params. WRAP_CONTENT height together
        // with setAdjustViewBounds keeps the logo's aspect ratio.
        infoImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        infoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final int DRAWABLE_ID = R.drawable.info_res_info_logo;
        infoImage.setImageDrawable(Theme.DrawableBuilder.with(getActivity()).res(DRAWABLE_ID).build());

        infoImage.setAdjustViewBounds(true);

        mergeAdapter.addView(infoImage);
    }

    /**
     * @return the description to show
     */
    protected String getDescription() {
        return Settings.getString("info_info_text");
    }

    /**
     * Initalize the information text. Add the device UUID as well if enabled.
     * 
     * @param mergeAdapter
     */
    private void initInfoText(MergeAdapter mergeAdapter) {
        String uuidStr = "";
        if (getResources().getBoolean(R.bool.info_show_uuid)) {
            try {
                // Only the upper 64 bits are shown. Math.abs removes the sign, except for
                // Long.MIN_VALUE, which stays negative.
                UUID uuid = UUID.fromString(Util.deviceUniqueId(getActivity()));

                // display the most significant bits of the UUID
                long uuidPart = Math.abs(uuid.getMostSignificantBits());

                // display information about UUID
                uuidStr = uuidStr + "\n\n";
                uuidStr = uuidStr + (getString(R.string.x_uuid, String.valueOf(uuidPart)));
            } catch (NullPointerException e) {
                // app switched mid run
                // sometimes crashes occurs before kill is complete
                getActivity().finish();
            }
        }
        String infoTextStr = getDescription();
        // With no description, only the UUID text is used. If both are empty, no view is added.
        if (infoTextStr == null) infoTextStr = uuidStr;
        else
            infoTextStr += uuidStr;

        // don't try to show the text view if we don't have anything worth
        // showing
        if (TextUtils.isEmpty(infoTextStr)) {
            return;
        }

        // init the about text view
        AzimovTextView infoText = new AzimovTextView(getActivity());

        // set text
        ViewUtil.setDescriptionText(infoTextStr, infoText);

        // set extra space between lines (fixes token rendering problems)
        infoText.setLineSpacing(
                Theme.GetDimension.with(getApplicationContext()).res(R.dimen.line_space_extra_description)
                        .getDimensionFloat(), 1);

        // The same padding is used on all four sides.
        int top = Util.pixelToDp(getActivity(), 10);
        int left = Util.pixelToDp(getActivity(), 10);
        int right = Util.pixelToDp(getActivity(), 10);
        int bottom = Util.pixelToDp(getActivity(), 10);
        infoText.setPadding(left, top, right, bottom);

        // add to adapter
        mergeAdapter.addView(infoText);

    }

    /**
     * Initalize and display the footer information.
     * 
     * @param adapter
     */
    private void initActionList(MergeAdapter adapter) {

        getLayoutInflater(getArguments());

        // try to add the app preferences if setting is enabled
        if (Settings.getBoolean("CONFIG_about_display_app_preferences", true)
                && getResources().getBoolean(R.bool.airmail_enabled)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.app_preferences)
                    .setThumbnailDefault(R.drawable.footer_preferences)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            launchAppPreferences(getActivity());
                        }
                    }).getView());
        }

        // try to add "rate this app" if setting is enabled
        if (Settings.getBoolean("CONFIG_about_display_rate_this_app", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.rate_this_app)
                    .setThumbnailDefault(R.drawable.star_gray).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rateThisApp(getActivity());
                        }
                    }).getView());
        }

        // try to add "tell a friend" if setting is set
        if (Settings.getBoolean("CONFIG_about_display_tell_a_friend", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.tell_a_friend)
                    .setThumbnailDefault(R.drawable.sponsor_partner_gray)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tellAFriend(getActivity());
                        }
                    }).getView());
        }

        // try to add feedback if option is enabled
        if (Settings.getBoolean("CONFIG_about_display_send_feedback", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.send_feedback)
                    .setThumbnailDefault(R.drawable.mail2_gray).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendFeedback(getActivity());
                        }
                    }).getView());
        }

        // try to add the powered by if option is available
        if (Settings.getBoolean("CONFIG_about_display_powered_by", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.powered_by_company)
                    .setThumbnailDefault(R.drawable.eventbase_gray).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            poweredByClick();
                        }
                    }).getView());
        }
    }

    /**
     * Launch defined app preference interface.
     * 
     * @param activity
     */
    public static void launchAppPreferences(Activity activity) {
        activity.startActivity(new Intent(activity, AppPreferences_Activity.class));
    }

    /**
     * Open up the application specific feedback Email. The description of the
     * current device is appended to the message.
     * 
     * @param context
     */
    public static void sendFeedback(Context context) {
        // Body and subject default to "" when unset. The device description is appended with no
        // separator.
        String feedbackBody = ShareUtil.formatSettingsValues(Settings.getString("info_info_feedback_body", ""));
        String feedbackSubject = ShareUtil.formatSettingsValues(Settings.getString("info_info_feedback_subject", ""));

        // append the device description
        feedbackBody += Util.getDeviceDescription(context);

        // report analystics
        AnalyticsUtils.getInstance(context).trackEvent(Model.getPid(context) + "/About This App", "Send Feedback", "", 0);

        // send email with feedback information
        Util.email(context, new String[] { Settings.getString("info_info_feedback_email") }, feedbackSubject,
                feedbackBody, null, "");
    }

    /**
     * Launch the google play store for rating application, if a connection is
     * available.
     * 
     * @param activity
     */
    public static void rateThisApp(Activity activity) {
        // The launch and the analytics event both happen only when the connectivity check passes.
        if (NetworkUtil.internetConnectedOrCrouton(activity)) {
            // report analystics
            AnalyticsUtils.getInstance(activity).trackEvent(Model.getPid(activity) + "/About This App",
                    "Rate this App", "", 0);

            // launch market
            Util.market(activity, activity.getString(R.string.rate_this_app) + "...");
        }
    }

    /**
     * Use android share intent to share information about the application.
     * 
     * @param activity
     */
    public static void tellAFriend(Activity activity) {
        String subject = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_subject", ""));
        String body = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_body", ""));

        // launch share intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setType("text/plain");
        // The event is tracked after startActivity, so if startActivity throws, nothing is
        // recorded.
        activity.startActivity(sendIntent);

        // report analytics
        AnalyticsUtils.getInstance(activity).trackEvent(Model.getPid(activity) + "/About This App", "Tell a Friend",
                "", 0);
    }

    /**
     * Open the powered-by website in the internet browser. Ensure that there
     * is an internet connection.
     */
    private void poweredByClick() {
        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
            String xomoUrl = getString(R.string.powered_by_website);
            // An empty website resource makes the row do nothing.
            if (!TextUtils.isEmpty(xomoUrl)) {
                Util.browser_intent(getActivity(), xomoUrl, getString(R.string.powered_by_company) + "...");
            }
        }
    }

    @Override
    public void initGA() {
        // The same page prefix is used as the event category for the actions above.
        mGAPageUri = Model.getPid(getActivity()) + "/About This App";
        mGATrackPage = true;
    }

}
