package com.selbero.azimov.services;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submit the answers of a quiz
 *
 *        Terms you need to know:
 *
 *        Quiz - A quiz contains a unique ID, name and various questions for the
 *               attendee to answer
 *
 *        Quiz question - A question for the quiz taker to answer
 *
 *        Quiz option - Possible answers for a question
 */
public class SubmitQuizRequest extends XomoApiHttpSimplePostRequest {
    private String mUserName;

    private String mEmail;

    private String mPhone;

    private int[] mAnswers;

    private int mQuizId;

    private boolean mSubToMailList;

    public SubmitQuizRequest(Context context, String url,
            OnFinishListener listener, String userName, String email,
            String phone, int[] answers, int quizId, boolean subToMailList) {
        super(context, url, listener);
        mUserName = userName;
        mEmail = email;
        mPhone = phone;
        // The array is stored as given, not copied, so changes made to it before the body is built
        // appear in the request.
        mAnswers = answers;
        mQuizId = quizId;
        mSubToMailList = subToMailList;
    }

    @Override
    protected JSONObject getPostJsonObject() {

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("pid", Model.getPid(mContext));
            jObj.put("user_device", Util.deviceUniqueId(mContext));
            // A null name, email or phone removes that key, so the field is left out of the body
            // rather than sent as null.
            jObj.put("user_name", mUserName);
            jObj.put("email", mEmail);
            jObj.put("phone", mPhone);
            jObj.put("quiz_id", mQuizId);
            // The flag is sent as the number 1 or 0, not as a JSON boolean.
            jObj.put("email_subscribe", mSubToMailList ? 1 : 0);

            JSONArray answersJsonArray = new JSONArray();

            // Answers are sent in array order, one entry per element.
            for (int answer : mAnswers) {
                answersJsonArray.put(answer);
            }
            jObj.put("answers", answersJsonArray);
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding only the keys put before
            // the failure.
            Log.e(this.getClass().getSimpleName(), "getPostJsonObject", e);
        }
        return jObj;
    }

}
