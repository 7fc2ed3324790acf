/*
 * Immutable wrapper around one double reading, such as the heap megabytes from Sampler.
 */
package com.calridex.agent.android.tracing;

public class SampleValue {
    private final double value;

    public SampleValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
