/*
 * Adds leads by scanning a badge barcode, with optional buttons to enter a registration code or
 * start a blank lead. A scanner child fragment calls result with each decoded text. result splits
 * the text by a configured delimiter into named fields, matches the badge to an attendee when it
 * can, and hands off to addLeadFromAttendee or addLeadFromBadgeInfo. Both of those check for an
 * existing lead first, then either show the duplicate dialog or create the lead and open it
 * through openLeadEdit. Scanning stops after a badge that fits the configuration and restarts
 * otherwise, or when the user declines to open a duplicate.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Logger;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddLead_F extends Azimov_F implements BarCodeScannerFragment.IResultCallback {

    private BarCodeScannerFragment mBarcodeFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lead_gen_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new scanner is created each time the view is created. It is registered with this
        // fragment as its result callback before being placed in the qr_scan container of the
        // child fragment manager.
        mBarcodeFragment = new BarCodeScannerFragment();
        mBarcodeFragment.setmCallBack(this);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.qr_scan, mBarcodeFragment);
        fragmentTransaction.commit();

        // show or hide buttons
        boolean btnFromCodeEnabled = Settings.getBoolean("CONFIG_lead_gen_add_from_code_enabled", true);
        boolean btnFromScratchEnabled = Settings.getBoolean("CONFIG_lead_gen_add_from_scratch_enabled", true);

        // When both buttons are off, this only hides the "or" separator. Otherwise each button is
        // either given a listener or hidden on its own.
        if (!btnFromCodeEnabled && !btnFromScratchEnabled) {
            // hide separator if both hidden
            view.findViewById(R.id.btns_or).setVisibility(View.GONE);
        } else {

            View btnFromCode = view.findViewById(R.id.btn_from_code);
            if (btnFromCodeEnabled) {
                // The click pops the current back-stack entry first and then adds the code-entry
                // container, so the code screen takes the place of this one.
                btnFromCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clean the back stack
                        getActivity().getSupportFragmentManager().popBackStack();
                        // launch a new AddLeadFromCode_F
                        Navigation_Activity.addFragment(getActivity(), new AddLeadFromCode_Activity_Fragment());
                    }
                });
            } else {
                btnFromCode.setVisibility(View.GONE);
            }

            View btnFromScratch = view.findViewById(R.id.btn_from_scratch);
            if (btnFromScratchEnabled) {
                btnFromScratch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starting from scratch records an analytics event with no label, then
                        // opens the details page with serial -1. It uses this fragment as host,
                        // unlike openLeadEdit, which uses the parent fragment.
                        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("QR Scanner", "Create new", null,
                                0);

                        // clean the back stack
                        getActivity().getSupportFragmentManager().popBackStack();
                        // create new lead and open the details page
                        Lead.launchDetailsPageFromLeadSerial(AddLead_F.this, -1, true);
                    }
                });
            } else {
                btnFromScratch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void result(Result lastResult) {

        boolean validBadgeFound = false;

        if (!TextUtils.isEmpty(lastResult.getText())) {

            // The barcode config supplies the delimiter (default "^") and the ordered list of
            // field keys. The delimiter is quoted before the split so that "^" is matched
            // literally and not read as a regex anchor.
            JSONObject badgeConfig = Settings.getJSONObject("CONFIG_lead_barcode_config");
            String badgeSplitPattern = badgeConfig.optString("delimiter", "^");
            JSONArray entryKeys = badgeConfig.optJSONArray("keys");

            String badge = lastResult.getText();

            // split it
            String[] badgeEntries = badge.split(Pattern.quote(badgeSplitPattern));

            // A badge counts as valid only when its field count equals the key count. String.split
            // drops trailing empty fields, so "Ann Lee^Acme^" yields two entries and fails against
            // three keys. With no keys array, nothing matches and scanning restarts.
            if (entryKeys != null && badgeEntries.length == entryKeys.length()) {// badge match

                validBadgeFound = true;

                HashMap<String, String> leadInfoMap = new HashMap<String, String>();

                if (entryKeys != null) {
                    // Keys are matched to entries by position, and empty values are left out of
                    // the map. With keys name, company, badge_code_clear and text "Ann Marie
                    // Lee^Acme^B42", the map gets name, first_name "Ann", last_name "Marie Lee",
                    // company "Acme" and badge_code_clear "B42". A one-word name sets only
                    // first_name.
                    for (int i = 0; i < entryKeys.length(); i++) {
                        String key = entryKeys.optString(i);
                        String value = badgeEntries[i];
                        if (!TextUtils.isEmpty(value)) {
                            if (key.equals("name")) {
                                String nameParts[] = value.split(" ", 2);
                                // first part is first name
                                leadInfoMap.put("first_name", nameParts[0]);

                                if (nameParts.length == 2) {
                                    leadInfoMap.put("last_name", nameParts[1]);
                                }
                            }

                            leadInfoMap.put(key, value);
                        }
                    }
                }

                // The badge id comes from the badge_code_clear field. It is null when that key is
                // not configured or its value on the badge is empty.
                String badgeId = leadInfoMap.get("badge_code_clear");

                Context context = getApplicationContext();

                Long attendeeSerial = Attendee.getAttendeeFromBadgeCode(context, badgeId);
                if (attendeeSerial != null && attendeeSerial > -1) {
                    // check attendee serial
                    Attendee attendee = new Attendee(attendeeSerial.intValue());

                    String attendeeName = attendee.name();
                    String badgeNAme = leadInfoMap.get("name");

                    // Names are compared ignoring case. If the badge has no name, badgeNAme is
                    // null and equalsIgnoreCase returns false, so the lead is built from the badge
                    // fields instead of the attendee record.
                    if (attendeeName.equalsIgnoreCase(badgeNAme)) {
                        addLeadFromAttendee(context, attendeeSerial, badgeId);
                    } else {
                        Logger.e("AddLead_F", "Names don't match. Badge name=" + badgeNAme + ". Attendee name="
                                + attendeeName);
                        addLeadFromBadgeInfo(context, leadInfoMap, badgeId);
                    }
                } else {
                    // An unknown badge code, which gives a null or negative serial, also falls
                    // back to building the lead from the badge fields.
                    addLeadFromBadgeInfo(context, leadInfoMap, badgeId);
                }
            }
        }

        // Scanning stops after any valid badge, even one that leads to the duplicate dialog. Text
        // that is empty or does not fit the configuration restarts scanning at once.
        if (validBadgeFound) {
            mBarcodeFragment.stopScan();
        } else {
            mBarcodeFragment.startScan();
        }
    }

    private void addLeadFromBadgeInfo(Context context, HashMap<String, String> leadInfoMap, String qrCodeId) {
        // Duplicates are detected here by badge id, and in addLeadFromAttendee by attendee serial.
        Long leadSerial = Lead.getLeadIdByBadgeId(context, qrCodeId);
        if (leadSerial != null) {
            showLeadAlreadyExistsDialog(leadSerial);
        } else {
            AnalyticsUtils.getInstance(context).trackEvent("QR Scanner", "Scan badge", qrCodeId, 0);

            // Passes -1 as the serial together with the parsed fields, and opens whatever serial
            // comes back.
            long newId = Lead.updateOrCreateLead(context, -1, leadInfoMap);
            openLeadEdit(newId);
        }
    }

    private void addLeadFromAttendee(Context context, Long attendeeSerial, final String qrCodeId) {
        Long leadSerial = Lead.getLeadIdByAttendeeSerial(context, attendeeSerial);
        if (leadSerial != null) {
            showLeadAlreadyExistsDialog(leadSerial);
        } else {
            AnalyticsUtils.getInstance(context).trackEvent("QR Scanner", "Scan attendee", attendeeSerial.toString(), 0);
            // The badge id is passed to the lead creation together with the attendee.
            long newLeadSerial = Lead.addLeadFromAttendee(context, new Attendee(attendeeSerial.intValue()), qrCodeId);
            openLeadEdit(newLeadSerial);
        }
    }

    private void showLeadAlreadyExistsDialog(final Long leadSerial) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.lead_gen_add_already_added)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLeadEdit(leadSerial);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // scan for new badge
                        mBarcodeFragment.startScan();
                    }
                }).create().show();
    }

    /**
     * Pops the top back-stack entry to leave the scanner, then opens the lead details with the
     * parent fragment as host.
     */
    public void openLeadEdit(Long leadSerial) {
        // clean current scan badge code
        getActivity().getSupportFragmentManager().popBackStack();
        // open the details page
        Lead.launchDetailsPageFromLeadSerial(getParentFragment(), leadSerial, true);
    }
}
