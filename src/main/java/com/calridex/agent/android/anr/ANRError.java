package com.calridex.agent.android.anr;

/**
 * Carries the main thread's stack at the moment it was found blocked.
 */
public class ANRError extends Error {
    private static final long serialVersionUID = 1L;

    public ANRError(Thread mainThread, long timeoutMs) {
        super("Application Not Responding for at least " + timeoutMs + " ms");
        setStackTrace(mainThread.getStackTrace());
    }
}
