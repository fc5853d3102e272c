/*
 * Builds a feedback screen entirely in code: a ScrollView holding a FeedbackViewGroup loaded for
 * the current pid and the set id from the arguments, followed by Cancel and Submit buttons.
 * onCreate reads the set id, onCreateView builds the views, and initDataset attaches the button
 * listeners, so that order is required. Both buttons finish the host activity; the Submit listener
 * itself only shows a thanks toast first.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.FeedbackViewGroup;

public class GeneralAppFeedback_F extends Azimov_F {


    private Context mContext;
    private Button mSubmit, mCancel;
    private int mSetId;

    public GeneralAppFeedback_F(){
    }

    @Override
    public void  onCreate(Bundle bundle){
        super.onCreate(bundle);
        // The application context is used to create the plain views built in onCreateView.
        mContext = getApplicationContext();
        // Arguments must be supplied; a missing "feedback_set_id" key reads as 0.
        mSetId = getArguments().getInt("feedback_set_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ScrollView myScroll = new ScrollView(mContext);
        LinearLayout baseLayout = new LinearLayout(mContext);
        baseLayout.setOrientation(LinearLayout.VERTICAL);


        final FeedbackViewGroup feedbackViewGroup = new FeedbackViewGroup(getActivity(), 0);
        // The feedback group is loaded with the current pid and the set id taken from the
        // arguments.
        feedbackViewGroup.initDataSet(Model.getPid(getActivity()), mSetId);

        // The same 10 dp value, converted by Util.dpToPixel, pads all four sides.
        int padding = Util.dpToPixel(getApplicationContext(),10);

        baseLayout.setPadding(padding, padding, padding, padding);

        mCancel = new Button(mContext);
        mCancel.setText(R.string.cancel);
        mSubmit = new Button(mContext);
        mSubmit.setText(R.string.submit);

        LinearLayout buttonHolder = new LinearLayout(mContext);
        buttonHolder.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonHolder.addView(mCancel);
        buttonHolder.addView(mSubmit);

        baseLayout.addView(feedbackViewGroup);
        baseLayout.addView(buttonHolder);
        myScroll.addView(baseLayout);

        return myScroll;
    }

    /**
     * Relies on onCreateView having created mCancel and mSubmit, or setting the listeners fails.
     */
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        final View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        };

        final View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toast is centred on screen before the activity closes.
                Toast myToast = Toast.makeText(mContext, R.string.toast_thanks_filling_survey, Toast.LENGTH_SHORT);
                myToast.setGravity(Gravity.CENTER, 0, 0);
                myToast.show();

                getActivity().finish();

            }
        };

        mCancel.setOnClickListener(dismissListener);
        mSubmit.setOnClickListener(submitListener);

    }


}
