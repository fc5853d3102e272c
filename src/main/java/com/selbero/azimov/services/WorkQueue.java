package com.selbero.azimov.services;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A queue of Tasks run by a fixed number of background worker threads. A task stays in the
 * running list until its run() has returned, which includes its onFinish.
 */
public class WorkQueue {

	private static final String TAG = "WorkQueue";

	private final LinkedList<Task> mQueue = new LinkedList<Task>();
	private final ArrayList<Task> mRunning = new ArrayList<Task>();

	public WorkQueue(int threads) {
		for (int i = 0; i < threads; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, TAG + "-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void addTaskToFront(Task task) {
		synchronized (mQueue) {
			mQueue.addFirst(task);
			mQueue.notify();
		}
	}

	public void addTaskToBack(Task task) {
		synchronized (mQueue) {
			mQueue.addLast(task);
			mQueue.notify();
		}
	}

	public int getNumTasksInRunningQueue() {
		synchronized (mQueue) {
			return mRunning.size();
		}
	}

	public int getNumTasksInQueue() {
		synchronized (mQueue) {
			return mQueue.size();
		}
	}

	/**
	 * Returns the running or waiting task with this uid, running ones first, or null.
	 */
	public Task getTaskScheduled(String uid) {
		synchronized (mQueue) {
			for (Task task : mRunning) {
				if (uid != null && uid.equals(task.uid()))
					return task;
			}
			for (Task task : mQueue) {
				if (uid != null && uid.equals(task.uid()))
					return task;
			}
		}
		return null;
	}

	private void work() {
		while (true) {
			Task task;
			synchronized (mQueue) {
				while (mQueue.isEmpty()) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = mQueue.removeFirst();
				mRunning.add(task);
			}
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(TAG, "Task failed: " + task.getClass().getName(), t);
			} finally {
				synchronized (mQueue) {
					// Removed by identity, since equal uids do not make the same task.
					for (int i = 0; i < mRunning.size(); i++) {
						if (mRunning.get(i) == task) {
							mRunning.remove(i);
							break;
						}
					}
				}
			}
		}
	}
}
