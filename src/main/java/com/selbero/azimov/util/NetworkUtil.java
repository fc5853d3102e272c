package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.selbero.azimov.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Connectivity checks, plus variants that tell the user when no connection is available.
 */
public class NetworkUtil {

	/**
	 * is the Internet connected
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isInternetConnected(Context c) {
		// A null context gives false.
		boolean connected = false;
		if (c != null) {
			ConnectivityManager cm = (ConnectivityManager) c
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as connected.
			connected = (activeNetwork != null)
					&& activeNetwork.isConnectedOrConnecting();

		}
		return connected;
	}
	
	/**
	 * if the internet is connected or not,
	 * this method will help to also return the result,
	 * and display a croutons in the activity
	 * 
	 * @param a
	 * @return
	 */
	public static boolean internetConnectedOrCrouton(Activity a){
		boolean connected = isInternetConnected(a);
		if(!connected){
			// The crouton is shown inside the view R.id.crouton_place.
			Crouton.showText(a, a.getString(R.string.internet_connection_required), Style.ALERT, R.id.crouton_place);
		}
		return connected;
	}
	
	/**
	 * if the internet is connected or not,
	 * this method will help to also return the result,
	 * and display a toast in the activity
	 * 
	 * @param c
	 * @return
	 */
	public static boolean internetConnectedOrToast(Context c){
		boolean connected = false;
		if(!isInternetConnected(c)){
			Toast toast = Toast.makeText(c, c.getString(R.string.internet_connection_required), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else {
			connected = true;
		}
		return connected;
	}
	
    /**
     * Determine whether we are on mobile network or not
     * 
     * @param context
     * @return boolean
     */
    public static boolean isMobileNetwork(Context context) {
    	return getMobileNetwork(context) == ConnectivityManager.TYPE_MOBILE;
    }
    
    /**
     * Determine whether we are on wifi network or not
     * 
     * @param context
     * @return boolean
     */
    public static boolean isWifiNetwork(Context context) {
    	return getMobileNetwork(context) == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * Determine whether we are on mobile or wifi or other
     * network.
     * 
     * @param context
     * @return
     */
    public static int getMobileNetwork(Context context){
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo nwInfo = cm.getActiveNetworkInfo();
    	// Returns one of the ConnectivityManager TYPE_ constants for the active network, or -1 when there is none.
    	if (nwInfo == null) {
    		return -1;
    	}
    	return nwInfo.getType();
    }
	
}
