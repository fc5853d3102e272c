package com.selbero.azimov.worker;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Basic worker for the Session Live Feature.
 */
public class SessionLiveWorker implements Serializable {

    /**
     * These fields are written by writeObject and read back by readObject in a fixed order. A new
     * field needs both methods updated.
     */
    private String mSessionId;
    private long mSessionStart;
    private long mSessionEnd;
    private long mStartBuffer;
    private long mEndBuffer;
    private Event mEvent;

    public SessionLiveWorker(Event event) {
        mSessionId = SessionLiveApi.getSessionIdByDataObject(Controller.getInstance().getApplicationContext(), event);
        mStartBuffer = SessionLiveUtil.getMinStart();
        mEndBuffer = SessionLiveUtil.getMinClose();
        // A missing start or stop time becomes 0, the epoch. The open time is then -mStartBuffer,
        // which is far in the past for a non-negative buffer.
        if (event.timeStart() != null) {
            mSessionStart = event.timeStart().getTime();
        } else {
            mSessionStart = 0;
        }
        if (event.timeStop() != null) {
            mSessionEnd = event.timeStop().getTime();
        } else {
            mSessionEnd = 0;
        }
        mEvent = event;
    }

    /**
     * 
     * @return the current event.
     */
    public Event getEvent() {
        return mEvent;
    }

    /**
     * The time the live session starts.
     * @return the session start time minus the start buffer
     */
    public long getSessionLiveOpenTime() {
        // Example: a start of 10:00 and a 15-minute start buffer open the session at 09:45.
        return mSessionStart - mStartBuffer;
    }

    /**
     * The time the live session ends.
     * @return the session end time plus the end buffer
     */
    public long getSessionLiveCloseTime() {
        return mSessionEnd + mEndBuffer;
    }

    /**
     * Milliseconds from now until the countdown window begins. The result is negative once inside
     * the window. Example: an open time 1,800,000 ahead with a countdown of 600,000 gives
     * 1,200,000.
     */
    public long getCountdownStartTime() {
        return getSessionLiveOpenTime() - System.currentTimeMillis() - SessionLiveUtil.getCountdown();
    }

    /**
     * If a session is past it's ending time.
     *
     * @return true if the session is read only
     */
    public boolean isSessionReadOnly() {
        long curDate = Calendar.getInstance().getTime().getTime();
        long endWithBuffer = getSessionLiveCloseTime();
        // Strict comparison, so the session becomes read only just after the close time, not at
        // it.
        if (curDate > endWithBuffer) {
            return true;
        }

        return false;
    }

