/*
 * Unchecked exception carrying only a message, so methods that throw it need no throws clause.
 */
package com.calridex.agent.android.measurement;

public class MeasurementException extends RuntimeException {
    public MeasurementException(String message) {
        super(message);
    }
}
