/*
 * Receives the outcome of a social network profile request: user data on success, a message on
 * failure, or a cancellation.
 */
package com.selbero.azimov.interfaces;

import java.util.Map;

/**
 * Profile read from a social network.
 */
public interface OnSocialNetworkProfileListener {

	public void onSocialNetworkProfileSuccess(Map<String, String> userData);

	public void onSocialNetworkProfileFail(String message);

	public void onSocialNetworkProfileCancel();

}
