/*
 * Shows a bar holding one button that exports every note through NoteFavorites, using the activity
 * current at click time.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.NoteFavorites;

/**
 * Fragment for displaying the export all notes bar
 *
 */
public class ExportAllNotes_F extends Azimov_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container; initDataset later finds the export button
        // inside this view, so it relies on onCreateView having run first.
        View fragmentView = inflater.inflate(R.layout.fragment_export_all_notes_bar, container, false);

        return fragmentView;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        Button exportAllNotesBtn = (Button) getView().findViewById(R.id.export_all_notes_btn);
        exportAllNotesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteFavorites.exportAllNotes(getActivity());
            }
        });
    }
}
