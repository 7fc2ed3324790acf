/*
 * Common type for recorded measurements; getType names the kind as one of the MeasurementType
 * values.
 */
package com.calridex.agent.android.measurement;

public interface Measurement {
    MeasurementType getType();
}
