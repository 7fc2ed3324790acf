/*
 * An immutable pair of a timestamp and a SampleValue; Sampler builds one for each reading.
 */
package com.calridex.agent.android.tracing;

/**
 * One value sampled at a moment (epoch milliseconds).
 */
public class Sample {
    private final long timestamp;
    private final SampleValue sampleValue;

    public Sample(long timestamp, SampleValue sampleValue) {
        this.timestamp = timestamp;
        this.sampleValue = sampleValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public SampleValue getSampleValue() {
        return sampleValue;
    }
}
