/*
 * Forwards every logging call to a replaceable AgentLog. All methods lock on this object, so
 * setImpl cannot swap the target while a call is in progress, and calls from different threads run
 * one at a time.
 */
package com.calridex.agent.android.logging;

/**
 * This is the {@link AgentLog} default implementation, it is able to
 * be changed during runtime, which is handy.
 * 
 */
public class DefaultAgentLog implements AgentLog {
	/**
	 * Starts with a NullAgentLog instance, so messages sent before setImpl go there.
	 */
	private AgentLog impl = new NullAgentLog();

	/**
	 * Passing null makes every later call throw NullPointerException.
	 */
	public void setImpl(AgentLog impl) {
		synchronized (this) {
			this.impl = impl;
		}
	}

	@Override
	public void debug(String message) {
		synchronized (this) {
			impl.debug(message);
		}
	}

	@Override
	public void info(String message) {
		synchronized (this) {
			impl.info(message);
		}
	}

	@Override
	public void verbose(String message) {
		synchronized (this) {
			impl.verbose(message);
		}
	}

	@Override
	public void warning(String message) {
		synchronized (this) {
			impl.warning(message);
		}
	}

	@Override
	public void error(String message) {
		synchronized (this) {
			impl.error(message);
		}
	}

	@Override
	public void error(String message, Throwable cause) {
		synchronized (this) {
			impl.error(message, cause);
		}
	}

	@Override
	public int getLevel() {
		synchronized (this) {
			return impl.getLevel();
		}
	}

	@Override
	public void setLevel(int level) {
		// The level lives in the current target, so after a swap the new target keeps its own
		// level until this is called again.
		synchronized (this) {
			impl.setLevel(level);
		}
	}

}
