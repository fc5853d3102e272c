/*
 * Wraps a JSON array of attendee records, each with a user id, an ISO-8601 "modified" time and an
 * integer active flag, and answers queries about who has joined and who is active. Every query
 * walks the array again and parses each entry into a JoinedAttendee. Entries that fail to parse
 * are logged and either skipped or left with default values. Two methods compare the joined ids
 * with the comma-separated favorites list from AttendeeFavorites by exact string match and return
 * comma-joined strings.
 */
package com.selbero.azimov.collection;

import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesInSessionLive {

    private static final String KV_ATTENDEE_INACTIVE_INTERVAL = "CONFIG_session_live_time_till_inactive";
    private static final long attendeeInactiveInterval = Settings.getLong(KV_ATTENDEE_INACTIVE_INTERVAL, 0L);
    private static final String JSON_LAST_TIME_JOINED = "modified";
    private static final String JSON_USER_ID = "user_id";
    private static final String JSON_ACTIVE = "active";
    private JSONArray rawAttendeeInfo;

    public AttendeesInSessionLive(JSONArray rawAttendeeInfo) {
        this.rawAttendeeInfo = rawAttendeeInfo ;
    }

    public String[] getSerialsOfJoinedAttendees() {
        String[] attendeesSerials = null;
        if (rawAttendeeInfo == null) {
            attendeesSerials = new String[0];
        } else {
            // The array is sized before parsing, so a slot whose entry throws stays null; a null
            // source array gives an empty result instead.
            attendeesSerials = new String[rawAttendeeInfo.length()];
            for (int i = 0; i < rawAttendeeInfo.length(); i++) {
                try {
                    JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                    JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                        // Ids are kept as decimal text so the favorites methods can match them
                        // against the split strings.
                        attendeesSerials[i] = "" + joinedAttendee.getAttendeeId();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return attendeesSerials;
    }

    public boolean isAttendeeActive(long serial) {
        if (rawAttendeeInfo == null) {
            return false;
        }
        for (int i = 0; i < rawAttendeeInfo.length(); i++) {
            try {
                JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                // The first entry with a matching id decides; any later duplicates are ignored.
                if (joinedAttendee.getAttendeeId() == serial) {
                    return joinedAttendee.isActive();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    public List<Long> getSerialsOfActive() {
        List<Long> activeList = new ArrayList<Long>();
        if (rawAttendeeInfo == null) {
            return activeList;
        }
        for (int i = 0; i < rawAttendeeInfo.length(); i++) {
            try {
                JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                if (joinedAttendee.isActive()) activeList.add(joinedAttendee.getAttendeeId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return activeList;
    }

    public String getSerialsOfJoinedWithOutFavorites(Context context) {
        String[] favoriteSerials = AttendeeFavorites.getActiveAttendees(context).split(",");
        String[] joinedSerials = getSerialsOfJoinedAttendees();
        ArrayList<String> joinedSerialsList = new ArrayList<String>(Arrays.asList(joinedSerials));

        // removeAll drops every occurrence of any favorite id; joined 5,7,9 with favorites "7,9"
        // returns "5".
        joinedSerialsList.removeAll(Arrays.asList(favoriteSerials));
        StringBuilder serialsOfJoinedWithOutFavorites = new StringBuilder();

        for (String serial : joinedSerialsList) {
            // A comma goes before every serial except the first, so the result has no leading or
            // trailing comma.
            if (!serialsOfJoinedWithOutFavorites.toString().equals("")) serialsOfJoinedWithOutFavorites.append(",");
            serialsOfJoinedWithOutFavorites.append(serial);
        }
        return serialsOfJoinedWithOutFavorites.toString();
    }

    public String getSerialsOfJoinedAttendeesOnlyFavorites(Context context) {
        String[] attendeeFavoriteSerialsArray = AttendeeFavorites.getActiveAttendees(context).split(",");
        List<String> favoriateSerialsList = Arrays.asList(attendeeFavoriteSerialsArray);
        String[] joinedSerials = getSerialsOfJoinedAttendees();
        StringBuilder favoritedSerialsOnly = new StringBuilder();
        for (String serial : joinedSerials) {
            // Keeps the joined order and any duplicates; joined 5,7,9 with favorites "9,7" gives
            // "7,9".
            if (favoriateSerialsList.contains(serial)) {
                if (!favoritedSerialsOnly.toString().equals("")) favoritedSerialsOnly.append(",");
                favoritedSerialsOnly.append(serial);
            }
        }
        return favoritedSerialsOnly.toString();
    }

    /**
     * Parses one attendee record. The constructor catches its own JSONException, so on a missing
     * or bad field the fields read before it keep their values and later ones stay at 0 or false.
     */
    private class JoinedAttendee {
        private long attendeeId;
        private long lastTimeJoined;
        private boolean isActive;

        JoinedAttendee(JSONObject rawAttendeeInfo) {
            try {
                attendeeId = rawAttendeeInfo.getLong(JSON_USER_ID);
                String isoDateLastTimeJoined = rawAttendeeInfo.getString(JSON_LAST_TIME_JOINED);
                lastTimeJoined = DateUtil.datetimeFromIso8601(isoDateLastTimeJoined).getTime();
                int booleanInt = rawAttendeeInfo.getInt(JSON_ACTIVE);
                // Only the integer 1 counts as active; any other value means inactive.
                isActive = booleanInt == 1 ? true : false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public long getAttendeeId() {
            return attendeeId;
        }

        public boolean isActive() {
            return isActive;
        }
    }


}
