package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Score;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.services.ApiRequest;

import org.json.JSONObject;

/**
 * Implements the Score interface for the IceBreaker Game.
 *
 * This enables setting, getting, and changing the score and/or the rank.
 *
 * It also fires an update event when the score is set.
 *
 * The server score takes precedence, and the local score sets the baseline for the game.
 */
public class IcebreakerScore implements Score {

    /**
     * This is the str tag used to save the scores
     */
    private final String PREF_ICE_BREAKER_SCORE = "pref_ice_breaker_score";
    private final String PREF_ICE_BREAKER_RANK = "pref_ice_breaker_rank";

    /**
     * This is our score 9bject interface.
     */
    private IcebreakerScoreUpdate scoreUpdate;

    /**
     * This is the score value and score's rank.
     * We initialize them to Integer.MIN_VALUE to know if their value was retrieved.
     */
    private int score = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE is also what the constructor reads when prefs hold no value.
     */
    private int rank = Integer.MIN_VALUE;

    /**
     * Create our IceBreakerScore Object and retrieve the locally saved score and rank.
     */
    public IcebreakerScore(IcebreakerScoreUpdate scoreNotify) {
        // Retrieve the locally stored score
        score = Prefs.getInstance(Controller.getInstance()).get(PREF_ICE_BREAKER_SCORE,
                Integer.MIN_VALUE);
        rank = Prefs.getInstance(Controller.getInstance()).get(PREF_ICE_BREAKER_RANK,
                Integer.MIN_VALUE);
        // The constructor does not fire onScoreUpdate. Only setScore does.
        scoreUpdate = scoreNotify;
    }

    /**
     * Gets the rank.
     */
    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public int getScore() {
        return score;
    }

    /**
     * Queries the web for the rank and score.
     */
    @Override
    public int getScoreRankFromWeb() {
        Context context = Controller.getInstance();
        String url = APIEndpoint.get_rank.getUrl();

        // The result arrives later through parseScore. The returned 0 is not the score.
        ApiRequest.with(context, url)
                .asGet()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean sucess, JSONObject jsonObject) {
                        parseScore(jsonObject);
                    }
                })
                .startRequest();

        return 0;
    }

    /**
     * The the call back when the server score is received.
     * Set the local score and rank trigger the scoreUpdate callback interface handler.
     *
     * @param data
     */
    private void parseScore(JSONObject data) {
        if (data != null) {
            // Missing keys store Integer.MIN_VALUE and overwrite the local values, so the server's
            // answer wins.
            score = data.optInt("total", Integer.MIN_VALUE);
            rank = data.optInt("rank", Integer.MIN_VALUE);

            // Both fields already hold the new values here, so onScoreUpdate fired inside setScore
            // sees the new rank too. setRank only saves it.
            setScore(score);
            setRank(rank);
        }
    }

    /**
     * This sets the score and notifies interface caller of the score updates.
     *
     * @param val
     */
    @Override
    public void incScore(int val) {
        // While score is still Integer.MIN_VALUE, no value was retrieved yet, so the
        // change starts from 0.
        int score = (this.score == Integer.MIN_VALUE ? 0 : this.score) + val;
        setScore(score);
    }

    @Override
    public void setScore(int val) {
        score = val;

        // Save the score
        Prefs.getInstance(Controller.getInstance()).put(PREF_ICE_BREAKER_SCORE, score);

        // Fire of the notify interface
        scoreUpdate.onScoreUpdate();
    }

    /**
     * This sets and saves the local score rank.
     *
     * @param val
     */
    @Override
    public void setRank(int val) {
        // No callback fires for a rank change on its own.
        rank = val;

        // Save the rank
        Prefs.getInstance(Controller.getInstance()).put(PREF_ICE_BREAKER_RANK, rank);
    }

    @Override
    public int sendScoreRankToWeb() {
        return 0;
    }

    /**
     * This will handle the IceBreakerScore data change.
     */
    public interface IcebreakerScoreUpdate {
        public void onScoreUpdate();
    }

}
