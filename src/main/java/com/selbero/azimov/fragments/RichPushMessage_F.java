/*
 * Displays one rich push inbox message. onCreateView returns an AzimovRichPushMessageView as the
 * fragment's whole view. initDataset then looks the message up by the id under MESSAGE_ID_KEY and
 * loads it into that view.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.view.AzimovRichPushMessageView;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

/**
 * Shows one rich push message of the inbox, given by its id in the arguments.
 */
public class RichPushMessage_F extends Azimov_F {

	public static final String MESSAGE_ID_KEY = "com.selbero.azimov.fragments.RichPushMessage_F.MESSAGE_ID_KEY";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new AzimovRichPushMessageView(getActivity());
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		// getView() is cast here, so this needs onCreateView to have returned the message view
		// already.
		RichPushMessage message = RichPushInbox.shared().getMessage(getArguments().getString(MESSAGE_ID_KEY));
		// An id the inbox does not hold leaves the view empty, with no error.
		if (message != null) {
			((AzimovRichPushMessageView) getView()).loadRichPushMessage(message);
		}
	}
}
