package com.selbero.azimov.services;

/**
 * The app-wide queue of HTTP tasks, run on a few background threads.
 */
public class HttpQueue extends WorkQueue {

	private static final int THREADS = 3;

	private static HttpQueue sInstance;

	private HttpQueue() {
		super(THREADS);
	}

	public static synchronized HttpQueue getInstance() {
		if (sInstance == null)
			sInstance = new HttpQueue();
		return sInstance;
	}

	/**
	 * Queues the task at the back. Callers that must not download a url twice look it up first
	 * with getTaskScheduled.
	 */
	public static void addTask(Task task) {
		getInstance().addTaskToBack(task);
	}
}
