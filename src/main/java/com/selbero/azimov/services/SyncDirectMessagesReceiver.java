/*
 * A broadcast receiver that syncs direct messages. It first makes sure Settings is initialized,
 * then checks whether the sync alarm is enabled. If the alarm is disabled, it cancels the alarm
 * instead of syncing. If the alarm is enabled, it syncs only when the device is online and direct
 * messages are enabled. Any throwable is logged.
 */
package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;

/**
 * The broadcast receiver that syncs direct messages
 *
 */
public class SyncDirectMessagesReceiver extends BroadcastReceiver {
    /**
     * Log Tag
     */
    public static final String TAG = "SyncDirectMessagesReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Singleton values - may need to be reinitialized
            if (!Settings.isInitialized()) {
                Settings.initialize(context);
            }

            // Get the api
            AttendeeMessagingApi api = AttendeeMessagingApi.getInstance();

            // When the alarm setting is off, this receipt stops the alarm and performs no sync.
            if (!AttendeeMessagingApi.isSyncMessagesAlarmEnabled(context)) {
                // Disable
                api.stopSyncDirectMessagesAlarm(context);
            } else {

                // When offline, the broadcast is ignored and no retry is scheduled here.
                if (NetworkUtil.isInternetConnected(context)) {
                    if (api.isDirectMessagesEnabled(context)) {
                        // The second argument is passed as null.
                        api.syncDirectMessages(context, null);
                    }
                }
            }
        } catch(Throwable t) {
            // Catching Throwable keeps any failure inside onReceive and sends it to Logger.
            Logger.e(context, TAG, "Error", t);
        }
    }
}
