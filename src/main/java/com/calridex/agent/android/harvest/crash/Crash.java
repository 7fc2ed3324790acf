/*
 * Records an uncaught throwable when it is built. It takes the class name and message, the printed
 * stack trace and a memory sample formatted as text. The getters return these fixed values.
 */
package com.calridex.agent.android.harvest.crash;

import com.calridex.agent.android.sample.Sampler;
import com.calridex.agent.android.tracing.Sample;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;

/**
 * One uncaught exception: its class and message, its full stack trace and the memory in use (MB).
 */
public class Crash {
    private final ExceptionInfo exceptionInfo;
    private final String stack;
    private final String memoryConsume;

    public Crash(Throwable throwable) {
        exceptionInfo = new ExceptionInfo(throwable);
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the "Caused by" chain, so the text holds the whole cause
        // list.
        throwable.printStackTrace(new PrintWriter(sw));
        stack = sw.toString();
        Sample sample = Sampler.sampleMemory();
        // The "#.00" pattern gives two decimals and no leading zero: 12.5 becomes "12.50" and 0.5
        // becomes ".50".
        memoryConsume = new DecimalFormat("#.00").format(sample.getSampleValue().getValue());
    }

    public String getMemoryConsume() {
        return memoryConsume;
    }

    public ExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }

    public String getStack() {
        return stack;
    }

    public static class ExceptionInfo {
        private final String className;
        private final String message;

        public ExceptionInfo(Throwable throwable) {
            className = throwable.getClass().getName();
            // A null message is stored as "", so getMessage() does not return null.
            message = throwable.getMessage() == null ? "" : throwable.getMessage();
        }

        public String getClassName() {
            return className;
        }

        public String getMessage() {
            return message;
        }
    }
}
