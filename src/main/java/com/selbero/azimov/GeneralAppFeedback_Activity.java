/*
 * Shows a feedback form for the feedback set named in the launching intent's navigation options.
 * getFragmentLayout tracks a page view, parses the options' JSON string and passes its
 * feedback_set_id integer to GeneralAppFeedback_F as an argument. When the JSON cannot be parsed
 * or lacks that key, an EmptyFragment with an explanatory message is returned instead.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.EmptyFragment;
import com.selbero.azimov.fragments.GeneralAppFeedback_F;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.util.AnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralAppFeedback_Activity extends DualPane_Activity {
    public static final String TAG = GeneralAppFeedback_Activity.class.toString();
    @Override
    public Fragment getFragmentLayout() {

    AnalyticsUtils.getInstance(getApplicationContext()).trackPageView(Model.getPid(getApplicationContext())+"/GeneralAppFeedback_Activity");
       Fragment feedbackFrag = new GeneralAppFeedback_F();

       NavigationOptions navigationOptions = (NavigationOptions)getIntent().getExtras().get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");
       Bundle myBundle = new Bundle();
       int setId;
        try {
            JSONObject jsonObj = new JSONObject(navigationOptions.getJsonString());
            setId = jsonObj.getInt("feedback_set_id");
            myBundle.putInt("feedback_set_id", setId);
            feedbackFrag.setArguments(myBundle);

        } catch (JSONException e) {

            e.printStackTrace();
           String message = "feedback_set_id not set in the database";
            // Example: options JSON {"feedback_set_id": 7} yields a form with argument 7, while {}
            // throws JSONException and ends up here.
            feedbackFrag = EmptyFragment.newInstance(message);
        }
        return feedbackFrag;
    }
}
