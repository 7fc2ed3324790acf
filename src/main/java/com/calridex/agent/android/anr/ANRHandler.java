/*
 * Turns an ANRError into an ANRData report for HarvestSima.send, using the error's stack trace as
 * thread text and a memory sample as memory text.
 */
package com.calridex.agent.android.anr;

import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.sample.Sampler;
import com.calridex.agent.android.tracing.Sample;
import com.calridex.agent.android.tracing.SampleValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;

public class ANRHandler {

    public static void handle(ANRError anr) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        anr.printStackTrace(ps);
        // Decodes with the platform default charset, the same one the PrintStream used to encode.
        String thread = new String(baos.toByteArray());

        ANRData anrData = new ANRData(sampleMemory(), "", thread, "", "", "");

        HarvestSima.send(anrData);
    }


    private static String sampleMemory() {
        // Stays empty when no sample or value is available.
        String memory = "";
        Sample sample = Sampler.sampleMemory();
        SampleValue value = sample != null ? sample.getSampleValue() : null;
        if (value != null) {
            // Keeps two decimals and drops a leading zero: 0.5 gives ".50".
            DecimalFormat df2 = new DecimalFormat("#.00");
            memory = df2.format(value.getValue());
        }
        return memory;
    }
}
