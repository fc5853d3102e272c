/*
 * Shows a pull-to-refresh list of the polls for one session, read from local storage through a
 * cursor loader keyed by the "stream_id" argument. A pull calls syncPolls on the shared
 * SessionLiveApi, and a bus event for the same session relaunches the loader, so the list follows
 * both user refreshes and remote updates. Submitting answers from a row stores them locally and
 * then refreshes the list. The SessionLiveWorker is handed in through setSessionLiveWorker and
 * carried across recreation in the saved state under the "worker" key, and onActivityCreated reads
 * it to decide whether to show the closed-session notice.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.PollAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.HasSessionLiveWorker;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.worker.SessionLiveWorker;

import java.util.List;

import org.json.JSONArray;

/**
 * Polls for session live
 */
public class SessionLivePolls_F extends PullToRefreshList_F implements HasSessionLiveWorker {

    private static final String WORKER = "worker";

    @Subscribe
    public void onPollsUpdated(SessionLiveApi.OnPollsUpdated event) {
        // Events for other sessions are ignored, so only a matching session id restarts the
        // loader.
        if (getSessionId().equals(event.mSessionId)) {
            launchLoader();
        }
    }

    private SessionLiveWorker sessionLiveWorker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation this restores the worker saved in onSaveInstanceState; on a first
            // creation the field keeps whatever setSessionLiveWorker assigned, and it must be set
            // before the read-only check below.
            sessionLiveWorker = (SessionLiveWorker)savedInstanceState.getSerializable(WORKER);
        }

        GATrackEvent("Open", "SessionLivePolls_F", 0);

        // set closed session message if needed
        if (sessionLiveWorker.isSessionReadOnly()) {
            getView().findViewById(R.id.layout_closed_session).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.session_live_polls;
    }

    @Override
    protected PullToRefreshBase.Mode getPullMode() {
        return PullToRefreshBase.Mode.PULL_FROM_START;
    }

    @Override
    protected RowAdapter getAdapter() {
        return new PollAdapter(getActivity(), new PollAdapter.OnPollSubmitted() {
            @Override
            public void onPollSubmitted(int pollId, List<Integer> indices) {
                // The chosen option indices are wrapped in a JSON array for storage, so answers 0
                // and 2 are stored as [0,2].
                SessionLivePolls.updateAnswers(getApplicationContext(), getSessionId(), pollId, new JSONArray(indices), false);
                refreshList();
                GATrackEvent("Submit", "SessionLivePolls", 0);
            }
        });
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.session_live_poll_empty;
    }


    @Override
    protected void refreshData(final OnFinishListener onFinishListener) {

        SessionLiveApi.getInstance().syncPolls(getActivity(), getSessionId(), onFinishListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return SessionLivePolls.getPollsBySessionId(getApplicationContext(), getSessionId());
    }

    /**
     * The session id comes from the fragment arguments under "stream_id" and is used for matching
     * bus events, querying the stored polls and syncing them.
     */
    private String getSessionId() {
        return getArguments().getString("stream_id");
    }

    @Override
    public void setSessionLiveWorker(SessionLiveWorker worker) {
        sessionLiveWorker = worker;
    }

    @Override
    protected EmptyViewAdapter getEmptyView() {
        String title = getString(R.string.list_polls_empty);
        String subTitle = getString(R.string.list_polls_empty_sub);
        return new EmptyViewAdapter(title, subTitle, R.drawable.placeholder_messages);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onActivityCreated reads back after the fragment is
        // recreated.
        outState.putSerializable(WORKER, sessionLiveWorker);
        super.onSaveInstanceState(outState);
    }
}
