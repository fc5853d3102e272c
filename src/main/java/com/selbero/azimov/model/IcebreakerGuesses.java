package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.fragments.IceBreaker_Activity_Fragment;
import com.selbero.azimov.interfaces.Guesses;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.services.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements the Guesses interface for the IceBreaker Game.
 */
public class IcebreakerGuesses implements Guesses {

    /**
     * The only game action this class sends to the web.
     */
    private enum GameActions {
        user_penalty
    }

    private static final String PARAM_WORD = "word";
    private static final String PARAM_ACTION = "action";

    private static final String API_GUESS_SUBMIT = "/v1/game/add-connection/";
    private static final String API_GUESS_ACTION = "/v1/game/add-connection/";

    private final String TOTAL = "total";
    private final String RANK = "rank";

    /**
     * Three wrong guesses and the user will be penalyzed in IceBreaker.
     */
    private final int MAX_WRONG = 3;

    /**
     * This is how many times the user has messed up.
     */
    private int wrongGuesses = 0;

    /**
     * This is the str tag used to save the wrong Guesses
     */
    private final String PREFS_WRONG_GUESS = "prefs_wrong_guess";

    /**
     * The Interface used to return the parsed Guess data
     */
    private IceBreakerGuessUpdate guessUpdate;

    /**
     * The wrong-guess count is restored from prefs, so it survives restarts. It is 0 when nothing
     * is stored.
     */
    public IcebreakerGuesses(IceBreakerGuessUpdate guessObject) {
        guessUpdate = guessObject;

        // Instantiate wrongGuesses
        wrongGuesses = Prefs.getInstance(Controller.getInstance()).get(PREFS_WRONG_GUESS, 0);
    }

    /**
     * Submits a guess/word to the web; the response is parsed and reported through the
     * IceBreakerGuessUpdate callback.
     *
     * @param guess
     */
    @Override
    public void submitGuess(String guess) {
        // Submit the guess
        Context context = Controller.getInstance();
        String url = APIEndpoint.add_connection.getUrl();

        // Create the id var for the request
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PARAM_WORD, guess);

        // The success flag is not checked. parseGuess runs on every response, and jsonObject may
        // be null.
        ApiRequest.with(context, url)
                .withValues(values)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean sucess, JSONObject jsonObject) {
                        parseGuess(jsonObject);
                    }
                })
                .startRequest();
    }

    /**
     * Parses the Json response of a guess and updates the wrong guesses count.
     *
     * @param data
     */
    private void parseGuess(JSONObject data) {
        // Increase the guess count
        incGuesses();

        // The count is raised before the response is read, so every submitted guess counts. A
        // response without "action" keeps the increment. An action that names no
        // ErrorCode constant is read as empty_code. Any action other than user_penalty resets
        // the count to 0.
        if (data != null && data.has("action")) {
            String errorMsg = data.optString(PARAM_ACTION);
            IceBreaker_Activity_Fragment.ErrorCode errorCode;
            try {
                errorCode = IceBreaker_Activity_Fragment.ErrorCode.valueOf(errorMsg);
            } catch (IllegalArgumentException iae) {
                errorCode = IceBreaker_Activity_Fragment.ErrorCode.empty_code;
            }

            // If there is an error and its type user_penalty tell the user
            if (data != null && errorCode.equals(IceBreaker_Activity_Fragment.ErrorCode.user_penalty)) {
                // If we are at 3 wrong guesses send a game action to the web
                if (wrongGuesses >= MAX_WRONG) {
                    // Notify the web that this user is worthy of pennalty
                    notifyWebOfAction(GameActions.user_penalty.toString());
                }

            } else {
                // Clear wrong guesses
                wrongGuesses = 0;
            }
        }

        // Only notify the Score if there is no penalty or if this hasn't been reached
        if (wrongGuesses < MAX_WRONG) {
            // Notify the IceBreakerScore object that a guess has taken place
            notifyOfGuess(data);
        }
    }

    /**
     * Notify the score interface that a guess has taken place.
     *
     * @param data
     */
    private void notifyOfGuess(JSONObject data) {
        // Have to null check since the user can make a supposedly incorrect guess requiring a local update
        if (data != null) {
            // Integer.MIN_VALUE marks a missing total or rank. This is the same "not retrieved"
            // marker IcebreakerScore uses.
            int scoreTotal = data.optInt(TOTAL, Integer.MIN_VALUE);
            int scoreRank = data.optInt(RANK, Integer.MIN_VALUE);

            // Code if anything
            IceBreaker_Activity_Fragment.ErrorCode errorCode = IceBreaker_Activity_Fragment.ErrorCode.empty_code;
            String errorMsg = data.optString(PARAM_ACTION);
            // Here an empty or unknown action becomes empty_code instead of throwing.
            if (!TextUtils.isEmpty(errorMsg)) {
                // Parse the error code to an Enum
                try {
                    errorCode = IceBreaker_Activity_Fragment.ErrorCode.valueOf(errorMsg);
                } catch (IllegalArgumentException iae) {
                    errorCode = IceBreaker_Activity_Fragment.ErrorCode.empty_code;
                }
            }

            // Notify that the guess has taken plae
            guessUpdate.onGuessUpdate(scoreTotal, scoreRank, errorCode);
        }
    }

    /**
     * Gets the user's wrong guesses count
     */
    @Override
    public int getWrongGuesses() {
        return wrongGuesses;
    }

    /**
     * Increases the user's count of wrong guesses
     */
    @Override
    public void incGuesses() {
        // The count is saved on every increment, so a new instance starts from the same value.
        wrongGuesses++;

        // Save the guesses
        Prefs.getInstance(Controller.getInstance()).put(PREFS_WRONG_GUESS, wrongGuesses);
    }

    /**
     * This will let the web know that the tablet has performed a specific action.
     * This will change the game state on the web.
     *
     * @param action the game action that occured
     */
    @Override
    public void notifyWebOfAction(String action) {
        String url = APIEndpoint.add_action.getUrl();

        // Create the action param
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PARAM_ACTION, action);

        url += "";

        ApiRequest.with(Controller.getInstance(), url)
                .withValues(values)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject data) {
                        // This may update the score
                        if (data != null && data.has("total")) {
                            notifyOfGuess(data);
                        }
                    }
                })
                .startRequest();
    }

    /**
     * This is the callback that allows the user to update the IceBreaker View based on the Score
     * change
     */
    public interface IceBreakerGuessUpdate {
        public void onGuessUpdate(int newScore, int newRank,
                IceBreaker_Activity_Fragment.ErrorCode errorCode);
    }

}
