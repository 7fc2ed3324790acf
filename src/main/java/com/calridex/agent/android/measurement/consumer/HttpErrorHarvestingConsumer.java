/*
 * Consumer bound to the HttpError measurement type. Each measurement it is given is wrapped and
 * handed to the static Harvest collector at once, with no state kept in this class.
 */
package com.calridex.agent.android.measurement.consumer;

import com.calridex.agent.android.harvest.Harvest;
import com.calridex.agent.android.harvest.HttpError;
import com.calridex.agent.android.measurement.Measurement;
import com.calridex.agent.android.measurement.MeasurementType;
import com.calridex.agent.android.measurement.http.HttpErrorMeasurement;

/**
 * Packages an {@code HttpErrorMeasurement} into a {@code HttpError} and hands it
 * to {@code Harvest}.
 */
public class HttpErrorHarvestingConsumer extends BaseMeasurementConsumer {

    public HttpErrorHarvestingConsumer() {
        // Passes MeasurementType.HttpError to the base class, which ties this consumer to that one
        // type.
        super(MeasurementType.HttpError);
    }

    @Override
    public void consumeMeasurement(Measurement measurement) {
        // The cast assumes only HttpErrorMeasurement instances arrive; any other Measurement
        // subtype throws ClassCastException here.
        HttpError e = new HttpError((HttpErrorMeasurement) measurement);
        Harvest.addHttpErrorTrace(e);
    }
}
