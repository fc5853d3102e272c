package com.selbero.azimov.interfaces;

/**
 * Result of a favorite sync.
 */
public interface OnFavoriteSyncResulListener {

	public void onFavoriteSyncSuccess();

	public void onFavoriteSyncFail(String errorMessage);

}
