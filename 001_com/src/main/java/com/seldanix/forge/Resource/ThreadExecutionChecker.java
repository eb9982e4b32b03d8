/*
 * Watches a handler, or an executor reached through it, for stalls. From construction, a ping on
 * the main looper every 30 s clears responded and posts markRespondedTask to the watched target.
 * 15 s later reportTask logs an error if that task has not run, else a debug line, listing tags
 * set through addTag and removeTag. stop ends the cycle.
 */
package com.seldanix.forge.Resource;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadExecutionChecker
{
	private Handler handler = null;
	private boolean released = false;
	private java.util.concurrent.ExecutorService executor = null;
	private String name;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public ThreadExecutionChecker(String name, Handler handler, java.util.concurrent.ExecutorService executor)
	{
		this.handler = handler;
		this.executor = executor;
		this.name = name;
		start();
	}

	private final HashSet<String> activeTags = new HashSet<>();
	/**
	 * Cleared on the main thread and set on the watched thread, hence atomic.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean responded = new AtomicBoolean(false);
	
	private Runnable markRespondedTask = new Runnable() {
		@Override
		public void run() {
			responded.set(true);
		}
	};
	
	private Runnable reportTask = new Runnable() {
		
		@Override
		public void run() {
			String tagString = describeTags();
			if (!responded.get()) {
				Log.e("ThreadExecutionChecker", name + " is blocked, " + tagString);
			} else {
				Log.d("ThreadExecutionChecker", name + " is smooth, " + tagString);
			}
		}
	};

	private String describeTags()
	{
		String tagString = "";
		synchronized (activeTags) {
			for (String tag : activeTags) {
				tagString += tag + ", ";
			}
		}
		return tagString;
	}

	private void start()
	{
		mainHandler.post(pingTask);
	}

	public void addTag(String tag)
	{
		synchronized (activeTags) {
			activeTags.add(tag);
		}
	}

	final private Runnable pingTask = new Runnable() {
		@Override
		public void run() {
			if (released) {
				return;
			}

			responded.set(false);
			postTask(markRespondedTask);

			mainHandler.postDelayed(reportTask, 15 * 1000);
			// The report lands 15 s into each 30 s cycle, before the next ping clears responded.
			mainHandler.postDelayed(this, 30 * 1000);
		}
	};

	/*
		Blocked for 15s may apply if sending a task to a busy thread-pool executor or
		the thread holding a locking monitor.
	 */

	private void postTask(final Runnable task)
	{
		if (handler == null) {
			return;
		}

		final ExecutorService executor = this.executor;
		if (executor != null) {
			handler.post(() -> executor.execute(task));
		} else {
			handler.post(task);
		}
	}

	public void stop()
	{
		// Only pingTask is removed, so a report already scheduled may still log once; with handler
		// null, postTask does nothing.
		released = true;
		mainHandler.removeCallbacks(pingTask);
		handler = null;
		executor = null;
	}

	public void removeTag(String tag)
	{
		synchronized (activeTags) {
			activeTags.remove(tag);
		}
	}
}
