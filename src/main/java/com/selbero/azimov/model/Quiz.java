package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.SubmitQuizRequest;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for a quiz
 */
public class Quiz extends DataObject {

    /**
     * Tag passed to Logger for this class's messages.
     */
    public static final String TAG = "Quiz";

    public static final String TYPE = "quiz";

    public static final String TABLE_NAME = "quiz";

    /**
     * Each of these prefixes is joined with a quiz serial to form a per-quiz preference key; for
     * serial 12 the answers key is "PREF_QUIZ_USER_ANSWERS12".
     */
    private static final String PREF_QUIZ_USER_ANSWERS = "PREF_QUIZ_USER_ANSWERS";
    private static final String PREF_QUIZ_USER_SCORE = "PREF_QUIZ_USER_SCORE";
    private static final String PREF_QUIZ_SUBMITTED = "PREF_QUIZ_SUBMITTED";
    private static final String PREF_QUIZ_FINISHED = "PREF_QUIZ_FINISHED";

    /** Short description */
    String mDescription;

    /**
     * Default constructor
     * 
     * @param serial
     */
    public Quiz(int serial) {
        super(serial);
    }

    /**
     * @return The Description
     */
    public String getDescription() {
        hydrate();
        return mDescription;
    }

    /**
     * The selected columns are read by position in onRow, so their order here must match the i++
     * reads below.
     */
    private static DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
            "SELECT q.name, q.picture_url, q.description FROM quiz q WHERE q.serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor c) throws SQLException {
            Quiz o = (Quiz) obj;
            int i = 0;
            // Reads follow the SELECT column order: name, picture_url, description.
            o.mName = SqliteDB.string(c, i++, null);
            o.mPicture_url = SqliteDB.string(c, i++, null);
            o.mDescription = SqliteDB.string(c, i++, null);

            reset();
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /** {@inheritDoc} */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Load a cursor of the quizzes
     * 
     * @param c
     * @return
     */
    public static Cursor getQuizzesCursor(Context c) {
        String sql = "SELECT serial FROM quiz ORDER BY sort_order";
        Cursor mainCursor = Database.getDB(c).query(sql, null);
        return mainCursor;
    }