    public boolean isSessionOpen() {
        long curDate = Calendar.getInstance().getTime().getTime();
        long startWithBuffer = getSessionLiveOpenTime();
        // Inclusive comparison, so the session counts as open exactly at the open time. After the
        // close time, this and isSessionReadOnly both return true.
        if (curDate >= startWithBuffer) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return the current session.
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Get a cursor for all data in the database that belongs to the current session.
     *
     * @param context
     */
    public CursorLoader getMessagesCursor(Context context) {
        return SessionLiveStreamMessages.getStreamMessagesBySessionId(context, mSessionId);
    }

    /**
     *
     * Get a cursor for all data in the database that belongs to the current session.
     *
     * @param context - the current context.
     * @param origUUID - the unique identifier that maps the
     * local object to the object that will be on the server once sent.
     */
    public CursorLoader getMessagesCursor(Context context, String origUUID) {
        return SessionLiveStreamMessages.getStreamMessagesBySessionIdAndUUID(context, mSessionId, origUUID);
    }

    /**
     * Get a new cursor object to refresh the view with new data.
     *
     * @param context
     * @return a cursor loader for the messages of the current session
     */
    public CursorLoader refresh(Context context) {
        return getMessagesCursor(context);
    }

    /**
     * Send a message to the stream api.
     * @param enteredMessage - The message that was entered by the user in the text field.
     * @param context - The application context.
     */
    public void sendMessage(String enteredMessage, Context context, String origUUID) {
        SessionLiveStreamMessages.StreamType streamType = SessionLiveStreamMessages.StreamType.MESSAGE;
        SessionLiveStreamMessages.addStreamMessageSentFromUser(context, getSessionId(), enteredMessage, streamType,
                origUUID);
    }

    /**
     * Sync the stream messages of the current session.
     *
     * @param context
     * @param listener - notified when the sync finishes.
     */
    public void syncMessages(Context context, OnFinishListener listener) {
        SessionLiveApi.getInstance().syncStreamMessages(context, getSessionId(), listener);
    }

    /**
     * Helper method used to check if a view is visible and if so remove it with
     * a fadeout animation and add in the next view with an animation.
     * @param newHeaderId - The View to switch in.
     */
    public static void switchSlideHeader(View layout, int newHeaderId) {
        View oldView = null;
        // If the target header is already visible, nothing changes.
        if (layout.findViewById(newHeaderId).getVisibility() != View.VISIBLE) {
            // Headers are checked in the order closed, viewing, preview. The last visible one
            // becomes the view that fades out.
            if (layout.findViewById(R.id.header_session_closed).getVisibility() == View.VISIBLE) {
                oldView = layout.findViewById(R.id.header_session_closed);
            }
            if (layout.findViewById(R.id.header_session_viewing).getVisibility() == View.VISIBLE) {
                if (oldView != null) {
                    oldView.setVisibility(View.GONE);
                }
                oldView = layout.findViewById(R.id.header_session_viewing);
            }
            if (layout.findViewById(R.id.header_session_preview).getVisibility() == View.VISIBLE) {
                if (oldView != null) {
                    oldView.setVisibility(View.GONE);
                }
                oldView = layout.findViewById(R.id.header_session_preview);
            }
            animateView(layout.findViewById(newHeaderId), oldView);
        }
    }

    public static void updateSlideUpTitle(String title, TextView label) {
        if (label != null) {
            label.setText(title);
        }
    }

    public static void updateSlideUpThumbnail(String image, ImageView thumbnail) {
        ImageUtil.PopulateImageView.with(Controller.getInstance(), thumbnail, image).placeholder(R.drawable
                .placeholder_generic_event).run();
    }

    /**
     * Animation helper.
     * @param newView - View to fade in.
     * @param oldView - View to fade out.
     */
    private static void animateView(final View newView, final View oldView) {

        final Animation animationFadeIn = AnimationUtils.loadAnimation(
                Controller.getInstance().getApplicationContext(),
                R.anim.fade_in);
        final Animation animationFadeOut = AnimationUtils.loadAnimation(
                Controller.getInstance().getApplicationContext(),
                R.anim.fade_out);

        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The new view is shown only when its fade-in starts. With an old view, it stays
                // hidden until the fade-out has ended.
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (oldView != null) {
            oldView.startAnimation(animationFadeOut);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fade-in runs after the fade-out, so the two headers never animate at the
                    // same time.
                    newView.startAnimation(animationFadeIn);
                    oldView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            newView.startAnimation(animationFadeIn);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads must follow the exact order and types used by writeObject.
        mSessionId = in.readUTF();
        mSessionStart = in.readLong();
        mSessionEnd = in.readLong();
        mStartBuffer = in.readLong();
        mEndBuffer = in.readLong();
        long eventSerial = in.readLong();
        // Only the serial of the event is stored, so the event is rebuilt from its serial alone.
        mEvent = new Event(eventSerial);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeUTF throws NullPointerException for a null session id. mEvent must be non-null for
        // the serial to be written.
        out.writeUTF(mSessionId);
        out.writeLong(mSessionStart);
        out.writeLong(mSessionEnd);
        out.writeLong(mStartBuffer);
        out.writeLong(mEndBuffer);
        out.writeLong(mEvent.serial());
    }

    public ScheduledThreadPoolExecutor initCountdownTimer(View view, Fragment fragmentWithPanel) {
        final TextView txtClosedHeaderMessage = ((TextView) view.findViewById(R.id.txt_closed_subtitle));
        // A single thread, so ticks never overlap.
        final ScheduledThreadPoolExecutor mThreadPool = new ScheduledThreadPoolExecutor(1);
        final long currentTime = System.currentTimeMillis();
        long startDelay = 0;
        // If the open time is more than the countdown away, the first tick waits until the
        // countdown window begins. The come-back-later text shows in the meantime.
        if (getSessionLiveOpenTime() - currentTime > SessionLiveUtil.getCountdown()) {
            startDelay = getCountdownStartTime();
            txtClosedHeaderMessage.setText(Settings.getString
                    ("SEMANTICS_session_live_come_back_later", R.string.session_live_come_back_later));
        }

        // After startDelay the task runs every 60,000 ms, which is once a minute.
        mThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (getSessionLiveOpenTime() > now) {
                    Util.runOnUiThread(fragmentWithPanel, new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            // Integer division truncates. Example: 150,000 ms to the open time
                            // shows 2 minutes.
                            int minutesToOpen = (int) ((getSessionLiveOpenTime() - currentTime) /
                                    60000L);
                            txtClosedHeaderMessage.setText(Controller.getInstance().getResources().getQuantityString
                                    (R.plurals.session_live_bottom_bar_subtitle, minutesToOpen, minutesToOpen));
                        }
                    });
                } else if (getSessionLiveCloseTime() <= now) {
                    //If we reach the end kill the timer and set the final message.
                    Util.runOnUiThread(fragmentWithPanel, new Runnable() {
                        @Override
                        public void run() {
                            txtClosedHeaderMessage.setText(Controller.getInstance().getString(R.string
                                    .session_live_stream_closed));
                        }
                    });
                    // purge and shutdownNow stop all further ticks from inside the task itself.
                    mThreadPool.purge();
                    mThreadPool.shutdownNow();
                }
            }
        }, startDelay, 60000L, TimeUnit.MILLISECONDS);

        // The caller owns the returned executor and shuts it down when the view goes away.
        return mThreadPool;
    }
}
