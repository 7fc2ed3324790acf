/*
 * Checks the monitoring agent as the application leaves it configured: its settings, a network
 * event for an upload through HttpController, crash and ANR events, the diagnosis of three
 * domains, and how sampling, URL keywords and switches decide what is stored. Each check reads
 * events back by merging the instant and non-instant tables and filtering them by event name.
 * Network events are then picked out by their request_url attribute. The last two tests change the
 * agent singleton through withApplicationConfig, and switchesTurnPartsOff turns APM back on before
 * it ends.
 */
package com.calridex.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.calridex.agent.android.harvest.HarvestSima;
import com.calridex.agent.android.harvest.crash.Crash;
import com.calridex.agent.android.instrumentation.HttpInstrumentation;
import com.calridex.agent.android.measurement.http.HttpTransactionMeasurement;
import com.sina.merp.Backend;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.simasdk.cache.db.table.InstantTable;
import com.sina.simasdk.cache.db.table.NonInstantTable;
import com.sina.simasdk.event.SIMACommonEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The monitoring agent as MerpApplication.onCreate configures and starts it; events are read back from SIMA. */
@RunWith(RobolectricTestRunner.class)
public class SinaAppAgentTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Instant events come first and non-instant ones after, and only exact name matches are kept;
     * a name no event carries gives an empty list, not null.
     */
    private static List<SIMACommonEvent> events(String name) {
        List<SIMACommonEvent> all = new ArrayList<>(InstantTable.getInstance().getAll());
        all.addAll(NonInstantTable.getInstance().getAll());
        List<SIMACommonEvent> found = new ArrayList<>();
        for (SIMACommonEvent e : all) {
            if (e.getEventName().equals(name)) found.add(e);
        }
        return found;
    }

    /**
     * Returns the first _network event whose request_url equals the given URL, or null; calling
     * url.equals lets events without that attribute simply not match.
     */
    private static SIMACommonEvent network(String url) {
        for (SIMACommonEvent e : events("_network")) {
            if (url.equals(e.getCustomAttributes().get("request_url"))) return e;
        }
        return null;
    }

    @Test
    public void startsWithTheAppsConfig() {
        AgentConfiguration c = SinaAppAgent.agentConfiguration;
        assertTrue(c.isAPMEnable());
        assertTrue(c.isCrashEnable() && c.isANREnable() && c.isNetdiagnoEnable() && c.isWebviewEnable());
        // This 5 s timeout is the same limit that slowMainThreadGivesAnrEvent expects to find as
        // limited_time "5".
        assertEquals(5, c.getTimeoutInterval());
        assertEquals("instant", c.getErrorConfig().rule);
        assertTrue(c.getNetdiagnoDomains().contains("proxy.service.example"));
        assertEquals("HarvestSima's crash capture is the default handler",
                "CrashHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
    }

    @Test
    public void requestThroughHttpControllerGivesNetworkEvent() throws Exception {
        // Writes five bytes to a cache file so that the upload has a real body to send.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apm.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        String url = "http://api.service.example/getip.php";
        // The list is written by the upload callbacks and polled by Backend.await, so access to it
        // is synchronized.
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        HttpController.upLoad(url, Uri.fromFile(file), new HttpController.Callback() {
            public void call(JSONObject o) { done.add("ok"); }
            public void callFinally() { }
            public void callFailed() { done.add("failed"); }
            public void callError(String code, String msg) { done.add(code); }
            public void getProgress(long curpos, long total) { }
        });
        // Any one callback ends the wait; the first outcome recorded must be "ok", and "failed" or
        // an error code fails the assert.
        Backend.await("the upload", 20, () -> !done.isEmpty());
        assertEquals("ok", done.get(0));
        SIMACommonEvent e = network(url);
        assertNotNull(e);
        assertEquals("api.service.example", e.getCustomAttributes().get("dnsaddress"));
        assertEquals("127.0.0.1", e.getCustomAttributes().get("serverip"));
        // Both times are stored as Long; the end of the request may not come before its start.
        assertTrue((Long) e.getCustomAttributes().get("request_etime") >= (Long) e.getCustomAttributes().get("request_stime"));
    }

    @Test
    public void uncaughtExceptionGivesCrashRecord() throws Exception {
        // The worker has no handler of its own, so its exception goes to the default handler
        // checked in startsWithTheAppsConfig; join makes sure it has finished before the tables
        // are read.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        t.start();
        t.join();
        SIMACommonEvent e = null;
        // If several crash events carry this cause, the last one found is kept.
        for (SIMACommonEvent c : events("_crash")) {
            if ("boom in worker".equals(c.getCustomAttributes().get("cause"))) e = c;
        }
        assertNotNull(e);
        assertEquals("java.lang.IllegalStateException", e.getCustomAttributes().get("name"));
        assertTrue(((String) e.getCustomAttributes().get("thread_stack")).contains("boom in worker"));
        // the app's crash rule is "noinstant"
        assertTrue(NonInstantTable.getInstance().getAll().contains(e));
    }

    @Test
    public void slowMainThreadGivesAnrEvent() throws Exception {
        // let the watchdog's ticks run for a while, so the next missed tick is a new stall
        long end = System.currentTimeMillis() + 6000;
        // Idling the main looper in 50 ms steps for about 6 s lets the watchdog's posted ticks run
        // before the stall is measured.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        int before = events("_anr").size();
        // block the main thread (the test thread) past the app's limit of 5 s
        end = System.currentTimeMillis() + 15000;
        // Sleeping here without idling the looper leaves the watchdog's next tick unrun; the loop
        // polls every 100 ms for up to 15 s for a new _anr event.
        while (events("_anr").size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        List<SIMACommonEvent> anrs = events("_anr");
        assertTrue(anrs.size() > before);
        SIMACommonEvent e = anrs.get(anrs.size() - 1);
        assertEquals("5", e.getCustomAttributes().get("limited_time"));
        // The main thread's stack was captured while it slept inside this method, so the method's
        // name must appear in it.
        assertTrue(((String) e.getCustomAttributes().get("thread_stack")).contains("slowMainThreadGivesAnrEvent"));
    }

    @Test
    public void networkDiagnosisRunsForConfiguredDomains() {
        // Collects the domain attribute of every _netdiagno event into a set, so repeated
        // diagnoses don't matter, and waits up to 60 s for all three domains to be present.
        Backend.await("the diagnosis of the three domains", 60, () -> {
            HashSet<Object> domains = new HashSet<>();
            for (SIMACommonEvent e : events("_netdiagno")) domains.add(e.getCustomAttributes().get("domain"));
            return domains.contains("api.service.example") && domains.contains("proxy.service.example")
                    && domains.contains("vpn.service.example");
        });
    }

    /**
     * APM is on, one URL keyword is configured, network events use the given sampling rate with
     * rule "instant", and crash capture uses the given switch with rate 1.0.
     */
    private static ApmConfig config(double networkRate, int crashSwitch) {
        HashSet<String> set = new HashSet<>();
        set.add("http://api.service.example");
        return new ApmConfig().setApmSwitch(1).setApmApiUrl(set)
                .setNetworkConfig(new ApmConfig.LogConfig(networkRate, "instant"))
                .setCrashSwitch(crashSwitch).setCrashConfig(new ApmConfig.LogConfig(1.0d, "instant"));
    }

    private static HttpTransactionMeasurement measurement(String url) {
        HttpTransactionMeasurement m = new HttpTransactionMeasurement(url, Uri.parse(url).getHost());
        m.setResponseHeader("{}");
        return m;
    }

    @Test
    public void samplingAndUrlFilterDecideWhichRequestsAreReported() {
        // Network rate 0 with crash switch 1: the sampled-out request must not be stored.
        SinaAppAgent.getInstance().withApplicationConfig(config(0d, 1));
        HarvestSima.send(measurement("http://api.service.example/sampled-out"));
        assertNull("a rate of 0 keeps none", network("http://api.service.example/sampled-out"));

        SinaAppAgent.getInstance().withApplicationConfig(config(1d, 1));
        // With rate 1 the URL still has to contain the configured keyword; other.example does not,
        // so it is dropped.
        HarvestSima.send(measurement("http://other.example/not-configured"));
        assertNull("urls without a configured keyword are not reported", network("http://other.example/not-configured"));
        HarvestSima.send(measurement("http://api.service.example/kept"));
        SIMACommonEvent kept = network("http://api.service.example/kept");
        assertNotNull(kept);
        assertTrue("rule instant sends at once", InstantTable.getInstance().getAll().contains(kept));
    }

    @Test
    public void switchesTurnPartsOff() throws Exception {
        // Crash switch 0; the loop passes when no crash event carries this cause, including when
        // there are no crash events at all.
        SinaAppAgent.getInstance().withApplicationConfig(config(1d, 0));
        HarvestSima.send(new Crash(new RuntimeException("switched off")));
        for (SIMACommonEvent c : events("_crash")) {
            assertFalse("crash capture switched off", "switched off".equals(c.getCustomAttributes().get("cause")));
        }

        SinaAppAgent.getInstance().withApplicationEnableAPM(false);
        URLConnection plain = new URL("http://api.service.example/getip.php").openConnection();
        // With APM off the instrumentation returns the very connection it was given rather than a
        // measuring wrapper.
        assertSame("with APM off connections are not measured", plain, HttpInstrumentation.openConnection(plain));
        HarvestSima.send(measurement("http://api.service.example/apm-off"));
        assertNull(network("http://api.service.example/apm-off"));
        // Restores APM, since the agent is one shared instance that later tests rely on.
        SinaAppAgent.getInstance().withApplicationEnableAPM(true);
    }
}
