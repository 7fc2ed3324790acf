/*
 * Base for a consumer bound to a single MeasurementType, which is fixed at construction and read
 * through getMeasurementType. Each subclass decides in consumeMeasurement what to do with a
 * measurement handed to it.
 */
package com.calridex.agent.android.measurement.consumer;

import com.calridex.agent.android.measurement.Measurement;
import com.calridex.agent.android.measurement.MeasurementType;

/**
 * Consumes the measurements of one type.
 */
public abstract class BaseMeasurementConsumer {
    private final MeasurementType measurementType;

    public BaseMeasurementConsumer(MeasurementType measurementType) {
        this.measurementType = measurementType;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public abstract void consumeMeasurement(Measurement measurement);
}
