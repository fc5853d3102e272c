/*
 * Base class for queued units of work. It holds flag bits, the last response code, an error
 * message and a stop flag that runners can poll. Equality and hash codes derive only from uid(),
 * so distinct tasks with the same uid compare equal in collections.
 */
package com.selbero.azimov.services;

public abstract class Task implements Runnable {

    public static final int KEEP_ON_FAIL = 1;
    public static final int PROMOTED = 2;

    private Integer mFlags;
    private Integer mErrorCode = null;
    private String mErrorMessage = null;
    /**
     * Volatile so that a stopTask call from another thread is seen by the thread running the task.
     */
    private volatile boolean mStopTask;

    public Task() {
        this(0);
    }

    public Task(int flags) {
        mFlags = Integer.valueOf(flags);
    }

    public void stopTask() {
        mStopTask = true;
    }

    public boolean isTaskStopped() {
        return mStopTask;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = true;

        if (this != object) {
            if (!(object instanceof Task)) {
                equal = false;
            } else {
                Task req = (Task) object;
                String uid = uid();
                // A task whose uid is null equals only itself.
                if (uid == null || !uid.equals(req.uid())) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        String uid = uid();
        // A null uid hashes to 0, which keeps hashCode consistent with equals.
        return uid == null ? 0 : uid.hashCode();
    }

    final public boolean keep_on_fail() {
        // Example: flags 3 sets both KEEP_ON_FAIL and PROMOTED, so this returns true; flags 2
        // returns false.
        return (mFlags.intValue() & KEEP_ON_FAIL) != 0;
    }

    final public int getResponseCode() {
        // 0 means no response code was ever recorded.
        return mErrorCode == null ? 0 : mErrorCode.intValue();
    }

    final protected void setResponseCode(int responseCode) {
        mErrorCode = responseCode;
    }

    final public String getErrorMessage() {
        return mErrorMessage;
    }

    final protected void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public boolean failed() {
        return false;
    }

    protected abstract void onFinish(boolean success);

    public abstract String uid();
}
