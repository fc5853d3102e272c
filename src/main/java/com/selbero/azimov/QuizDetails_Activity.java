/*
 * Runs one quiz inside a single container, swapping fragments for the start page, each question,
 * the submission page, the finish page and the answer review. On first creation it takes the quiz
 * serial from a deep link or an intent extra, loads the question serials and four display flags,
 * and shows the start page; saved instance state carries these fields across recreation. Fragments
 * move the flow forward by posting the nested Otto events, which reach the handlers only between
 * onResume and onPause. Each handler builds a fragment whose arguments come from the shared fields
 * and replaces the container's content.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.Azimov_F;
import com.selbero.azimov.fragments.QuizFinish_F;
import com.selbero.azimov.fragments.QuizQuestion_F;
import com.selbero.azimov.fragments.QuizReviewAnswers_F;
import com.selbero.azimov.fragments.QuizStart_F;
import com.selbero.azimov.fragments.QuizSubmission_F;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.QuizQuestion;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Logger;

public class QuizDetails_Activity extends Azimov_Activity {
    
    /**
     * Intent Extras
     */
    public static final String EXTRA_INTENT_QUIZ_SERIAL = "EXTRA_INTENT_QUIZ_SERIAL";
    /**
     * The extras below are reused as fragment argument keys, so the fragments must read these
     * exact strings.
     */
    public static final String EXTRA_INTENT_QUIZ_QUESTION_SERIAL = "EXTRA_INTENT_QUIZ_QUESTION_SERIAL";
    public static final String EXTRA_INTENT_QUIZ_QUESTION_INDEX = "EXTRA_INTENT_QUIZ_QUESTION_INDEX";
    public static final String EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT = "EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT";
    public static final String EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT = "EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT";
    
    /**
     * Saved Instance States
     */
    private static final String SAVED_STATE_QUIZ_SERIAL = "SAVED_STATE_QUIZ_SERIAL";
    private static final String SAVED_STATE_QUIZ_SHOW_ANSWER = "SAVED_STATE_QUIZ_SHOW_ANSWER";
    private static final String SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE = "SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE";
    private static final String SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT = "SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT";
    private static final String SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT = "SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT";
    /**
     * The saved-state key text differs from its constant name; a restore only works if saving and
     * restoring use this same constant.
     */
    private static final String SAVED_STATE_QUIZ_QUESTION_SERIALS = "SAVE_STATE_QUIZ_QUESTION_SERIALS";
    
    /**
     * Member attributes
     */
    private int mQuizSerial;
    /**
     * Question serials in quiz order; a question's position in this array is the index passed
     * between fragments and events.
     */
    private int[] mQuizQuestionSerials;
    private boolean mShowAnswer;
    private boolean mShowCurrentScore;
    private boolean mShowScoreInPercent;
    private boolean mShowFinalScoreBeforeSubmit;
    
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        
        // On recreation the fields come back in onRestoreInstanceState and the existing fragment
        // is restored by the framework, so nothing is added here.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentTransaction();
            
            // check if opened from deep link
            Uri deepLink = getIntent().getData();
            if (deepLink != null) {
                // A deep link must carry a non-empty "serial" query parameter, or creation fails
                // with the exception below. A non-numeric value is logged and the activity
                // finishes without opening a quiz.
                String serialString = deepLink.getQueryParameter("serial");
                if (TextUtils.isEmpty(serialString)) {
                    IllegalArgumentException e = new IllegalArgumentException("Incorrect deeplink: " + deepLink.toString());
                    Logger.e(this, "Azimov_Activity", "Error parsing deeplink", e);
                    throw e;
                }
                try {
                    mQuizSerial = Integer.parseInt(serialString);
                } catch (NumberFormatException e) {
                    Logger.e(this, "Azimov_Activity", "Error parsing deeplink", e);
                    finish();
                    return;
                }
            } else {
                // With no deep link and no extra, the serial defaults to 0.
                mQuizSerial = getIntent().getIntExtra(EXTRA_INTENT_QUIZ_SERIAL, 0);
            }
            
            // fetch all the questions first
            mQuizQuestionSerials = QuizQuestion.getQuizQuestionSerials(this, mQuizSerial);
            
            // load persisted data before creating new fragment
            Quiz quiz = new Quiz(mQuizSerial);
            mShowAnswer = quiz.showAnswer();
            mShowCurrentScore = quiz.showCurrentScore();
            mShowScoreInPercent = quiz.showScoreInPercent();
            mShowFinalScoreBeforeSubmit = quiz.showFinalScoreBeforeSubmit();
            
            // The start fragment is built after the questions and flags are loaded, because its
            // arguments read the question count.
            Fragment fragment = getNewInstanceQuizStartFragment();
            ft.add(R.id.layout, fragment);
            ft.commit();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so events posted while the activity is
        // paused are not handled here.
        BusProvider.getInstance().register(this);
    }
    
    @Override
    public void onPause() {
        try {
            // Otto throws IllegalArgumentException when the object is not registered, for example
            // if a pause comes without a matching resume; that case is ignored.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            // no op
        }
        super.onPause();
    }
    
    public static void launchActivity(Context context, final int quizSerial) {
        Intent intent = new Intent(context, QuizDetails_Activity.class);
        intent.putExtra(QuizDetails_Activity.EXTRA_INTENT_QUIZ_SERIAL, quizSerial);
        // The calling activity's top-level index is forwarded only when the caller is an
        // Azimov_Activity; plain contexts send the quiz serial alone.
        if (context instanceof Azimov_Activity) {
            intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", ((Azimov_Activity) context).getTopLevelIndex());
        }
        context.startActivity(intent);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(SAVED_STATE_QUIZ_SERIAL, mQuizSerial);
        savedInstanceState.putIntArray(SAVED_STATE_QUIZ_QUESTION_SERIALS, mQuizQuestionSerials);
        savedInstanceState.putBoolean(SAVED_STATE_QUIZ_SHOW_ANSWER, mShowAnswer);
        savedInstanceState.putBoolean(SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE, mShowCurrentScore);
        savedInstanceState.putBoolean(SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        savedInstanceState.putBoolean(SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT, mShowFinalScoreBeforeSubmit);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mQuizSerial = savedInstanceState.getInt(SAVED_STATE_QUIZ_SERIAL);
        mQuizQuestionSerials = savedInstanceState.getIntArray(SAVED_STATE_QUIZ_QUESTION_SERIALS);
        mShowAnswer = savedInstanceState.getBoolean(SAVED_STATE_QUIZ_SHOW_ANSWER);
        mShowCurrentScore = savedInstanceState.getBoolean(SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE);
        mShowScoreInPercent = savedInstanceState.getBoolean(SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT);
        mShowFinalScoreBeforeSubmit = savedInstanceState.getBoolean(SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * EVENT HANDLERS
     */
    @Subscribe
    public void onNextQuestion(OnNextQuizQuestion event) {
        FragmentTransaction ft = getFragmentTransaction();
        // Opens the question after the one in the event; for example an event with index -1 opens
        // question 0, and one with index 2 opens question 3. The event index must be below the
        // question count minus one, or the array lookup in the builder throws.
        QuizQuestion_F fragment = getNewInstanceQuizQuestionFragment(event.currentQuizIndex + 1);
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }
    
    private QuizStart_F getNewInstanceQuizStartFragment() {
        QuizStart_F fragment = new QuizStart_F();
        
        Quiz quiz = new Quiz(mQuizSerial);
        SparseIntArray mapQuestionSerialToAnswerChoice = quiz.loadUserAnswers(this);
        
        // The index is the number of saved answers minus one, or -1 when loadUserAnswers returns
        // null; for example 3 saved answers give index 2.
        int indexQuestion = -1;
        if (mapQuestionSerialToAnswerChoice != null) {
            indexQuestion = mapQuestionSerialToAnswerChoice.size() - 1;
        }
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_INDEX, indexQuestion);
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    private QuizQuestion_F getNewInstanceQuizQuestionFragment(int indexQuestion) {
        QuizQuestion_F fragment = new QuizQuestion_F();
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        // indexQuestion must lie between 0 and the question count minus one, otherwise this lookup
        // throws ArrayIndexOutOfBoundsException.
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_SERIAL, mQuizQuestionSerials[indexQuestion]);
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_INDEX, indexQuestion);
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        // These two keys are literal strings with no constant in this class, so the receiving
        // fragment must use the same text.
        args.putBoolean("EXTRA_INTENT_QUIZ_SHOW_ANSWER", mShowAnswer);
        args.putBoolean("EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE", mShowCurrentScore);
        args.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        
        fragment.setArguments(args);
        
        return fragment;
    }
    
    private QuizFinish_F getNewInstanceQuizFinishFragment() {
        QuizFinish_F fragment = new QuizFinish_F();
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        args.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    private QuizSubmission_F getNewInstanceQuizSubmissionFragment() {
        QuizSubmission_F fragment = new QuizSubmission_F();
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        args.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        args.putBoolean("EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE", mShowCurrentScore);
        args.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    private QuizReviewAnswers_F getNewInstanceQuizReviewAnswersFragment() {
        QuizReviewAnswers_F fragment = new QuizReviewAnswers_F();
        
        Bundle args = new Bundle();
        args.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Subscribe
    public void onFinishQuiz(OnFinishQuiz event) {
        FragmentTransaction ft = getFragmentTransaction();
        Azimov_F fragment;
        
        // The finish page comes first when the quiz shows the final score before submitting, or
        // when the stored quiz is already submitted; otherwise the submission page is shown.
        if (mShowFinalScoreBeforeSubmit || (new Quiz(mQuizSerial).isQuizSubmitted(this))) {
            fragment = getNewInstanceQuizFinishFragment();
        } else {
            fragment = getNewInstanceQuizSubmissionFragment();
        }
        
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }
    
    @Subscribe
    public void onReviewAnswers(OnReviewAnswers event) {
        FragmentTransaction ft = getFragmentTransaction();
        Fragment fragment = getNewInstanceQuizReviewAnswersFragment();
        ft.replace(R.id.layout, fragment);
        // Added to the back stack so Back returns to the fragment that was showing before the
        // review.
        ft.addToBackStack(null);
        ft.commit();
    }
    
    @Subscribe
    public void OnSubmitQuiz(OnSubmitQuiz event) {
        FragmentTransaction ft = getFragmentTransaction();
        Fragment fragment = getNewInstanceQuizSubmissionFragment();
        ft.replace(R.id.layout, fragment);
        // Only when the finish page was shown before submitting is this step put on the back
        // stack, so Back from the submission page goes back to the finish page.
        if (mShowFinalScoreBeforeSubmit) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }
    
    @Subscribe
    public void OnQuizSubmitted(OnQuizSubmitted event) {
        // quiz has been submitted, show the finish page
        FragmentTransaction ft = getFragmentTransaction();
        // No back stack entry, so Back from the finish page does not return to the submission
        // page.
        Fragment fragment = getNewInstanceQuizFinishFragment();
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }
    
    @Subscribe
    public void OnRetryQuiz(OnRetryQuiz event) {
        Quiz quiz = new Quiz(mQuizSerial);
        // Progress is reset before the restart so that the new instance reads the cleared answers
        // when it builds its start page.
        quiz.resetUserProgress(this);
        
        // restart activity
        Intent intent = getIntent();
        finish();
        // The same intent is reused, so the new instance keeps the original deep link or serial
        // extra and runs the first-creation path again.
        startActivity(intent);
    }
    
    /*
     * Otto Events
     */
    public static class OnNextQuizQuestion {
        public int currentQuizIndex;
        
        /**
         * The value stored is used as a question index by onNextQuestion.
         */
        public OnNextQuizQuestion(int currentQuizQuestionSerial) {
            currentQuizIndex = currentQuizQuestionSerial;
        }
    }
    
    public static class OnQuizSubmitted {}
    
    public static class OnFinishQuiz {}
    
    public static class OnReviewAnswers {}
    
    public static class OnSubmitQuiz {}
    
    public static class OnRetryQuiz {}
    
}
