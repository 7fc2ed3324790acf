/*
 * An AgentLog whose six logging methods do nothing; only the level is kept.
 */
package com.calridex.agent.android.logging;

/**
 * Drops every message.
 */
public class NullAgentLog implements AgentLog {
    /**
     * Starts at 3 and is only stored and returned; none of the logging methods here reads it.
     */
    private int level = 3;

    @Override
    public void debug(String message) {
    }

    @Override
    public void verbose(String message) {
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void warning(String message) {
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void error(String message, Throwable cause) {
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }
}
