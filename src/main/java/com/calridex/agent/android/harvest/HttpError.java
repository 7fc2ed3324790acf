package com.calridex.agent.android.harvest;

import com.calridex.agent.android.measurement.http.HttpErrorMeasurement;

/**
 * An HTTP response with an error status, ready for harvesting.
 */
public class HttpError {
    private final HttpErrorMeasurement measurement;

    public HttpError(HttpErrorMeasurement measurement) {
        this.measurement = measurement;
    }

    public HttpErrorMeasurement getMeasurement() {
        return measurement;
    }
}
