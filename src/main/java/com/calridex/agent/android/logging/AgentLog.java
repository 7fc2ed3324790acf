package com.calridex.agent.android.logging;

/**
 * Agent logger; levels run from 1 (error) to 5 (debug).
 */
public interface AgentLog {
    void debug(String message);

    void verbose(String message);

    void info(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Throwable cause);

    int getLevel();

    void setLevel(int level);
}
