/*
 * Pairs an error status code and a detail text with the HttpTransactionMeasurement of the same
 * request, all fixed at construction; getType always reports HttpError.
 */
package com.calridex.agent.android.measurement.http;

import com.calridex.agent.android.measurement.Measurement;
import com.calridex.agent.android.measurement.MeasurementType;

/**
 * A request whose response carried an error status (400 and up).
 */
public class HttpErrorMeasurement implements Measurement {
    private final HttpTransactionMeasurement transaction;
    private final int statusCode;
    private final String detail;

    public HttpErrorMeasurement(HttpTransactionMeasurement transaction, int statusCode, String detail) {
        this.transaction = transaction;
        this.statusCode = statusCode;
        // A null detail is stored as an empty string, so getDetail never returns null.
        this.detail = detail == null ? "" : detail;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.HttpError;
    }

    public HttpTransactionMeasurement getTransaction() {
        return transaction;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getDetail() {
        return detail;
    }
}
