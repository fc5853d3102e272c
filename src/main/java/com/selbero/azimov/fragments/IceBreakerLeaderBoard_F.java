/*
 * Shows the icebreaker game leaderboard together with the current user's score, rank, name,
 * picture and secret word. On view creation it first shows the board cached in Prefs, then fills
 * the user panel from IcebreakerScore and the current attendee, then fetches a fresh board from
 * the API. A successful response replaces the cache and, if the fragment is still visible, the
 * list's adapter on the UI thread. The loading spinner hides when the cached board is non-empty or
 * when the request completes. ScoreAdapter turns each JSON element of the board into one row.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.selbero.azimov.R;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.IcebreakerScore;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IceBreakerLeaderBoard_F extends Azimov_F implements IcebreakerScore.IcebreakerScoreUpdate {

    private ListView leaderboard;
    private IcebreakerScore scoreWorker;
    /**
     * Prefs key under which the last fetched board is stored as JSON array text.
     */
    private static final String ICEBREAKER_LEADERBOARD = "icebreaker_leaderboard";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.icebreakergame_leaderboard,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before initUserInfo, which reads the score and rank from it; this fragment is
        // passed in as its update listener.
        scoreWorker = new IcebreakerScore(this);
        view.findViewById(R.id.icebreakergame_buttonleaderboard).setVisibility(View.GONE); // Hide leaderboard button

        leaderboard = (ListView) getView().findViewById(R.id.icebreakergame_leaderboardlist);


        showLoading(true);

        // Order matters here. The ListView must already be found before checkForOldBoard sets its
        // adapter. The cached board shows first, then getLeaderboard replaces it when the network
        // answers.
        checkForOldBoard();
        initUserInfo();
        getLeaderboard();
    }

    /**
     * Score changes are ignored; the score and rank are only shown once, in initUserInfo.
     */
    @Override
    public void onScoreUpdate() {
        /*
        Do nothing
         */
    }

    private void showLoading(boolean show) {
        // When the view no longer exists, this does nothing, since network callbacks can arrive
        // after the view is destroyed.
        if (getView() != null) {
            View loader = getView().findViewById(R.id.pb_loading);
            if (show) {
                loader.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.GONE);
            }
        }

    }

    private void checkForOldBoard() {
        // With nothing cached, the default is an empty JSON array, which gives an adapter with no
        // rows and leaves the spinner showing.
        String saveJson = Prefs.getInstance(getApplicationContext()).get(ICEBREAKER_LEADERBOARD, new JSONArray().toString());
        try {
            JSONArray leaderboardArray = new JSONArray(saveJson);
            leaderboard.setAdapter(new ScoreAdapter(leaderboardArray));
            if (leaderboardArray.length() > 0) {
                showLoading(false);
            }

        } catch (JSONException e) {
            // A cache that does not parse leaves no adapter set, and the spinner stays until the
            // request finishes.
            e.printStackTrace();
        }

    }

    private void getLeaderboard() {

        // GET request to the get_leaderboard endpoint; the result arrives in the JSON array
        // listener below.
        ApiRequest.with(getApplicationContext(), APIEndpoint.get_leaderboard.getUrl()).asGet()
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, final JSONArray jsonArray) {
                        // When the view is already gone, the whole response is dropped, including
                        // the cache write.
                        if (getView() != null) {
                            JSONArray array;
                            if (success && jsonArray != null) {
                                array = jsonArray;
                            } else {
                                // A failed or null response leaves the cached board and the shown
                                // board in place.
                                array = null;
                            }

                            if (array != null) {
                                // The cache is written before the UI update, so the next visit
                                // shows this board even if this screen is hidden before the
                                // Runnable runs.
                                Prefs.getInstance(getApplicationContext()).put(ICEBREAKER_LEADERBOARD, array.toString());
                            }
                            final JSONArray leaderJson = array;
                            // The list is only touched on the UI thread, and only while the
                            // fragment is visible. On failure the spinner is still hidden, but the
                            // old board stays.
                            Util.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    if (isVisible()) {
                                        showLoading(false);
                                        if (leaderJson != null) {
                                            leaderboard.setAdapter(new ScoreAdapter(leaderJson));
                                        }
                                    }
                                }
                            });
                        }
                    }
                })
                .startRequest();
    }

    private void initUserInfo() {

        TextView txtScore = (TextView) getView().findViewById(R.id.icebreakergame_userscore);
        TextView txtRank = (TextView) getView().findViewById(R.id.icebreakergame_userrank);

        // The int is joined to an empty string so that setText receives text rather than a
        // resource id.
        txtScore.setText(scoreWorker.getScore() + "");
        txtRank.setText(scoreWorker.getRank() + "");

        // The current attendee supplies the user's name and large profile picture shown below.
        Attendee currentAttendee = AttendeeApi.getInstance().getCurrentAttendee(getApplicationContext());

        TextView txtUserName = (TextView) getView().findViewById(R.id.icebreakergame_username);
        txtUserName.setText(currentAttendee.name());

        RoundedImageView userProfile = (RoundedImageView) getView().findViewById(R.id.icebreakergame_userpicture);
        ImageUtil.PopulateImageView.with(getApplicationContext(), userProfile, currentAttendee.picture_big_url()).run();

        // The secret word is read from the Sync preferences under pref_secret_word; when it is
        // missing, the view shows empty text.
        String secretCode = com.selbero.azimov.services.Sync.getPreference(getApplicationContext(), "").get("pref_secret_word", "");
        TextView txtSecretCode = (TextView) getView().findViewById(R.id.icebreakergame_my_secret);
        txtSecretCode.setText(secretCode);

    }


    /**
     * Wraps the board's JSON array: one row per element, with the position used as the item id.
     */
    class ScoreAdapter extends BaseAdapter {
        private JSONArray leaderboard;

        ScoreAdapter(JSONArray leaderboard) {
            this.leaderboard = leaderboard;
        }

        @Override
        public int getCount() {
            return leaderboard.length();
        }

        @Override
        public Object getItem(int i) {
            return leaderboard.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // A recycled row view is reused as is; only a null one is inflated, with no parent.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

                view = inflater.inflate(R.layout.icebreakergame_leaderboard_row, null);
            }

            // Each element must hold integer rank, id, total and penalties fields. A missing or
            // non-integer field is logged, and the row keeps whatever text the recycled view had.
            try {
                JSONObject leaderRow = leaderboard.getJSONObject(i);
                int rank = leaderRow.getInt("rank");
                int attendeeId = leaderRow.getInt("id");
                int total = leaderRow.getInt("total");
                int penalties = leaderRow.getInt("penalties");

                // The display name comes from an Attendee built from the id in the row.
                Attendee attendee = new Attendee(attendeeId);
                String name = attendee.name();


                TextView txtName = (TextView) view.findViewById(R.id.icebreakergame_row_name);
                TextView txtRank = (TextView) view.findViewById(R.id.icebreakergame_row_rank);
                TextView txtPoints = (TextView) view.findViewById(R.id.icebreakergame_row_points);
                TextView txtPenalties = (TextView) view.findViewById(R.id.icebreakergame_row_penalties);

                txtName.setText(name + "");
                txtRank.setText(rank + "");
                // Example: total 120 and penalties 2 show as 120 followed by the pts string, and
                // (2 followed by the penalties string).
                txtPoints.setText(total + getString(R.string.pts));
                txtPenalties.setText("(" + penalties + " " + getString(R.string.icebreakergame_penalties) + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
