package com.selbero.azimov.fragments;

import android.app.Activity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This is a helper class to handle live session info counting,
 * which is to say, it animates the numbers of users, msgs, and polls up to their totals.
 */
public class SessionLiveInfoWorker {

    /** Max load time (5 secs).
     *  If counting one by one at DEFAULT_LOAD_INTERVAL would take longer than this,
     *  the counter skips ahead in larger increments derived from FAST_SKIP_RATE */
    private static final long MAX_LOAD_TIME = 5000L;

    /** Default load interval (100 ms) */
    private static final long DEFAULT_LOAD_INTERVAL = 100L;

    /** Fast skip rate (50)
     * The total is divided by this rate to get the increment used instead of 1
     * when the load time would exceed MAX_LOAD_TIME */
    private static final long FAST_SKIP_RATE = 50L;

    /**
     * Totals and current counts live on the enum constants, so every worker instance shares them
     * for the whole process.
     */
    public enum Stream {
        Users,
        Msgs,
        Polls;

        private int mCurMsgNum = 0;

        public void setTotalMsgNum(int totalMsgNum) {
            this.mTotalMsgNum = totalMsgNum;
        }

        public int getTotalMsgNum() {
            return mTotalMsgNum;
        }

        private int mTotalMsgNum = 0;

        public int incCurMsgNum(int value) {
            mCurMsgNum = mCurMsgNum + value;
            return mCurMsgNum;
        }
    }

    /**
     * Missing keys count as 0. A null info leaves the totals that are already on the enum
     * constants unchanged.
     */
    public SessionLiveInfoWorker(JSONObject info) {
        if (info != null) {
            Stream.Users.setTotalMsgNum(info.optInt("users", 0));
            Stream.Msgs.setTotalMsgNum(info.optInt("messages", 0));
            Stream.Polls.setTotalMsgNum(info.optInt("polls", 0));
        }
    }

    public void startLiveCount(final Stream stream, final TextView txtCountView, final Activity activity) {

        final int totalMsgs = stream.getTotalMsgNum();

        final long loadTime = DEFAULT_LOAD_INTERVAL * totalMsgs;
        int skipRate;
        // The threshold is only crossed when totalMsgs is above 50, so skipRate is never 0 here.
        // For example, 200 gives 20000 ms, which is over the limit, so skipRate is 200 / 50 = 4. A
        // total of 30 gives 3000 ms, so skipRate is 1.
        if (loadTime > MAX_LOAD_TIME) {
            skipRate = (int)(totalMsgs / FAST_SKIP_RATE);
        } else {
            skipRate = 1;
        }

        // Set the repetition period to default ui interval so that the message numbers
        // refresh at a reasonable rate
        final int skipping = skipRate;
        final Timer timer = new Timer();
        TimerTask countUpTask = new TimerTask() {

            @Override
            public void run() {

                final int msgNum = stream.incCurMsgNum(skipping);
                final long nextNum = msgNum + skipping;

                // Without an activity the count still advances, but nothing is displayed.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        //display the current msg number
                        txtCountView.setText("" + msgNum);
                        // On the last tick show the exact total, because the skip step may not
                        // divide it evenly.
                        if (nextNum >= totalMsgs) {
                            txtCountView.setText("" + totalMsgs);
                        }
                    }
                });

                // Stop once the next step would reach or pass the total.
                if (nextNum >= totalMsgs) {
                    this.cancel();
                    timer.cancel();
                }
            }
        };

        // Start right away, don't wait for DEFAULT_LOAD_INTERVAL
        timer.scheduleAtFixedRate(countUpTask, 0, DEFAULT_LOAD_INTERVAL);
    }
}
