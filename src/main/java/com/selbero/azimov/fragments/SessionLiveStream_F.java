/*
 * Shows the messages of a live session in a pull-to-refresh list, in one of two modes: the full
 * message list, or a single parent message with its replies beneath it. Data reaches the list
 * through loader 0. syncMessages asks the SessionLiveWorker to sync and then restarts the loader
 * on the UI thread, onCreateLoader picks the query for the current mode, and onLoadFinished passes
 * the cursor to showMainThread or showSubThread. mParentMessage is the shared state that selects
 * the mode: tapping a message or its reply control sets it, and a back press clears it. While the
 * fragment is resumed, a one-thread scheduled executor repeats the sync, and bus events can pause
 * or resume it. A worker must be set through setSessionLiveWorker, or restored from saved state,
 * before the view is created, because onViewCreated and the loader call it straight away.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.ThreadMessageAdapter;
import com.selbero.azimov.interfaces.HasSessionLiveWorker;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.SessionLiveMessage;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.DisableableViewPager;
import com.selbero.azimov.view.SlidingUpPanelLayoutFix;
import com.selbero.azimov.worker.SessionLiveWorker;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A list view displaying messages file for a particular session
 * 
 * 
 */
public class SessionLiveStream_F extends Azimov_F implements
        LoaderManager.LoaderCallbacks<Cursor>, OnBackPressListener, HasSessionLiveWorker {
    private static final String TAG = SessionLiveStream_F.class.toString();

    /**
     * Bundle key for the timer flag written in onSaveInstanceState; the value stored there is the
     * result of isMessageTimerShutdown().
     */
    private static final String TIMER_STATE = "timer_state";

    /**
     * Bundle key under which onSaveInstanceState stores the worker and onCreateView reads it back
     * after recreation.
     */
    private static final String WORKER = "worker";

    /**
     * Bundle key for the selected parent message, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String PARENT = "parent";

    /**
     * Analytics page path built in onViewCreated; while it is null or empty, GATrackEvent sends
     * nothing.
     */
    private String mGAPageUri;

    private View mProgressContainer;

    private View mListContainer;

    /**
     * Records which of the list container and the progress container is visible, so setListShown
     * can return early on repeated calls.
     */
    private boolean mListShown;

    public PullToRefreshListView mList;

    /**
     * True while the list holds the merged parent-plus-replies adapter; both show methods compare
     * it with the mode to decide whether to rebuild the adapter or only swap its cursor.
     */
    private boolean mShowingNestedMessages;

    /**
     * Cursor adapter for the current mode; in reply mode it sits inside mMainAdapter as the block
     * after the parent and count rows.
     */
    private ThreadMessageAdapter mAdapter;

    /**
     * Selected parent message. Null means the main list is shown and sends are top-level; non-null
     * means its replies are shown and new messages are sent as replies to it.
     */
    private SessionLiveMessage mParentMessage;

    /**
     * Created only by initReplyNumView, so it exists only after the nested adapter has been built
     * at least once.
     */
    private TextView mTxtNumReplies;

    /**
     * Adapter actually attached to the list, kept so onStart can reattach it without waiting for a
     * new load; null until the first load finishes.
     */
    private ListAdapter mMainAdapter;

    /**
     * Set by sendMessage; the next load scrolls to row 0 in the main list or to the last row in a
     * reply list, then clears it.
     */
    private boolean mScrollToNewMessage;

    /**
     * Whether syncing should be running while resumed; it starts true, so the first onResume
     * starts the timer.
     */
    private boolean timerRunning = true;

    /**
     * Null whenever syncing is stopped; replaced by a new executor on each start.
     */
    private ScheduledThreadPoolExecutor messageSyncTimer;

    private SessionLiveWorker sessionLiveWorker;

    /**
     * Lets a row's reply control open that row's replies by its list position.
     */
    public interface ReplyCallback {
        public void onReplyClick(final int position);
    }

    /**
     * Sets whether the list is shown and optionally animate the transition
     * 
     * @param shown
     * @param animate
     */
    public void setListShown(boolean shown, boolean animate) {
        // The early return stops animations from replaying when the state does not change.
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list container's space in the layout while the
            // progress view shows.
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets whether the list is shown
     * 
     * @param shown
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Sets whether the list is shown without an animation
     * 
     * @param shown
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void onPause() {
        // stopMessageSyncing clears timerRunning, so the earlier value is saved and put back.
        // onResume then restarts the timer only if it ran before the pause, and stays stopped if a
        // bus event had paused it.
        boolean wasRunning = timerRunning;
        stopMessageSyncing();
        timerRunning = wasRunning;
        super.onPause();
    }

    /**
     * shutdownNow cancels the repeating task and interrupts a sync in progress, and purge drops
     * cancelled tasks from the queue. Nulling the field makes isMessageTimerShutdown report true,
     * so the next start builds a fresh executor. With no timer, nothing happens and timerRunning
     * is left unchanged.
     */
    private void stopMessageSyncing() {
        if (messageSyncTimer != null) {
            timerRunning = false;
            messageSyncTimer.shutdownNow();
            messageSyncTimer.purge();
            messageSyncTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        wrapSlidingListener();
        if (timerRunning) {
            startMessageSyncing();
        }
    }

    /**
     * True when no executor exists or it is shutting down or shut down; an executor in those
     * states accepts no new tasks, so a new one is needed.
     */
    private boolean isMessageTimerShutdown() {
        return messageSyncTimer == null || messageSyncTimer.isTerminating()
                || messageSyncTimer.isShutdown();
    }

    private void startMessageSyncing() {
        // Starts only when no live timer exists, so repeated calls from onResume and from bus
        // events never stack a second timer.
        if (isMessageTimerShutdown()) {
            timerRunning = true;
            messageSyncTimer = new ScheduledThreadPoolExecutor(1);
            // The first run waits one full period; a frequency of 5000 runs syncMessages at 5 s,
            // 10 s, 15 s and so on after the start.
            int frequency = SessionLiveUtil.getFrequency();
            messageSyncTimer.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    // Runs on the executor's thread; syncMessages sends its loader restart back to
                    // the UI thread.
                    syncMessages();
                }
            }, frequency, frequency, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Looks up the sliding up layout of the activity.
     */
    private void wrapSlidingListener() {
        SlidingUpPanelLayoutFix slidingLayout = (SlidingUpPanelLayoutFix) getActivity()
                .findViewById(R.id.sliding_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches the last adapter after the fragment returns to the foreground; skipped before
        // the first load has built one.
        if (mMainAdapter != null) {
            mList.setAdapter(mMainAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Restores the worker so getSessionLiveWorker returns it after the fragment is recreated;
        // onViewCreated needs it right away.
        if (savedInstanceState != null) {
            // extract objects from our bundle make sure to cast the objects
            sessionLiveWorker = (SessionLiveWorker) savedInstanceState
                    .getSerializable(WORKER);
        }
        View root = inflater.inflate(R.layout.fragment_sesslivestream, container,
                false);
        final EditText editTextMessage = (EditText) root
                .findViewById(R.id.txt_submit);
        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard's send action submits; returning false leaves every other
                // action to its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitMessage(editTextMessage);
                    return true;
                } else {
                    return false;
                }
            }
        });

        /***********************************************************************
         * Init List view
         **********************************************************************/
        mList = (PullToRefreshListView) root.findViewById(R.id.list);
        // Starts with no adapter; the first onLoadFinished installs one.
        mList.setAdapter(null);
        // If no event, show empty
        initEmptyView(root);

        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The label carries the session id, so refresh events can be told apart per
                // session.
                GATrackEvent("Refresh", "SessionLiveStream_F/"
                        + getSessionLiveWorker().getSessionId(), 0);
                syncMessages();
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // Taps open a thread only from the main list; while a parent is selected, taps on
                // rows are ignored.
                if (mParentMessage == null) {
                    parentMessageClicked(position);
                }
            }
        });

        mListContainer = root.findViewById(R.id.listContainer);
        mProgressContainer = root.findViewById(R.id.progressContainer);
        // Marked as shown so the setListShown(false) call in onViewCreated is not skipped by its
        // early return.
        mListShown = true;

        ImageButton btnSubmit = (ImageButton) root
                .findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitMessage(editTextMessage);
            }
        });
        return root;
    }

    /**
     * Called when the user clicks on a parent message
     * 
     * @param position
     */
    private void parentMessageClicked(final int position) {
        // Wraps the cursor row at this position as the parent, then restarts loader 0; because
        // mParentMessage is now set, onCreateLoader returns the replies query and onLoadFinished
        // shows the sub-thread.
        mParentMessage = new SessionLiveMessage(
                (Cursor) mList.getRefreshableView().getItemAtPosition(
                        position));
        Log.d(TAG, "Parent Message " + mParentMessage.getUUID() + " : "
                + mParentMessage.getMessage());
        getLoaderManager().restartLoader(0, null, SessionLiveStream_F.this);
    }

    /**
     * Init the empty view of this messages file
     * 
     * @param root
     */
    private void initEmptyView(View root) {
        View emptyView = root.findViewById(R.id.empty_message);
        ImageView image = (ImageView) root.findViewById(R.id.picture);
        image.setImageResource(R.drawable.placeholder_messages);

        TextView txtTitle = (TextView) root.findViewById(R.id.title);
        txtTitle.setText(R.string.list_messages_empty);

        TextView txtSub = (TextView) root.findViewById(R.id.subtitle);
        txtSub.setText(R.string.list_messages_empty_sub);

        // The list shows this view whenever its adapter is missing or has no rows.
        mList.setEmptyView(emptyView);
    }

    /**
     * Submits a message to the remote store
     */
    private void submitMessage(EditText editTextMessage) {
        String enteredMessage = editTextMessage.getText().toString();
        // The check runs on the trimmed text, so "  hi " is accepted and sent as "hi".
        if (TextUtils.isEmpty(enteredMessage.trim())) {
            editTextMessage.setError(getString(R.string.error_empty_message));
        } else {
            // The keyboard is hidden and the field cleared only for accepted text; rejected text
            // stays in place with the error shown.
            Util.hideKeyboard(getActivity(), getView().getWindowToken());
            editTextMessage.setText("");
            sendMessage(enteredMessage.trim());
        }
    }

    /**
     * Sync messages of this session
     */
    private void syncMessages() {
        // When the worker reports it has finished, whether or not the sync succeeded, loader 0 is
        // restarted so the list queries the data again.
        getSessionLiveWorker().syncMessages(getActivity(),
                new OnFinishListener() {

                    @Override
                    public void onFinish(Boolean success) {
                        // onFinish may arrive on the timer's or the worker's thread, and
                        // LoaderManager calls must happen on the main thread.
                        Util.runOnUiThread(getActivity(), new Runnable() {

                            @Override
                            public void run() {
                                getLoaderManager().restartLoader(0, null,
                                        SessionLiveStream_F.this);
                            }
                        });

                    }
                });
    }

    /**
     * Sends a message to the remote server
     * 
     * @param enteredMessage
     */
    protected void sendMessage(String enteredMessage) {
        // In a read-only session the text is dropped and the screen switches to read-only mode
        // instead.
        if (getSessionLiveWorker().isSessionReadOnly()) {
            enableReadOnlyMode();
        } else {
            // Null sends a top-level message; otherwise the message goes out as a reply to the
            // open parent.
            String parentUUID = mParentMessage == null ? null : mParentMessage
                    .getUUID();
            getSessionLiveWorker().sendMessage(enteredMessage, getActivity(),
                    parentUUID);
            // Both the sync and the immediate loader restart happen, so the list reloads at once
            // and again after the sync finishes; the scroll flag is set before the restart, so the
            // resulting load jumps to the new message.
            syncMessages();
            mScrollToNewMessage = true;
            getLoaderManager().restartLoader(0, null, SessionLiveStream_F.this);
            GATrackEvent("Send", "SessionLiveStream_F", 0);
        }

    }

    @Override
    protected void GATrackEvent(String action, String label, int value) {
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance(getActivity()).trackEvent(mGAPageUri,
                    action, label, value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the parent is restored here; the worker comes back in onCreateView.
        if (savedInstanceState != null) {
            // extract objects from our bundle make sure to cast the objects
            mParentMessage = (SessionLiveMessage) savedInstanceState
                    .getSerializable(PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts a first sync at once instead of waiting one full timer period.
        syncMessages();

        if (getSessionLiveWorker().isSessionReadOnly()) {
            enableReadOnlyMode();
        }

        // Get the Google Analytics Uri
        mGAPageUri = Model.getPid(getActivity()) + "/"
                + ((Azimov_Activity) getActivity()).getAzimovTitle() + "/"
                + getSessionLiveWorker().getEvent().name();
        GATrackEvent("Open", "SessionLiveStream_F", 0);

        // The progress view shows until the first onLoadFinished calls setListShown(true).
        setListShown(false);
        // restartLoader creates a fresh cursor for the current mParentMessage each time the view
        // is created.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Do all necessary things to enable read only mode
     */
    private void enableReadOnlyMode() {
        // Skipped when the view is gone, because all three steps look up views inside it.
        if (getView() != null) {
            disablePullToRefresh();
            hideSubmitBar();
            showClosedMessage();
        }
    }

    /**
     * Disable pull to refresh
     */
    private void disablePullToRefresh() {
        // Passing null removes the refresh listener, so pulling no longer calls syncMessages.
        mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);

    }

    /**
     * Display the closed message
     */
    private void showClosedMessage() {
        getView().findViewById(R.id.layout_closed_session).setVisibility(
                View.VISIBLE);
    }

    /**
     * Hide the submit bar
     */
    private void hideSubmitBar() {
        getView().findViewById(R.id.layout_submit).setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hides the empty view while a new query runs; setting or swapping the adapter later
        // decides whether it shows again.
        mList.getRefreshableView().getEmptyView().setVisibility(View.GONE);
        // The query follows mParentMessage: the worker's one-argument query when null, otherwise
        // the query filtered by the parent's UUID.
        return mParentMessage == null ? getSessionLiveWorker()
                .getMessagesCursor(getActivity()) : getSessionLiveWorker()
                .getMessagesCursor(getActivity(), mParentMessage.getUUID());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (mParentMessage != null) {
            showSubThread(cursor);
        } else {
            showMainThread(cursor);
        }
        // Stops any pull-to-refresh spinner and replaces the progress view with the list.
        mList.onRefreshComplete();
        setListShown(true);
    }

    /**
     * Show the main list of threads only
     * 
     * @param cursor
     */
    private void showMainThread(Cursor cursor) {
        // A new adapter is built on the first load or when returning from a reply list; later
        // loads in the main list only swap the cursor.
        if (mShowingNestedMessages || mAdapter == null) {
            // enable paging
            ((DisableableViewPager) getParentFragment().getView().findViewById(
                    R.id.pager)).setPagingEnabled(true);
            showNavigationTabs(true);

            updateTitleForEvent();
            // The reply control selects that row as parent, then focuses the input so the reply
            // can be typed straight away.
            ReplyCallback callback = new ReplyCallback() {

                @Override
                public void onReplyClick(int position) {
                    parentMessageClicked(position);

                    // focus the input field and force the keyboard open
                    getView().findViewById(R.id.txt_submit).requestFocus();
                    // SHOW_FORCED opens the keyboard even though the tap came from a list row and
                    // not from the field.
                    InputMethodManager imf = (InputMethodManager) getActivity()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imf.toggleSoftInputFromWindow(getView()
                            .getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            };
            // mParentMessage is always null on this path, so the adapter always receives true
            // here.
            mAdapter = new ThreadMessageAdapter(getActivity(), cursor,
                    mParentMessage == null ? true : false,
                    SessionLiveStream_F.this, getSessionLiveWorker(), callback);
            mMainAdapter = mAdapter;
            mList.setAdapter(mMainAdapter);
            mShowingNestedMessages = false;

        } else {
            // Keeps the same rows in view when the count changes by moving the selection by the
            // change. For example, first visible row 3, 10 rows before and 12 after gives row 5. A
            // shrink that would give a negative row is clamped to 0.
            int oldPos = mList.getRefreshableView()
                    .getFirstVisiblePosition();
            int oldSize = mAdapter.getCount();
            mAdapter.swapCursor(cursor);
            int sizeDifference = cursor.getCount() - oldSize;
            int newPos = oldPos + sizeDifference;
            if (newPos < 0) {
                newPos = 0;
            }
            mList.getRefreshableView().setSelection(newPos);
            // After a send, row 0 replaces the kept position.
            if (mScrollToNewMessage) {
                mList.getRefreshableView().setSelection(0);
                mScrollToNewMessage = false;

            }
        }
    }

    /**
     * Show the list of sub thread messages
     * 
     * @param cursor
     */
    private void showSubThread(Cursor cursor) {
        // disable paging
        ((DisableableViewPager) getParentFragment().getView().findViewById(
                R.id.pager)).setPagingEnabled(false);
        // Null only if no adapter has been set on the list yet.
        ListAdapter adapter = mList.getRefreshableView().getAdapter();
        // The merged adapter is built when entering a thread; later loads for the same thread only
        // swap the reply cursor and refresh the count.
        if (!mShowingNestedMessages || adapter == null) {
            showNavigationTabs(false);
            updateTitleForParent();
            // mParentMessage is non-null here, so false is passed and no reply callback is given.
            mAdapter = new ThreadMessageAdapter(getActivity(), cursor,
                    mParentMessage == null ? true : false,
                    SessionLiveStream_F.this, getSessionLiveWorker(), null);
            // createNestedMessageAdapter wraps mAdapter, so mAdapter must be assigned first.
            mMainAdapter = createNestedMessageAdapter(cursor);
            mList.setAdapter(mMainAdapter);
            mShowingNestedMessages = true;

        } else {
            mAdapter.swapCursor(cursor);
            // mTxtNumReplies exists here because the nested adapter was built on an earlier load.
            setReplyNum(cursor.getCount());
            if (mScrollToNewMessage) {
                // After a send, jumps to the last row of the thread.
                mList.getRefreshableView().setSelection(
                        mList.getRefreshableView().getCount() - 1);
                mScrollToNewMessage = false;
            }
        }
    }

    /**
     * Update the slide up control title based on the parent message
     */
    private void updateTitleForParent() {
        Attendee attendee = new Attendee(mParentMessage.getAttendeeSerial());
        setSlideUpTitle(attendee.name());
        setSlideUpThumb(attendee.picture_url());
    }

    /**
     * Update the slide up control title based on the event
     */
    private void updateTitleForEvent() {
        Event currentEvent = getSessionLiveWorker().getEvent();
        setSlideUpTitle(currentEvent.name());
        setSlideUpThumb(currentEvent.picture_url());
    }

    /**
     * Update the slide up control event title
     * 
     * @param name
     */
    private void setSlideUpTitle(String name) {
        TextView txtEventName = (TextView) getActivity().findViewById(
                R.id.txt_event_name);
        SessionLiveWorker.updateSlideUpTitle(name, txtEventName);
    }

    /**
     * Update the slide up control event thumbnail
     * 
     * @param pictureUrl
     */
    private void setSlideUpThumb(String pictureUrl) {
        ImageView imgThumb = (ImageView) getActivity().findViewById(
                R.id.img_event_preview);
        SessionLiveWorker.updateSlideUpThumbnail(pictureUrl, imgThumb);
    }

    /**
     * Create and return the adapter used for nested messages. Contains the
     * parent view and the threaded messages underneath
     * 
     * @param cursor
     * @return
     */
    private MergeAdapter createNestedMessageAdapter(Cursor cursor) {
        // Row order is the parent message, then the reply-count view, then the reply rows from
        // mAdapter, so reply rows start two positions down.
        MergeAdapter mergeAdapter = new MergeAdapter();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // add the parent message
        View parentView = inflater.inflate(R.layout.session_live_message, null);
        mergeAdapter.addView(ThreadMessageAdapter
                .createMessageView(mParentMessage, parentView, getActivity(),
                        getSessionLiveWorker(), -1));

        // add the reply view
        mergeAdapter.addView(initReplyNumView());
        // initReplyNumView must run first, because setReplyNum writes to the text view it creates.
        setReplyNum(cursor.getCount());

        // add the threaded messages
        mergeAdapter.addAdapter(mAdapter);
        return mergeAdapter;
    }

    /**
     * Show or hide the navigation tabs
     * 
     * @param showTabs true to show, false to hide
     */
    private void showNavigationTabs(boolean showTabs) {
        View tabStrip = getActivity().findViewById(R.id.tabs);
        // When the activity layout has no tab strip, nothing changes.
        if (tabStrip != null) {
            if (showTabs) {
                tabStrip.setVisibility(View.VISIBLE);
            } else {
                tabStrip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the number of replies
     * 
     * @param number
     */
    private void setReplyNum(int number) {
        // The plural resource picks its form by count: under English rules 1 takes the "one" form,
        // and 0 or 5 take "other".
        mTxtNumReplies.setText(getResources().getQuantityString(
                R.plurals.replies, number, number));
    }

    /**
     * Get the view for holding the # of replies
     * 
     * @return
     */
    private View initReplyNumView() {
        // Inflated without a parent because the merge adapter adds it to the list as a row.
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.view_reply_num, null);
        mTxtNumReplies = (TextView) view.findViewById(R.id.txt_num_replies);
        return view;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public boolean onBackPress() {
        boolean pressHandled = false;
        // Inside a reply list, back clears the parent and reloads the main list. In the main list
        // the press is reported as unhandled, so the caller can act.
        if (mParentMessage != null) {
            mParentMessage = null;
            getLoaderManager().restartLoader(0, null, SessionLiveStream_F.this);
            pressHandled = true;
        }
        return pressHandled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are stored with putSerializable, so SessionLiveMessage and SessionLiveWorker
        // must be serializable.
        outState.putSerializable(PARENT, mParentMessage);
        outState.putSerializable(WORKER, getSessionLiveWorker());
        outState.putBoolean(TIMER_STATE, isMessageTimerShutdown());
        super.onSaveInstanceState(outState);
    }

    /**
     * Bus event from DynamicDetails_F that pauses or resumes the repeating sync.
     */
    @Subscribe
    public void onShouldStopMessageSync(
            DynamicDetails_F.ShouldPauseMessageSyncing shouldPauseMessageSyncing) {
        if (shouldPauseMessageSyncing.pause) {
            // Stopping clears timerRunning, so onResume will not restart the timer until an event
            // with pause false arrives.
            stopMessageSyncing();
        } else {
            // Sets timerRunning, and does nothing when a live timer already exists.
            startMessageSyncing();
        }
    }

    @Override
    public void setSessionLiveWorker(SessionLiveWorker sessionLiveWorker) {
        this.sessionLiveWorker = sessionLiveWorker;

    }

    public SessionLiveWorker getSessionLiveWorker() {
        return sessionLiveWorker;
    }
}