    /**
     * Load a cursor loader of the quizzes
     * 
     * @param context
     * @return
     */
    public static SqlCursorLoader getQuizzesCursorLoader(Context context) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT serial AS _id, name, picture_url FROM " + TABLE_NAME
                + " ORDER BY sort_order");

        return new SqlCursorLoader(context, query);
    }

    /**
     * Indicate if we should show the correct answer immediately or not
     * 
     * @return true by default
     */
    public boolean showAnswer() {
        // Only a stored value of exactly 1 counts as true; 0 or any other number turns the option
        // off, and a missing value falls back to 1.
        return getInt("show_answer", 1) == 1;
    }

    /**
     * @return True, by default
     */
    public boolean showCurrentScore() {
        return getInt("display_score_throughout", 1) == 1;
    }

    /**
     * @return True, by default
     */
    public boolean showFinalScoreBeforeSubmit() {
        return getInt("display_score_before_submit", 1) == 1;
    }

    /**
     * @return True, by default
     */
    public boolean showScoreInPercent() {
        return getInt("display_score_percent", 1) == 1;
    }

    /**
     * How many times this quiz can be submitted
     * 
     * @return 1, by default
     */
    public int submitNumberTimes() {
        // Returns the raw stored count with a default of 1.
        return getInt("submit_number_times", 1);
    }

    /**
     * @return True, by default
     */
    public boolean reviewCorrectAnswers() {
        return getInt("review_correct_answers", 1) == 1;
    }

    /**
     * Return the submission message title
     * 
     * @return
     */
    public String getSubmissionMessageTitle() {
        return getString("submission_message_title", null);
    }

    /**
     * Return the submission message subtitle
     * 
     * @return
     */
    public String getSubmissionMessageSubtitle() {
        return getString("submission_message_subtitle", null);
    }

    /**
     * Return the submission fields
     * 
     * @return
     */
    public String getSubmissionFields() {
        return getString("submission_fields", null);
    }

    /**
     * Return the phone subtitle
     * 
     * @return
     */
    public String getSubmissionPhoneSubtitle() {
        return getString("submission_phone_subtitle", null);
    }

    /**
     * Return the submission terms and conditions
     * 
     * @return
     */
    public String getSubmissionTermsAndConditions() {
        return getString("submission_terms", null);
    }

    /**
     * Return the url to submit the quiz
     * 
     * @return
     */
    public String getSubmissionUrl() {
        return getString("submission_url", null);
    }

    /**
     * Return the submission button title, or the default one if none is set
     * 
     * @param context
     * @return
     */
    public String submitBtnTitle(Context context) {
        // Falls back to the localized resource string when the quiz row has no button title.
        return getString("submission_button_title", context.getString(R.string.quiz_finish_submit_btn));
    }

    /** ================ USER'S ANSWERS ================ **/

    /**
     * @return An array of user answered questions
     */
    public SparseIntArray loadUserAnswers(Context context) {
        // Stays null when nothing is stored or the stored text is not a JSON array; if a later
        // entry is malformed, the entries read before it are still returned.
        SparseIntArray userAnswers = null;

        Prefs pref = Prefs.getInstance(context);
        String prefKey = getPrefKeyQuizUserAnswers(serial());

        if (pref.contains(prefKey)) {
            String prefStr = pref.get(prefKey, null);

            try {
                JSONArray jsonUserAnswers = new JSONArray(prefStr);
                userAnswers = new SparseIntArray(jsonUserAnswers.length());

                // Stored format is [{"q":questionSerial,"a":answerSerial}, ...], as written by
                // saveUserAnswer.
                for (int i = 0; i < jsonUserAnswers.length(); i++) {
                    JSONObject userAnswer = jsonUserAnswers.getJSONObject(i);
                    int questionSerial = userAnswer.getInt("q");
                    int answerSerial = userAnswer.getInt("a");
                    // A question serial that appears twice is overwritten, so the last stored
                    // answer for it wins.
                    userAnswers.put(questionSerial, answerSerial);
                }
            } catch (JSONException e) {
                Logger.e(context, TAG, "Error loading user's answers", e);
            }
        }

        return userAnswers;
    }

    /**
     * Store the user's answer to a quiz question and return the user's updated
     * score
     * 
     * @param context
     * @param quizSerial
     * @param questionSerial
     * @param answerSerial
     * @param isCorrectAnswer
     * @return The user's current score
     */
    public static Pair<Integer, Integer> saveUserAnswer(Context context, int quizSerial,
            int questionSerial, int answerSerial, boolean isCorrectAnswer) {
        // Stays null if the stored answers cannot be parsed as JSON.
        Pair<Integer, Integer> score = null;
        Prefs pref = Prefs.getInstance(context);

        // Store the answer
        final String prefKey = getPrefKeyQuizUserAnswers(quizSerial);
        final String prefStr;
        if (pref.contains(prefKey)) {
            prefStr = pref.get(prefKey, null);
        } else {
            // Start from an empty array the first time this quiz is answered.
            prefStr = "[]";
        }
        try {
            JSONArray jsonUserAnswers = new JSONArray(prefStr);
            JSONObject answer = new JSONObject();
            answer.put("q", questionSerial);
            answer.put("a", answerSerial);
            // Each call appends, so answering the same question again adds a second entry and is
            // counted again in the score below.
            jsonUserAnswers.put(answer);
            pref.put(prefKey, jsonUserAnswers.toString());

            // Calculate the score
            final String prefScoreKey = getPrefKeyQuizUserScore(quizSerial);
            final String[] scoreSplit;
            // The score is stored as "correct/answered"; "3/5" means 3 correct of 5 answered, and
            // "0/0" is the starting value.
            scoreSplit = pref.get(prefScoreKey, "0/0").split("/");
            int nbCorrectAnswers = Integer.parseInt(scoreSplit[0]);
            int totalAnsweredAnswers = Integer.parseInt(scoreSplit[1]);
            if (isCorrectAnswer) {
                nbCorrectAnswers++;
            }
            totalAnsweredAnswers++;

            // pair is (nbCorrectAnswers, totalAnsweredAnswers)
            score = Pair.create(nbCorrectAnswers, totalAnsweredAnswers);

            // The answers array is saved before the score, so both keys change on every successful
            // call.
            pref.put(prefScoreKey, nbCorrectAnswers + "/" + totalAnsweredAnswers);
        } catch (JSONException e) {
            Logger.e(context, TAG, "Error saving user's answer", e);
        }

        return score;
    }

    private static String getPrefKeyQuizUserAnswers(int serial) {
        return PREF_QUIZ_USER_ANSWERS + serial;
    }

    private static String getPrefKeyQuizUserScore(int serial) {
        return PREF_QUIZ_USER_SCORE + serial;
    }

    /** ================ USER'S SCORE ================ **/

    /**
     * 
     * Get user's score for a quiz
     * 
     * @param context
     * @param serial The int of the quiz you're looking to score
     * @return The user's score,
     *         if they haven't answered any question return null
     */
    public static Pair<Integer, Integer> getUserScore(Context context, int serial) {
        // A bare Quiz is enough here because the score comes only from preferences keyed by
        // serial; nothing is read from the database.
        Quiz quiz = new Quiz(serial);
        return quiz.getUserScore(context);
    }

    /**
     * Get the user's current score
     * 
     * @param context
     * @return
     */
    public Pair<Integer, Integer> getUserScore(Context context) {
        Pair<Integer, Integer> score = null;
        Prefs pref = Prefs.getInstance(context);

        String prefKey = getPrefKeyQuizUserScore(serial());

        // The result is null when no answer has been stored since the last reset.
        if (pref.contains(prefKey)) {
            String prefStr = pref.get(prefKey, null);
            final String[] scoreSplit;
            scoreSplit = prefStr.split("/");
            int nbCorrectAnswers = Integer.parseInt(scoreSplit[0]);
            int totalAnsweredAnswers = Integer.parseInt(scoreSplit[1]);
            score = Pair.create(nbCorrectAnswers, totalAnsweredAnswers);
        }

        return score;
    }

    /**
     * Return the user's message
     * 
     * @param scoreInPercent
     * @return
     */
    public String getScoreMessage(int scoreInPercent) {
        String message = null;
        // score_message is a JSON object whose keys are inclusive percent ranges "min-max", e.g.
        // {"0-49":"...","50-100":"..."}. The first key in iteration order that contains the score
        // wins, so ranges should not overlap. The result is null when no range matches or the JSON
        // is invalid.
        String scoreMessagesStr = getString("score_message");
        JSONObject scoreMessagesJson;
        try {
            scoreMessagesJson = new JSONObject(scoreMessagesStr);
            Iterator<String> iterator = scoreMessagesJson.keys();
            while (iterator.hasNext()) {
                String range = String.valueOf(iterator.next());
                String[] split = range.split("-");
                int min = Integer.parseInt(split[0]);
                int max = Integer.parseInt(split[1]);
                // key in the form of "min-max"
                if (min <= scoreInPercent && scoreInPercent <= max) {
                    message = scoreMessagesJson.getString(range);
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error loading user's answers", e);
        }

        return message;
    }

    /**
     * Returns the email subscription message.
     * 
     * @return The message.
     */
    public String getEmailSubscriptionMsg() {
        return getString("add_to_mailing_list");
    }

    /**
     * Format the score as a String
     * 
     * @param context
     * @param scoreInNbCorrectAnswers
     * @param showAsPercent
     * @return
     */
    public String formatScore(Context context, Pair<Integer, Integer> scoreInNbCorrectAnswers,
            boolean showAsPercent) {
        String scoreStr = null;

        // The percent form needs the question count from the database; the other form shows only
        // the number of correct answers.
        if (showAsPercent) {
            int scoreInPercent = getScoreInPercent(context, scoreInNbCorrectAnswers);
            scoreStr = context.getString(R.string.quiz_score_percent, scoreInPercent);
        } else {
            // Only the correct count is passed to the format; the answered total is not shown.
            scoreStr = context.getString(R.string.quiz_score_of, scoreInNbCorrectAnswers.first);
        }

        return scoreStr;
    }

    /**
     * Reset the user's progress in the quiz
     * 
     * @param context
     */
    public void resetUserProgress(Context context) {
        Prefs prefs = Prefs.getInstance(context);
        final String prefKey1 = getPrefKeyQuizUserAnswers(serial());
        // Only the answers and score are cleared; the submitted and finished counters survive a
        // reset.
        prefs.remove(prefKey1);
        final String prefKey2 = getPrefKeyQuizUserScore(serial());
        prefs.remove(prefKey2);
    }

    /**
     * Format the user's current score in percent
     * 
     * @param context
     * @return
     */
    public String getScoreInPercent(Context context) {

        // getUserScore returns null before any answer is stored, so this needs a stored score.
        return formatScore(context, getUserScore(context), true);
    }

    /**
     * Unanswered questions count as correct; only wrong answers lower the score. With 10
     * questions, 5 answered and 3 correct, there are 2 wrong, so (10 - 2) / 10 * 100 = 80.
     */
    public int getScoreInPercent(Context context, Pair<Integer, Integer> quizScore) {
        int nbCorrectAnswers = quizScore.first;
        int nbTotaltAnswers = quizScore.second;
        int nbIncorrectAnswers = nbTotaltAnswers - nbCorrectAnswers;

        int scoreInPercent = 0;
        int totalNbQuestions = QuizQuestion.getNbTotalQuestions(context, serial());
        // The float casts keep the division from truncating to 0. With no questions and no wrong
        // answers, 0/0 gives NaN, and Math.round returns 0.
        scoreInPercent = Math.round(
                (float) (totalNbQuestions - nbIncorrectAnswers) / (float) (totalNbQuestions) * 100);

        return scoreInPercent;
    }

    /** ================ QUIZ SUBMISSION ================ **/

    private String getPrefKeyIsQuizSubmitted() {
        // This key holds a submission count, not a boolean flag.
        return PREF_QUIZ_SUBMITTED + serial();
    }

    /**
     * @param context
     * @return true if the quiz was submitted at least once
     */
    public boolean isQuizSubmitted(Context context) {
        return nbTimesQuizSubmitted(context) > 0;
    }

    public int nbTimesQuizSubmitted(Context context) {
        Prefs prefs = Prefs.getInstance(context);

        return prefs.get(getPrefKeyIsQuizSubmitted(), 0);
    }

    private void setQuizSubmitted(Context context) {
        int nbTimesQuizSubmitted = nbTimesQuizSubmitted(context);
        // Called only after a successful submission, so the count reflects accepted submits that
        // can be compared with submitNumberTimes.
        nbTimesQuizSubmitted++;
        Prefs.getInstance(context).put(getPrefKeyIsQuizSubmitted(), nbTimesQuizSubmitted);
    }

    public int nbTimesQuizFinished(Context context) {
        Prefs prefs = Prefs.getInstance(context);

        // The finished count uses a separate key from the submitted count and is raised only by
        // increNbTimesQuizFinished.
        return prefs.get(PREF_QUIZ_FINISHED + serial(), 0);
    }

    public void increNbTimesQuizFinished(Context context) {
        int nbTimesQuizFinished = nbTimesQuizFinished(context);
        nbTimesQuizFinished++;

        Prefs.getInstance(context).put(PREF_QUIZ_FINISHED + serial(), nbTimesQuizFinished);
    }

    /** ================ REVIEW ================ **/

    /**
     * Return a cursor loader to load the quiz review
     * 
     * @param context
     * @param userAnswers
     * @return
     */
    public SqlCursorLoader getReviewAnswersCursorLoader(Context context,
            SparseIntArray userAnswers) {
        // Serials are ints, so the lists hold only digits and commas. An empty answer set gives
        // "IN ()", which SQLite accepts and which matches no rows.
        StringBuilder sbQuestionSerialsIn = new StringBuilder();
        StringBuilder sbAnswersSerialsIn = new StringBuilder();
        for (int i = 0; i < userAnswers.size(); i++) {
            if (sbQuestionSerialsIn.length() > 0) {
                sbQuestionSerialsIn.append(",");
            }
            sbQuestionSerialsIn.append(userAnswers.keyAt(i));

            if (sbAnswersSerialsIn.length() > 0) {
                sbAnswersSerialsIn.append(",");
            }
            sbAnswersSerialsIn.append(userAnswers.valueAt(i));
        }

        SqlQuery query = new SqlQuery();
        // Show the incorrect answer above the correct one
        query.sqlAppend("SELECT qa.serial AS _id, qa.name, qa.correct, qq.serial, qq.name FROM quiz_answer qa "
                + " JOIN quiz_question qq ON qq.serial = qa.quiz_question_ref AND qq.quiz_ref = ?"
                + " AND qq.serial IN (" + sbQuestionSerialsIn + ")"
                + " WHERE qa.correct = 1 OR qa.serial IN (" + sbAnswersSerialsIn + ")"
                + "  ORDER BY qq.sort_order, qa.correct");
        // Binds the ? in the join to this quiz's serial.
        query.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(context, query);
    }

    /** {@inheritDoc} */
    @Override
    public String getTwitterMessage(Context context) {

        // Share texts may contain "{:score:}", which is replaced with the current score.
        return replaceScoreInShareText(context, super.getTwitterMessage(context));
    }

    /** {@inheritDoc} */
    @Override
    public String getEmailSubject(Context context) {

        return replaceScoreInShareText(context, super.getEmailSubject(context));
    }

    /** {@inheritDoc} */
    @Override
    public String getEmailMessage(Context context) {

        return replaceScoreInShareText(context, super.getEmailMessage(context));
    }

    /** {@inheritDoc} */
    @Override
    public String getFacebookMessage(Context context) {

        return replaceScoreInShareText(context, super.getFacebookMessage(context));
    }

    /** {@inheritDoc} */
    @Override
    public String getFacebookLink(Context context) {
        return replaceScoreInShareText(context, super.getFacebookLink(context));
    }

    private String replaceScoreInShareText(Context context, String shareString) {
        final Pair<Integer, Integer> storedScore = getUserScore(context);
        // Before any answer is stored, use the starting score of "0/0".
        final Pair<Integer, Integer> score = storedScore != null ? storedScore
                : Pair.create(0, 0);
        // The score is formatted as a percent or a count, following display_score_percent.
        final String scoreStr = formatScore(context, score, showScoreInPercent());

        // String.replace substitutes every occurrence of the placeholder.
        return shareString.replace("{:score:}", scoreStr);
    }

    /**
     * Submit the user's answers to the submission url, if there is one
     * 
     * @param context
     * @param onFinishListener
     * @param name Users name
     * @param email Users email
     * @param phone Users phone number
     * @param subscribe Subscribe the user to the mailing list
     */
    public void submitQuiz(final Context context, final OnFinishListener onFinishListener,
            String name, String email, String phone, boolean subscribe) {
        // Without a submission URL, nothing is queued and the listener gets false immediately.
        final String submissionUrl = getSubmissionUrl();

        if (!TextUtils.isEmpty(submissionUrl)) {
            // This needs stored answers, because loadUserAnswers returns null when none exist.
            final SparseIntArray userAnswers = loadUserAnswers(context);
            // Only answer serials are sent, ordered by ascending question serial as SparseIntArray
            // keeps its keys sorted.
            int[] answers = new int[userAnswers.size()];
            for (int i = 0; i < userAnswers.size(); i++) {
                answers[i] = userAnswers.valueAt(i);
            }
            // Wrap the onFinish listener
            OnFinishListener wrappedOnFinishListener = new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (success) {
                        setQuizSubmitted(context);
                    }
                    onFinishListener.onFinish(success);
                }
            };
            SubmitQuizRequest request = new SubmitQuizRequest(context, submissionUrl,
                    wrappedOnFinishListener, name, email, phone, answers, serial(), subscribe);
            HttpQueue.addTask(request);
        } else {
            // The callback runs synchronously on the calling thread in this branch.
            onFinishListener.onFinish(false);
        }
    }

}
