/*
 * Synchronizes user notes with the server in one request. Unsynchronised notes are read from
 * NoteFavorites, grouped into a JSON object keyed by list name, and posted to the note_sync
 * endpoint; when there are none, a GET is sent instead. Each note in the response is written back
 * through addNoteFromSync and announced on the bus. The sent note ids are marked synchronised only
 * after the response is processed. The instance is created once from a class named in settings, so
 * a subclass can change the sync behaviour.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.database.Cursor;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage note synchronisation (user data)
 */
public class NoteSyncApi {

    private static final String TAG = "NoteSyncApi";

    private static final String PREF_NOTES_SYNC_VERSION = "PREF_NOTES_SYNC_VERSION";

    /**
     * Protected so that the configured subclass shares the single instance slot.
     */
    protected static NoteSyncApi INSTANCE;

    protected NoteSyncApi() {
    }

    public static NoteSyncApi getInstance() {
        if (null == INSTANCE) {
            try {
                // Falls back to this base class when lookup, instantiation or the cast fails,
                // including when the configured class has no accessible no-argument constructor.
                Class bc = Util.getClassFromSettings("CONFIG_class_note_sync_api", NoteSyncApi.class);
                INSTANCE = (NoteSyncApi) bc.newInstance();

            } catch (Exception e) {
                INSTANCE = new NoteSyncApi();
            }
        }
        return INSTANCE;
    }

    /**
     * Should we perform an auto save when notes are modified?
     *
     * @return true to auto sync
     */
    public boolean isAutoSyncOnNoteEnabled() {
        // The base class always returns true. A subclass returning false makes syncNotes skip the
        // request and still report success.
        return true;
    }

    /**
     * Trigger a note synchronisation
     *
     * @param activity a activity
     */
    public void syncNotes(final Activity activity, final OnFinishListener onFinishListener) {
        if (!isAutoSyncOnNoteEnabled()) {
            // Not necessary
            if (null != onFinishListener) {
                // A skipped sync is reported as success, so callers treat it like a completed one.
                onFinishListener.onFinish(true);
            }
            return;
        }
        final JSONObject notes = new JSONObject();
        // use this to mark the notes as synchronised if the sync request is successful
        final List<Integer> unSynchronisedNotesIds = new ArrayList<>();

        // build modified note sync request
        Cursor unSynchronisedCursor = NoteFavorites.getUnSynchronised(activity);
        try {
            // read the un synchronised notes from the database and build the json object
            while (unSynchronisedCursor.moveToNext()) {
                // Columns are read by position, so the query in getUnSynchronised must return id,
                // object type, serial, note, timestamp and active, in that order.
                final int noteId = unSynchronisedCursor.getInt(0);
                final String objectType = unSynchronisedCursor.getString(1);
                final int objectSerial = unSynchronisedCursor.getInt(2);
                final String note = unSynchronisedCursor.getString(3);
                final String noteTimestamp = unSynchronisedCursor.getString(4);
                final int active = unSynchronisedCursor.getInt(5);

                // Maps the local object type to the server's list name, for example "venue"
                // becomes "venue_list"; the response handler applies the reverse mapping.
                String noteType = null;
                if (objectType.equals("event")) {
                    noteType = "schedule_list";
                } else if (objectType.equals("event_type")) {
                    noteType = "index_list";
                } else if (objectType.equals("venue")) {
                    noteType = "venue_list";
                } else if (objectType.equals("attendee")) {
                    noteType = "attendee_list";
                }
                if (!notes.has(noteType)) {
                    notes.put(noteType, new JSONArray());
                }

                // add the note object to the nested json array
                JSONArray objectNotes = notes.getJSONArray(noteType);
                JSONObject noteJson;
                noteJson = new JSONObject();
                noteJson.put("object_id", objectSerial);
                noteJson.put("note", note);
                // The stored timestamp is parsed and reformatted as ISO 8601 before it is sent.
                noteJson.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_iso(noteTimestamp)));
                noteJson.put("active", active);

                objectNotes.put(noteJson);
                // only a note that is in the request is marked synchronised after it
                unSynchronisedNotesIds.add(noteId);
            }
        } catch (JSONException e) {
            // A JSON error stops reading further rows. The notes collected so far are still sent,
            // and only their ids are marked synchronised.
            Logger.e(TAG, "Error when building the notes JSON object", e);
        }
        unSynchronisedCursor.close();

        // register request
        Map<String, Object> postValues = new HashMap<>(2);
        // The whole notes object travels as one string value; with no notes it is "{}".
        postValues.put("notes", notes.toString());

        ApiRequest syncNotesRequest = ApiRequest.with(
                activity,
                APIEndpoint.note_sync.getUrl())
                .withValues(postValues);
        // if the json object is empty, do an get request by default so we get back any other possible notes
        // otherwise post them to the server
        if (notes.length() == 0) {
            syncNotesRequest.asGet();
        }
        ApiRequest.OnJsonObjectListener onJsonObjectListener = new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    try {
                        // A response without a "notes" object stores nothing but still lets the
                        // sent notes be marked synchronised.
                        JSONObject noteList = jsonObject.optJSONObject("notes");
                        // go through each object type note list
                        if (null != noteList) {

                            Iterator<String> keysIter = noteList.keys();
                            while (keysIter.hasNext()) {
                                String key = keysIter.next();
                                JSONArray noteArray = noteList.optJSONArray(key);
                                if (null != noteArray && noteArray.length() > 0) {
                                    // extract the data from each json object
                                    for (int i = 0; i < noteArray.length(); i++) {
                                        JSONObject noteObject = noteArray.getJSONObject(i);
                                        int serial = noteObject.getInt("object_id");
                                        String note = noteObject.getString("note");
                                        String time = noteObject.getString("timestamp");
                                        int active = noteObject.getInt("active");

                                        String objectType = null;
                                        if (key.equals("schedule_list")) {
                                            objectType = "event";
                                        } else if (key.equals("index_list")) {
                                            objectType = "event_type";
                                        } else if (key.equals("venue_list")) {
                                            objectType = "venue";
                                        } else if (key.equals("attendee_list")) {
                                            objectType = "attendee";
                                        }

                                        // Stores one note per response entry and posts an
                                        // OnNoteChanged event so views showing that object can
                                        // refresh.
                                        NoteFavorites.addNoteFromSync(activity, objectType, serial, note, active, time);
                                        BusProvider.getInstance().post(new NoteFavorites.OnNoteChanged(objectType, serial));
                                    }
                                }
                            }
                        }
                        // mark the synchronized notes
                        if (!unSynchronisedNotesIds.isEmpty()) {
                            // This is skipped when the request fails or the response throws a JSON
                            // error, so those notes are sent again on the next sync.
                            NoteFavorites.setSynchronised(activity, unSynchronisedNotesIds);
                        }
                    } catch (JSONException e) {
                        Logger.e(activity, TAG, "Error when reading the notes sync response", e);
                    }
                }
                if (null != onFinishListener) {
                    // The listener gets the request's success flag, even when reading the response
                    // failed.
                    onFinishListener.onFinish(success);
                }
            }
        };
        // The version pref key is passed to ApiRequest along with the response listener before the
        // request starts.
        syncNotesRequest.withVersionPrefKey(PREF_NOTES_SYNC_VERSION)
                .withJsonObjectListener(onJsonObjectListener)
                .startRequest();
    }
}
