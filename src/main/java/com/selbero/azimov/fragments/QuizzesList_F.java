/*
 * Lists quizzes through a QuizAdapter fed by a cursor loader. initDataset sets the tracked page
 * path (pid plus "/Quizzes"), attaches the adapter and starts loader LOADER_ADAPTER.
 * onLoadFinished swaps the cursor in, and onLoaderReset clears it.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selbero.azimov.adapter.QuizAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;

/**
 * The list of quizzes. A row opens the quiz details.
 */
public class QuizzesList_F extends AzimovList_F {

    private QuizAdapter mAdapter;

    @Override
    protected void initDataset() {
        // With the pid "p", for example, the tracked path is "p/Quizzes".
        mGAPageUri = Model.getPid(getActivity()) + "/Quizzes";
        mGATrackPage = true;
        mAdapter = new QuizAdapter(getActivity());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return Quiz.getQuizzesCursorLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // The adapter holds the new cursor before the base class handles the finished load.
        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
