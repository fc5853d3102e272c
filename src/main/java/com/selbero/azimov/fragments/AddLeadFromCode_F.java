/*
 * Lets the user type a registration code to turn a known attendee into a lead. The done button
 * trims the input and looks the code up among attendees. It then reports the code as not found,
 * offers to open the lead already tied to that attendee, or creates a new lead from the attendee
 * and opens it. Every path that opens a lead goes through openLeadEdit, which leaves this screen
 * before showing the lead's details.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

public class AddLeadFromCode_F extends Azimov_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lead_gen_add_from_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // picture
        ImageView pictureIV = (ImageView) view.findViewById(R.id.picture);
        pictureIV.setImageDrawable(Theme.DrawableBuilder.with(getApplicationContext())
                .res(R.drawable.lead_gen_add_from_code_picture)
                .build());

        // instruction
        TextView instructionTV = (TextView) view.findViewById(R.id.instruction);
        // The instruction text can be overridden through the settings key; the bundled string
        // resource is the fallback when no setting is present.
        instructionTV.setText(Settings.getString("SEMANTICS_lead_gen_add_from_code_instruction",
                getString(R.string.lead_gen_add_from_code_instruction)));

        // done btn the bar
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is looked up on each click from the view captured by the listener, so
                // it holds whatever is typed at the moment of the click.
                EditText registrationCodeET = (EditText) view.findViewById(R.id.edit_registration_code);

                // A null text and a blank text show the same mandatory-field error. Because of the
                // trim, an input of "  " counts as blank, while " AB12 " is looked up as "AB12".
                if (registrationCodeET.getText() == null) {
                    registrationCodeET
                            .setError(AddLeadFromCode_F.this.getString(R.string.lead_gen_add_from_code_mandatory));
                } else {
                    String registrationCode = registrationCodeET.getText().toString().trim();

                    if (TextUtils.isEmpty(registrationCode)) {
                        registrationCodeET.setError(AddLeadFromCode_F.this
                                .getString(R.string.lead_gen_add_from_code_mandatory));
                    } else {
                        Context context = getApplicationContext();
                        Long attendeeSerial = Attendee.getAttendeeFromRegistrationCode(context, registrationCode);
                        // A null serial or a negative one is treated as not found, so the error is
                        // shown and no lead is created.
                        if (attendeeSerial != null && attendeeSerial > -1) {
                            final Attendee attendee = new Attendee(attendeeSerial.intValue());

                            // Checking for an existing lead by attendee first keeps one attendee
                            // from producing two leads. Confirming opens the existing lead;
                            // declining only closes the dialog and leaves the code on screen.
                            final Long leadSerial = Lead.getLeadIdByAttendeeSerial(context, attendeeSerial);
                            if (leadSerial != null) {
                                new AlertDialog.Builder(getActivity()).setMessage(R.string.lead_gen_add_already_added)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openLeadEdit(leadSerial);
                                            }
                                        }).setNegativeButton(android.R.string.no, null).create().show();
                            } else {
                                // The analytics event is only recorded when a new lead is created,
                                // with the attendee serial as its label.
                                AnalyticsUtils.getInstance(context).trackEvent("QR Scanner", "Attendee by code",
                                        attendeeSerial.toString(), 0);
                                // The registration code is handed to the lead creation together
                                // with the attendee, and the returned serial is the one opened.
                                long newLeadSerial = Lead.addLeadFromAttendee(context, attendee, registrationCode);
                                openLeadEdit(newLeadSerial);
                            }
                        } else {
                            registrationCodeET.setError(AddLeadFromCode_F.this
                                    .getString(R.string.lead_gen_add_from_code_not_found));
                        }
                    }
                }
            }
        });
    }

    public void openLeadEdit(Long leadSerial) {
        // The keyboard is hidden before leaving so it does not stay up over the details page.
        Util.hideKeyboard(this);
        // Pops the top back-stack entry of the activity's fragment manager to leave this entry
        // screen, then opens the lead with the parent fragment as host rather than this one.
        getActivity().getSupportFragmentManager().popBackStack();
        Lead.launchDetailsPageFromLeadSerial(getParentFragment(), leadSerial, true);
    }
}
