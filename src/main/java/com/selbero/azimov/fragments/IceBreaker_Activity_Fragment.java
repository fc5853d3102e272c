/*
 * Runs an icebreaker guessing game for the signed-in attendee, who types a secret word and sends
 * it as a guess. A Guesses worker sends each guess and reports back through onGuessUpdate. A Score
 * worker holds the score and rank, fetches them from the web and triggers onScoreUpdate, and both
 * callbacks redraw on the UI thread. onCreate must build both workers before onViewCreated runs.
 * onViewCreated sets up the rules and prizes tabs, then starts the game right away if the user is
 * logged in, or shows a login button whose successful activation starts it. ErrorCode maps each
 * server outcome to a message and a penalty flag.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.Guesses;
import com.selbero.azimov.interfaces.Score;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.IcebreakerGuesses;
import com.selbero.azimov.model.IcebreakerScore;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class IceBreaker_Activity_Fragment extends Navigation_Activity_Fragment implements
        IcebreakerGuesses.IceBreakerGuessUpdate, IcebreakerScore.IcebreakerScoreUpdate {
    /**
     * Built in onCreate with this fragment as its update listener; holds the score and rank that
     * the point views display and that onGuessUpdate overwrites.
     */
    private Score scoreWorker;
    /**
     * Built in onCreate with this fragment as its listener; guesses go out through it and come
     * back through onGuessUpdate.
     */
    private Guesses guessWorker;
    /**
     * Assigned only in initGlobalViews, so submitGuess and its helpers depend on the game having
     * been started.
     */
    private TextView txtGuess;
    private Attendee currentAttendee;
    /**
     * Replaced on every submit and dismissed in onGuessUpdate; only the most recent dialog is kept
     * here.
     */
    private ProgressDialog guessSentDialog;
    private View btnRules;
    private View btnPrizes;
    private TextView txtRulesPrizesDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.icebreakergame, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is a first read; initUserInfo reads the attendee again because login() can activate
        // one after this point.
        currentAttendee = AttendeeApi.getInstance().getCurrentAttendee(getApplicationContext());

        scoreWorker = new IcebreakerScore(this);

        guessWorker = new IcebreakerGuesses(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The rules and prizes tabs are set up whether or not the user is logged in, so their text
        // stays readable behind the login button.
        initRulesAndPrizes();

        // Are we logged in?
        if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
            initGame();
        } else {
            showLoginHeader();
        }

    }

    private void showLoginHeader() {

        // Hides the game header and shows the login button in its place.
        enableGameView(false);

        Button loginHeader = (Button) getView().findViewById(R.id.icebreakergame_header_login);

        loginHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Exactly one of the login button and the game header is left visible: true shows the game and
     * false shows the login button.
     */
    private void enableGameView(boolean enable) {
        View gameHeader = getView().findViewById(R.id.icebreakergame_header);
        Button loginHeader = (Button) getView().findViewById(R.id.icebreakergame_header_login);

        if (enable) {
            loginHeader.setVisibility(View.GONE);
            gameHeader.setVisibility(View.VISIBLE);
        } else {
            loginHeader.setVisibility(View.VISIBLE);
            gameHeader.setVisibility(View.GONE);
        }
    }

    private void initGame() {
        // Starts the score request first; its answer arrives later through onScoreUpdate, while
        // updatePointViews below draws whatever the worker holds now.
        updateFromNetwork();

        // Must run before the submit button or the send key can be used, because it assigns
        // txtGuess.
        initComponents();

        initUserInfo();

        updatePointViews();
    }

    private void initUserInfo() {
        // Read again because a login that just finished may have replaced the attendee read in
        // onCreate.
        currentAttendee = AttendeeApi.getInstance().getCurrentAttendee(getApplicationContext());

        // Profile img full
        RoundedImageView userProfile = (RoundedImageView) getView().findViewById(R.id.icebreakergame_userpicture);
        ImageUtil.PopulateImageView.with(getApplicationContext(), userProfile, currentAttendee.picture_big_url());

        // Uname
        TextView txtUserName = (TextView) getView().findViewById(R.id.icebreakergame_username);
        txtUserName.setText(currentAttendee.name());

        // Shows the user's own secret word, read from stored preferences, with an empty default
        // when none is stored.
        String secretCode = com.selbero.azimov.services.Sync.getPreference(getApplicationContext(), "").get("pref_secret_word", "");
        TextView txtSecretCode = (TextView) getView().findViewById(R.id.icebreakergame_my_secret);
        txtSecretCode.setText(secretCode);

    }

    private void initRulesAndPrizes() {
        initRulePrizeButtons();
        // The prizes tab is the one selected at start.
        showPrizes();
    }

    private void initRulePrizeButtons() {
        btnRules = getView().findViewById(R.id.icebreakergame_selector_rules);
        btnPrizes = getView().findViewById(R.id.icebreakergame_selector_prizes);
        txtRulesPrizesDisplay = (TextView) getView().findViewById(R.id.icebreakergame_rulestext);

        btnPrizes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrizes();
            }
        });
        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRules();
            }
        });
    }

    private void login() {
        // The loading dialog is dismissed on success, failure and cancel; only success starts the
        // game.
        final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(getActivity());
        AttendeeApi.getInstance().activate(getActivity(), null, new AttendeeApi.OnAttendeeActivatedListener() {

            @Override
            public void onAttendeeActivated(boolean profileJustCreated) {
                progressDialog.dismiss();
                // initGame touches views, so it is posted to the UI thread rather than run inside
                // the activation callback.
                Util.runOnUiThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        initGame();

                    }
                });
            }

            @Override
            public void onFail() {
                progressDialog.dismiss();
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Initialize the form and text views
     */
    private void initComponents() {

        initGlobalViews();

        enableGameView(true);

        Button btnSubmit = (Button) getView().findViewById(R.id.icebreakergame_go);

        View btnLeaderBoard = getView().findViewById(R.id.icebreakergame_buttonleaderboard);
        btnLeaderBoard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The leaderboard opens as a new fragment on top of this one.
                Navigation_Activity.addFragment(getActivity(), new IceBreakerGameLeaderBoard_Activity_Fragment());
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGuess();
            }
        });
    }

    private void submitGuess() {
        String guess = getGuessFromTextView();
        // An empty guess only sets an error on the input field and sends nothing.
        if (TextUtils.isEmpty(guess)) {
            showGuessError(getString(R.string.empty_guess));
        } else {
            // After the guess is handed to the worker, the field is cleared, any earlier error is
            // removed, and a progress dialog stays up until onGuessUpdate dismisses it.
            guessWorker.submitGuess(guess);
            clearGuessFromTextView();
            showGuessError(null);
            showGuessDialog();
        }
    }

    private void clearGuessFromTextView() {
        txtGuess.setText("");

    }

    private void showGuessDialog() {
        guessSentDialog = new ProgressDialog(getActivity());
        guessSentDialog.setMessage(getString(R.string.icebreakergame_submit_guess));
        guessSentDialog.show();
    }

    private void showGuessError(String error) {
        txtGuess.setError(error);
    }

    private void initGlobalViews() {
        txtGuess = (TextView) getView().findViewById(R.id.icebreakergame_secret_edit);
        // The keyboard's send action goes through the same submitGuess path as the button.
        txtGuess.setImeOptions(EditorInfo.IME_ACTION_SEND);
        txtGuess.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitGuess();
                    handled = true;
                }
                // Other editor actions return false, so the default handling still runs for them.
                return handled;
            }
        });
    }

    private String getGuessFromTextView() {
        String guess = "";
        View view = getView();
        // If the fragment has no view, the guess stays "" and submitGuess treats it as empty.
        if (view != null) {
            guess = txtGuess.getText().toString();
        }
        return guess;
    }

    private void updateFromNetwork() {
        scoreWorker.getScoreRankFromWeb();
    }

    private void updatePointViews() {
        updateScoreView();
        updateRankView();
    }

    private void updateRankView() {
        View view = getView();
        if (view != null) {
            TextView txtRank = (TextView) getView().findViewById(R.id.icebreakergame_userrank);
            int userRank = scoreWorker.getRank();

            String rankString = "-";

            // A negative rank shows "-"; for example, -1 shows "-" and 3 shows "3".
            if (userRank >= 0) {
                rankString = String.valueOf(userRank);
            }

            txtRank.setText(rankString);
        }
    }

    private void updateScoreView() {
        View view = getView();
        if (view != null) {
            TextView txtScore = (TextView) getView().findViewById(R.id.icebreakergame_userscore);
            int userScore = scoreWorker.getScore();

            // Integer.MIN_VALUE means no score is known yet, so the previous text is left in
            // place.
            if (userScore != Integer.MIN_VALUE) {
                String scoreString = String.valueOf(userScore);

                txtScore.setText(scoreString);
            }
        }
    }

    @Override
    public void onGuessUpdate(int points, int rank, final ErrorCode errorCode) {
        // Results that arrive while the fragment is hidden are dropped entirely, including the
        // score update and the dialog dismissal.
        if (!isVisible()) {
            return;
        }

        if (guessSentDialog != null) {
            guessSentDialog.dismiss();
        }

        // The stored score is compared before it is overwritten below, so the info message shows
        // only on a gain; for example, 10 to 15 shows it and 15 to 12 does not. The message is
        // skipped for empty_code.
        if (points > scoreWorker.getScore()) {
            Util.runOnUiThread(this, new Runnable() {

                @Override
                public void run() {
                    if (!errorCode.equals(ErrorCode.empty_code)) {
                        ViewUtil.showCroutonInfo(getActivity(), errorCode.getMessage());
                    }
                }
            });
        }

        scoreWorker.setScore(points);
        scoreWorker.setRank(rank);

        // Penalty outcomes also get a modal error dialog carrying the same message. The builder is
        // prepared here and shown on the UI thread.
        if (errorCode.isPenalty) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(errorCode.getMessage());
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Util.runOnUiThread(this, new Runnable() {

                @Override
                public void run() {
                    dialogBuilder.create().show();
                }
            });
        }
    }

    private void showPrizes() {
        btnPrizes.setSelected(true);
        btnRules.setSelected(false);

        View ruleSelectorBG = getView().findViewById(R.id.icebreakergame_selector);
        ruleSelectorBG.setVisibility(View.VISIBLE);

        // The prizes text is HTML taken from Settings and is blank when no value is configured.
        txtRulesPrizesDisplay.setText(Html.fromHtml(Settings.getString("SEMANTICS_icebreaker_prizes", "")));
    }

    private void showRules() {
        btnPrizes.setSelected(false);
        btnRules.setSelected(true);

        View ruleSelectorBG = getView().findViewById(R.id.icebreakergame_selector);
        ruleSelectorBG.setVisibility(View.VISIBLE);

        // The rules text falls back to the bundled rules string when Settings has no value.
        txtRulesPrizesDisplay.setText(Html.fromHtml(Settings.getString("SEMANTICS_icebreaker_rules",
                getString(R.string.icebreakergame_therules))));
    }

    @Override
    public void onScoreUpdate() {
        // The score worker's callback is moved to the UI thread before the score and rank views
        // are redrawn.
        Util.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                updatePointViews();

            }
        });

    }

    /**
     * Each constant pairs a Settings key with a fallback string resource and a penalty flag.
     * onGuessUpdate uses the flag to decide whether to show an error dialog.
     */
    public static enum ErrorCode {
        /**
         * Incorrect secret penalty
         */
        user_penalty("SEMANTICS_icebreaker_user_penalty_action_message", R.string.icebreakergame_incorrectsecret, true),

        /**
         * The user made a connection with another user
         */
        user_connect("SEMANTICS_icebreaker_user_connect_action_message",
                R.string.icebreakergame_congrats_secret_message, false),

        /**
         * The user wrote in her own word
         */
        user_self_guess_penalty("SEMANTICS_icebreaker_user_self_guess_penalty_action_message",
                R.string.icebreakergame_self_guess, true),

        /**
         * The user wrote an already wrote word
         */
        user_duplicate_penalty("SEMANTICS_icebreaker_user_duplicate_penalty_action_message",
                R.string.icebreakergame_duplicate_guess, true),

        /**
         * The cheating penalty
         */
        cheat_penalty("SEMANTICS_icebreaker_cheat_penalty_action_message", R.string.icebreakergame_cheating, true),

        /**
         * The empty code penalty
         */
        empty_code("", 0, true),;

        final String settingsKv;

        final int localString;

        public final boolean isPenalty;

        /**
         * The parameter is spelled settingskv, but the field it fills is settingsKv.
         */
        private ErrorCode(final String settingskv, final int localString, final boolean isPenalty) {
            this.settingsKv = settingskv;
            this.localString = localString;
            this.isPenalty = isPenalty;
        }

        /**
         * Takes the Settings value first. If that value is empty and the resource id is not 0, it
         * uses the localized string from Controller instead. A resource id of 0 means there is no
         * fallback, so the Settings value is returned unchanged.
         */
        public String getMessage() {
            String message = Settings.getString(settingsKv);

            if (TextUtils.isEmpty(message) && localString != 0) {
                message = Controller.getInstance().getString(localString);
            }

            return message;

        }
    }
}
