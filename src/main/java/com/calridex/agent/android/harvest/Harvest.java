package com.calridex.agent.android.harvest;

import com.calridex.agent.android.measurement.http.HttpErrorMeasurement;

/**
 * Hands harvested records to HarvestSima, which sends them as SIMA events.
 */
public class Harvest {

    public static void addHttpErrorTrace(HttpError error) {
        HttpErrorMeasurement m = error.getMeasurement();
        HarvestSima.send(m.getTransaction(), m.getStatusCode(), m.getDetail());
    }
}
