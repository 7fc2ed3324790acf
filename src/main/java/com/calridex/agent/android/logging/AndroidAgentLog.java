/*
 * Sends agent messages to Android's Log under one fixed tag and filters them by an int level from
 * 1 to 5, where a higher level lets more through.
 */
package com.calridex.agent.android.logging;

import android.util.Log;

/**
 * This the default android agent logger
 * <p/>
 * 
 */
public class AndroidAgentLog implements AgentLog {
	private static final String TAG = "com.calridex.agent.android";
	/**
	 * The default of 3 passes info, warning and error; verbose and debug stay silent until the
	 * level is raised.
	 */
	private int level = 3;

	@Override
	public void debug(String message) {
		// Debug needs exactly 5, which is the same as 5 or more because setLevel rejects anything
		// above 5.
		if (level == 5)
			Log.d(TAG, message);
	}

	@Override
	public void verbose(String message) {
		if (level >= 4)
			Log.v(TAG, message);
	}

	@Override
	public void info(String message) {
		if (level >= 3)
			Log.i(TAG, message);
	}

	@Override
	public void warning(String message) {
		if (level >= 2)
			Log.w(TAG, message);
	}

	@Override
	public void error(String message) {
		if (level >= 1)
			Log.e(TAG, message);
	}

	@Override
	public void error(String message, Throwable cause) {
		if (level >= 1)
			Log.e(TAG, message, cause);
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void setLevel(int level) {
		// A value outside 1 to 5 throws before any assignment, so the previous level stays in
		// force.
		if (level > 5 || level < 1)
			throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");

		this.level = level;
	}

}
