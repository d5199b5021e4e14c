/*
 * Wraps java.util.Timer to repeat a task. start() creates a new timer and schedules the task, and
 * stop() cancels it and clears the reference. After stop(), start() can be called again.
 */
package com.weldalin.musicpro.android.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task on a background timer thread: first after delay milliseconds, then every period
 * milliseconds, until stop(). An exception thrown by the task is printed and the job goes on.
 */
public class CronJob {
	
	private final Task mTask;
	
	private final long mDelay;
	
	private final long mPeriod;
	
	private Timer mTimer;
	
	public CronJob(Task task, long delay, long period) {
		mTask = task;
		mDelay = delay;
		mPeriod = period;
	}
	
	public void start() {
		// Daemon thread, so a running job never keeps the process alive.
		mTimer = new Timer(true);
		// This schedule overload is fixed-delay: each run is timed from the actual start of the
		// one before, so a slow run pushes the later ones back.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				try {
					mTask.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, mDelay, mPeriod);
	}
	
	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * The work a CronJob repeats. It runs off the main thread.
	 */
	public interface Task {
		void run() throws Exception;
	}
}
