/*
 * Shows a single message as a whole screen. newInstance stores the text in the fragment arguments,
 * and onCreateView inflates empty_message and puts that text into its title view.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Shows only a message, in place of a screen that cannot be built.
 */
public class EmptyFragment extends Azimov_F {

    private static final String KEY_MESSAGE = "message";

    /**
     * The text goes into the arguments rather than a field because arguments come back when the
     * framework recreates the fragment.
     */
    public static EmptyFragment newInstance(String message) {
        EmptyFragment fragment = new EmptyFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the framework, which adds the returned view itself.
        View view = inflater.inflate(R.layout.empty_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(KEY_MESSAGE));
        return view;
    }
}
