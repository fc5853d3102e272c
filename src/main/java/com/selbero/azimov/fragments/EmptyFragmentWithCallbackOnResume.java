package com.selbero.azimov.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A fragment without view. Its host, which must implement OnFragmentAttachedListener, is told on
 * each resume, when fragment transactions can be committed again.
 */
public class EmptyFragmentWithCallbackOnResume extends Fragment {

    public interface OnFragmentAttachedListener {
        void OnFragmentAttached();
    }

    private OnFragmentAttachedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnFragmentAttachedListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.OnFragmentAttached();
    }
}
