package com.calridex.agent.android;

import android.content.Context;

import com.calridex.agent.android.anr.ANRWatchDog;
import com.calridex.agent.android.harvest.crash.CrashHandler;
import com.calridex.agent.android.instrumentation.RouteTracer;
import com.calridex.agent.android.instrumentation.TracerRoute;

import java.util.Set;

/**
 * Entry point of the agent: takes the application's switches and config, then start() turns on
 * what they switch on. HTTP measurement needs no start step; HttpInstrumentation reads the same
 * configuration on every connection.
 */
public class SinaAppAgent {
    public static final AgentConfiguration agentConfiguration = new AgentConfiguration();

    private static SinaAppAgent instance;

    private SinaAppAgent() {
    }

    public static synchronized SinaAppAgent getInstance() {
        if (instance == null) {
            instance = new SinaAppAgent();
        }
        return instance;
    }

    public SinaAppAgent withApplicationEnableAPM(boolean enable) {
        agentConfiguration.setApmEnabled(enable);
        return this;
    }

    public SinaAppAgent withApplicationConfig(ApmConfig config) {
        agentConfiguration.setConfig(config);
        return this;
    }

    /**
     * Each part is started once; a later start only adds what a new config switches on.
     */
    public synchronized void start(Context context) {
        if (!agentConfiguration.isAPMEnable()) {
            return;
        }
        if (agentConfiguration.isCrashEnable()) {
            CrashHandler.install();
        }
        if (agentConfiguration.isANREnable()) {
            ANRWatchDog.startWatch(agentConfiguration.getTimeoutInterval());
        }
        // keeps the hosts' addresses for the pingip of the network events
        RouteTracer.getInstance().start();
        Set<String> domains = agentConfiguration.getNetdiagnoDomains();
        if (agentConfiguration.isNetdiagnoEnable() && agentConfiguration.getNetdiagnoInterval() > 0
                && domains != null) {
            for (String domain : domains) {
                TracerRoute.getInstance().add(domain.contains("://") ? domain : "http://" + domain);
            }
            TracerRoute.getInstance().start();
        }
    }
}
