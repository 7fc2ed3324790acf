package com.sina.merp;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The stack of live activities. MerpActivity adds each activity when it is created and removes it
 * when it is destroyed, so the top of the stack is the most recently created activity still alive.
 */
public class AppManager {

	private static AppManager instance;

	/**
	 * Oldest first; the last element is the top activity.
	 */
	private final Stack<Activity> activityStack = new Stack<Activity>();

	protected AppManager() {
	}

	public static synchronized AppManager create() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized int getCount() {
		return activityStack.size();
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/**
	 * Removes the activity from the stack without finishing it.
	 */
	public synchronized void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * The most recently added activity, or null when the stack is empty.
	 */
	public synchronized Activity topActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	/**
	 * The newest activity of exactly this class, or null when none is on the stack.
	 */
	public synchronized Activity findActivity(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}

	public synchronized void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every activity on the stack, newest first, and empties it.
	 */
	public synchronized void finishAllActivity() {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * Finishes every activity and ends the process.
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
