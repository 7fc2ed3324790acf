/*
 * The kinds a Measurement reports, matching HttpTransactionMeasurement and HttpErrorMeasurement.
 */
package com.calridex.agent.android.measurement;

public enum MeasurementType {
    HttpTransaction,
    HttpError
}
