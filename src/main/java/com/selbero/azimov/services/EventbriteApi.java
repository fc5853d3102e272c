/*
 * Fetches ticket classes with a GET from the URL in API_eventbrite_url, with both withoutXomo
 * authentication options applied. Each class is marked BUY while quantity_sold is below
 * quantity_total, and RUSH otherwise. The results are cached by class id in the singleton's
 * in-memory map, and OnEventbriteSynced is posted once the whole array has been read.
 * getTicketAvailability reads that cache and returns null for ids it has not stored yet.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventbriteApi {

    public static enum TicketAvailability {
        RUSH,
        BUY
    }

    protected static EventbriteApi INSTANCE;

    private static final String TAG = "EventbriteApi";

    /**
     * Entries are overwritten on each sync but never removed, so an id missing from a later
     * response keeps its earlier value until the process ends.
     */
    private Map<String, TicketAvailability> mTicketAvailabilities = new HashMap<String, TicketAvailability>();

    protected EventbriteApi() {
    }

    public static EventbriteApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventbriteApi();
        }
        return INSTANCE;
    }

    public void sync(final Context context) {
        final String url = Settings.getString("API_eventbrite_url");
        final ApiRequest request = ApiRequest.with(context, url)
                .asGet()
                .withoutXomoBasicAuth()
                .withoutXomoTokenAuth()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject result) {
                        if (success) {
                            try {
                                final JSONArray tickets = result.getJSONArray("ticket_classes");
                                for (int i = 0; i < tickets.length(); i++) {
                                    final JSONObject ticket = tickets.getJSONObject(i);

                                    final String eventbriteId = ticket.getString("id");
                                    final int quantitySold = ticket.getInt("quantity_sold");
                                    final int quantityTotal = ticket.getInt("quantity_total");

                                    final TicketAvailability availability;
                                    // With 99 sold of 100 the result is BUY. Both 100 of 100 and
                                    // an oversold 101 of 100 give RUSH.
                                    if (quantitySold < quantityTotal) {
                                        availability = TicketAvailability.BUY;
                                    } else {
                                        availability = TicketAvailability.RUSH;
                                    }

                                    mTicketAvailabilities.put(eventbriteId, availability);
                                }

                                // The event is posted only after every element parses. An error at
                                // element k leaves the earlier k entries updated with no event
                                // posted.
                                BusProvider.getInstance().post(new OnEventbriteSynced());
                            } catch (JSONException jsonException) {
                                // On a failed request nothing is logged or posted, and the cache
                                // keeps its previous contents.
                                Logger.e(TAG, "Error while parsing eventbrite response: " + result.toString(), jsonException);
                            }
                        }
                    }
                });
        request.startRequest();
    }

    public TicketAvailability getTicketAvailability(final String eventbriteId) {
        // Returns null before the first successful sync and for any id that has never appeared in
        // a response.
        return mTicketAvailabilities.get(eventbriteId);
    }

    /**
     * Posted when the ticket availabilities have been synced
     */
    public static class OnEventbriteSynced {
    }


    public static boolean isEnabled() {
        // Eventbrite support stays off unless CONFIG_eventbrite_enable is set.
        return Settings.getBoolean("CONFIG_eventbrite_enable", false);
    }


}
