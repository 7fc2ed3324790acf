/*
 * A thread factory that numbers each thread it makes and marks it as a daemon.
 */
package com.calridex.agent.android.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named "<name>-1", "<name>-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    /**
     * Atomic, so threads created at the same time still get distinct numbers; getAndIncrement
     * makes the first one "<name>-1".
     */
    private final AtomicInteger count = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.getAndIncrement());
        // Daemon threads do not keep the JVM running once the non-daemon threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
