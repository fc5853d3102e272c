/*
 * Builds the profile screen: a header with name, subtitle and photo, a logout bar, and counts for
 * notes, inbox and leads. initDataset rebuilds everything on every call, and each Otto handler
 * calls it, so login, logout, profile updates and newly received messages refresh the whole
 * screen. The header has three states. A logged-in user with an existing attendee profile gets a
 * view-profile button. A logged-in user without one gets external profile prefs and an optional
 * activate-badge link. A logged-out user gets a login button that runs activation behind a
 * progress dialog. The inbox and lead sections appear only when the current attendee has the
 * matching permission.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.LeadGenerationApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class MyProfile_F extends Azimov_F {
    /**
     * Settings key that keeps the profile button visible after activation; when it is absent,
     * false is used.
     */
    private final static String SHOW_BADGE = "CONFIG_show_profile_badge";

    /**
     * Each handler rebuilds the entire screen rather than patching single views.
     */
    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
        initDataset(null);
    }

    @Subscribe
    public void onAttendeeLogout(
            AttendeeApi.OnAttendeeLogout onAttendeeLogout) {
        initDataset(null);
    }

    @Subscribe
    public void onAttendeeProfileUpdated(
            AttendeeApi.OnAttendeeProfileUpdated onAttendeeProfileUpdated) {
        initDataset(null);
    }

    @Subscribe
    public void onNewDirectMessageReceived(
            AttendeeMessagingApi.OnNewDirectMessagesSynced onNewDirectMessagesSynced) {
        // Syncs that received no new messages cause no rebuild.
        if (onNewDirectMessagesSynced.mReceived) {
            initDataset(null);
        }
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        // True keeps the bus subscriptions active from onCreate to onDestroy.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.myprofile, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        final View root = getView();

        final LinearLayout linBottomBar = (LinearLayout) root.findViewById(R.id.lin_bottom_bar);
        BottomBarUtil.styleBottomBar(linBottomBar);
        // The bar is cleared on every rebuild. Without this, each initDataset call would add
        // another logout item.
        linBottomBar.removeAllViews();
        // Header
        final View headerView = root.findViewById(R.id.my_profile_header);

        final Button myProfileBtn = (Button) headerView.findViewById(R.id.my_profile_btn);
        // Made visible again because an earlier rebuild may have hidden it.
        myProfileBtn.setVisibility(View.VISIBLE);
        final TextView titleTV = (TextView) headerView.findViewById(R.id.title);
        final TextView subtitleTV = (TextView) headerView.findViewById(R.id.subtitle);
        final ImageView bgView = (ImageView) headerView.findViewById(R.id.background);
        bgView.setImageDrawable(Theme.DrawableBuilder.with(getApplicationContext())
                .res(R.drawable.my_profile_bg)
                .build());

        String title, subtitle, photoBigUrl;
        Context context = getApplicationContext();

        // The logged-in branch sets title, subtitle and photoBigUrl; the logged-out branch further
        // down sets the same three.
        if (AttendeeApi.getInstance().isLoggedIn(context)) {
            // logout bar
            String logoutTitle = getString(R.string.logout);
            // The logout bar item has no icon.
            final Drawable logoutIconName = null;
            // The item asks for confirmation first; only OK calls logout.
            new BarItem.BarItemBuilder(logoutTitle, logoutIconName)
                    .onClickListener(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.logout)
                                    .setMessage(R.string.logout_prompt)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            AttendeeApi.getInstance().logout(getActivity());
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create()
                                    .show();
                        }
                    })
                    .addToBar(linBottomBar)
                    .build();

            linBottomBar.setVisibility(View.VISIBLE);
            Attendee attendee = null;
            AttendeeApi attendeeApi = AttendeeApi.getInstance();
            // The attendee record is used only when a profile exists and exist() is true.
            // Otherwise the header falls back to the external profile prefs.
            if (attendeeApi.hasProfileCreated(context)) {
                attendee = attendeeApi.getCurrentAttendee(context);
                // if cursor is empty, do not use the attendee object
                if (attendee != null && !attendee.exist()) {
                    attendee = null;
                }
            }

            String photoUrl = null;

            if (attendee != null) {
                title = attendee.name();
                subtitle = attendee.subtitle();
                photoBigUrl = attendee.picture_big_url();
                photoUrl = attendee.picture_url();
  // This is the only state where the button opens the current attendee's details page.
  myProfileBtn.setText(getString(R.string.attendee_my_profile_view_profile));
                myProfileBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Attendee.launchDetailsPageFromAttendeeSerial(
                                MyProfile_F.this,
                                attendeeApi.getCurrentAttendeeId(context)
                        );
                    }
                });
            } else {
                // Falls back to the generic "my profile" string when no external name is stored.
                title = PrefsGlobal.getInstance(context).get("external_user_profile_name", getString(R.string.attendee_my_profile));
                subtitle = null;
                photoUrl = PrefsGlobal.getInstance(context).get("external_user_picture_url", null);
                // Both photo sizes read the same pref, so header thumb and blurred background come
                // from one picture.
                photoBigUrl = PrefsGlobal.getInstance(context).get("external_user_picture_url", null);

                // The activate-badge link is shown only when this config flag is true; otherwise
                // the button is hidden.
                if (Settings.getBoolean("CONFIG_my_profile_activate_badge_enabled", false)) {
                    myProfileBtn.setText(getString(R.string.attendee_my_profile_activate_badge));
                      myProfileBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.OpenWebSite.with(getActivity(),Settings.getString("CONFIG_activate_user_account_website")).open();
                        }
                    });
                } else {
                    myProfileBtn.setVisibility(View.GONE);
                }
            }

            // The small photo is loaded only to make the blurred header background; the thumb is
            // filled separately from photoBigUrl.
            ImageUtil.LoadBitmapFromUrl.with(context, photoUrl, new FileCache.ListenerBitmap() {
                public void resourceLoaded(String _resourcePath,
                        final Bitmap _bitmap, boolean _newThread) {
                    // The callback can arrive off the UI thread. When _newThread is true, the view
                    // work is posted to the UI thread; otherwise it runs inline.
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (_bitmap != null) {
                                if (getView() != null) { // the view still exists on which to set the bitmap
                                    // Blur radius and background alpha both come from integer
                                    // resources.
                                    Integer blurRadius = Theme.GetDimension
                                            .with(context)
                                            .res(R.integer.details_blurred_bg_blur_radius)
                                            .getDimensionInt();
                                    Bitmap processedBitmap = ImageUtil
                                            .fastBlur(context, _bitmap, blurRadius);
                                    // If the blur yields no bitmap, the themed background image
                                    // set earlier stays.
                                    if (processedBitmap != null) {
                                        // A solid color goes behind the image view so it shows
                                        // through the partly transparent blurred picture.
                                        headerView
                                                .setBackgroundColor(Theme.GetColor.with(
                                                        context)
                                                        .res(R.color.details_blurred_bg)
                                                        .getColor()
                                                );
                                        BitmapDrawable bd = new BitmapDrawable(context.getResources(), processedBitmap);
                                        final Integer blurredBgAlpha = Theme.GetDimension
                                                .with(context).res(R.integer.details_blurred_bg_alpha)
                                                .getDimensionInt();
                                        // Drawable alpha runs from 0 (transparent) to 255
                                        // (opaque).
                                        bd.setAlpha(blurredBgAlpha);
                                        bgView.setImageDrawable(bd);
                                    }
                                }
                            }

                        } // run
                    };

                    // run on the UI thread if loaded on another thread
                    if (_newThread)
                        Util.runOnUiThread(getActivity(), r);
                    else
                        r.run();

                } // resourceLoaded

            }).run();

        } else {
            // Logged out: no photo, no logout bar, and the button starts activation.
            title = getString(R.string.login_to_your_account);
            subtitle = getString(R.string.login_to_your_account_subtitle);
            photoBigUrl = null;
            linBottomBar.setVisibility(View.GONE);
            myProfileBtn.setText(getString(R.string.login));

            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each of the three activation callbacks dismisses this dialog on the UI
                    // thread.
                    final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(getActivity());
                    AttendeeApi.getInstance().activate(getActivity(), null,
                            new AttendeeApi.OnAttendeeActivatedListener() {
                                @Override
                                public void onAttendeeActivated(boolean justCreated) {
                                        Util.runOnUiThread(getActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                // The screen is rebuilt here only when activation
                                                // left no profile created.
                                                if(!AttendeeApi.getInstance().hasProfileCreated(getApplicationContext())){
                                                    initDataset(null);
                                                }
                                                progressDialog.dismiss();
                                                // Unless SHOW_BADGE is true, the button is hidden
                                                // once activation completes.
                                                if(!Settings.getBoolean(SHOW_BADGE,false) ){
                                                   myProfileBtn.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                }

                                @Override
                                public void onFail() {
                                    Util.runOnUiThread(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    Util.runOnUiThread(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                }
            });
        }

        // Title and subtitle share the theme's header text color.
        int textColor = Theme.GetColor.with(context).res(R.color.detail_header_textColor).getColor();
        titleTV.setText(title);
        titleTV.setTextColor(textColor);
        // In the external-profile branch the subtitle is null, and it is passed to setTvText as
        // is.
        ViewUtil.setTvText(subtitleTV, subtitle);
        subtitleTV.setTextColor(textColor);

        final ImageView thumbIV = (ImageView) headerView.findViewById(R.id.thumb);
        Drawable profilePlaceholder = Theme.DrawableBuilder.with(context).res(R.drawable.profile_placeholder).build();
        // photoBigUrl is null when logged out, and may be null from prefs, so the placeholder
        // drawable is supplied.
        ImageUtil.PopulateImageView.with(context, thumbIV, photoBigUrl)
                .placeholder(profilePlaceholder).run();

        // NOTES
        TextView notesNbTV = (TextView) root.findViewById(R.id.my_profile_nb_notes);
        // The notes count is read once per rebuild and does not change until the next initDataset.
        notesNbTV.setText(String.valueOf(NoteFavorites.getNbNotes(context)));

        View notes = root.findViewById(R.id.my_profile_notes);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFragmentContentFrame(new Notes_Activity_Fragment());
            }
        });

        View inbox = root.findViewById(R.id.my_inbox);
        // Without direct-message permission the inbox row is hidden and gets no click handler.
        if (AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(getApplicationContext())) {
            inbox.setVisibility(View.VISIBLE);
            TextView unreadCountTV = (TextView) inbox.findViewById(R.id.my_inbox_unread_count);
            // The unread count shown is the value at rebuild time; received messages trigger a
            // rebuild through the bus handler above.
            unreadCountTV.setText(Integer.toString(DirectMessages.getUnreadDirectMessagesCount(getApplicationContext())));
            inbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation_Activity.addFragment(getActivity(), new DirectMessageInbox_Activity_Fragment());
                }
            });
        } else {
            inbox.setVisibility(View.GONE);
        }

        View leadView = root.findViewById(R.id.my_profile_leads);
        View addLead = root.findViewById(R.id.my_profile_add_lead);

        // One permission controls both the lead list row and the add-lead entry.
        if (LeadGenerationApi.hasCurrentAttendeeLeadGenPermission(getApplicationContext())) {
            leadView.setVisibility(View.VISIBLE);
            TextView leadCountTV = (TextView) leadView.findViewById(R.id.my_profile_nb_leads);
            leadCountTV.setText(Integer.toString(Lead.getCount(getApplicationContext())));
            leadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Navigation_Activity.addFragment(getActivity(), new LeadList_Activity_Fragment());
                }
            });
            addLead.setVisibility(View.VISIBLE);
            addLead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageManager pm = getActivity().getPackageManager();
                    // A missing package manager counts the same as having no camera or no
                    // autofocus. The user is told by a toast and the lead details page opens with
                    // serial -1 and true.
                    if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                        Toast.makeText(getApplicationContext(), R.string.lead_gen_no_camera, Toast.LENGTH_LONG).show();
                        Lead.launchDetailsPageFromLeadSerial(MyProfile_F.this, -1L, true);
                    } else {
                        // With a camera that has autofocus, adding a lead opens
                        // AddLead_Activity_Fragment instead.
                        Navigation_Activity.addFragment(getActivity(), new AddLead_Activity_Fragment());
                    }
                }
            });
        } else {
            leadView.setVisibility(View.GONE);
            addLead.setVisibility(View.GONE);
        }
    }
}
