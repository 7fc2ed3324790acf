/*
 * Takes one reading of Java heap use, stamped with the current wall-clock time in milliseconds.
 */
package com.calridex.agent.android.sample;

import com.calridex.agent.android.tracing.Sample;
import com.calridex.agent.android.tracing.SampleValue;

public class Sampler {

    /**
     * The Java heap in use, in MB.
     */
    public static Sample sampleMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used bytes are total minus free, divided by 1,048,576. A 64 MB heap with 16 MB free
        // gives 50,331,648 bytes, or 48.0.
        double used = (runtime.totalMemory() - runtime.freeMemory()) / (1024.0 * 1024.0);
        return new Sample(System.currentTimeMillis(), new SampleValue(used));
    }
}
