/*
 * Shows a login screen whose button starts attendee activation through AttendeeApi, with null as
 * the second argument. A loading dialog stays on screen until activation reports success, failure
 * or cancellation.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;

public class AttendeeListLogin_F extends Azimov_F {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_attendee_list_login, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		getView().findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(getActivity());
				// All three callbacks only dismiss the dialog, so it closes however activation
				// ends. These callbacks start no navigation of their own.
				AttendeeApi.getInstance().activate(getActivity(), null, new AttendeeApi.OnAttendeeActivatedListener() {
					
					@Override
					public void onAttendeeActivated(boolean profileJustCreated) {
						progressDialog.dismiss();						
					}

					@Override
					public void onFail() {
						progressDialog.dismiss();
					}

					@Override
					public void onCancel() {
						progressDialog.dismiss();						
					}
				});
				
			}
		});
		
	}
	
}
