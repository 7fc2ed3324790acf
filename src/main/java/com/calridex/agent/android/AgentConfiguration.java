/*
 * Keeps the APM flag and the current ApmConfig in volatile fields, so other threads see the latest
 * ones. Each getter reads from whatever config is current, so setConfig changes every answer at
 * once. Only isAPMEnable() looks at the flag, so callers check it before the other switches.
 */
package com.calridex.agent.android;

import java.util.Set;

/**
 * The agent's view of the application's ApmConfig. A switch is on only when it was set to 1; APM
 * as a whole also needs withApplicationEnableAPM(true). Before any config is given every switch
 * is off.
 */
public class AgentConfiguration {
    private volatile boolean apmEnabled;
    /**
     * Never null, because setConfig replaces null with a new ApmConfig, so the getters need no
     * null check.
     */
    private volatile ApmConfig config = new ApmConfig();

    void setApmEnabled(boolean apmEnabled) {
        this.apmEnabled = apmEnabled;
    }

    void setConfig(ApmConfig config) {
        this.config = config == null ? new ApmConfig() : config;
    }

    public boolean isAPMEnable() {
        // Any switch value other than 1, such as 0 or 2, counts as off.
        return apmEnabled && config.apmSwitch == 1;
    }

    public boolean isANREnable() {
        return config.anrSwitch == 1;
    }

    public boolean isWebviewEnable() {
        return config.webviewSwitch == 1;
    }

    public boolean isWebviewErrorEnable() {
        return config.webviewErrorSwitch == 1;
    }

    public boolean isCrashEnable() {
        return config.crashSwitch == 1;
    }

    public boolean isNetdiagnoEnable() {
        return config.netdiagnoSwitch == 1;
    }

    public ApmConfig.LogConfig getNetworkConfig() {
        return config.networkConfig;
    }

    public ApmConfig.LogConfig getErrorConfig() {
        return config.errorConfig;
    }

    public ApmConfig.LogConfig getAnrConfig() {
        return config.anrConfig;
    }

    public ApmConfig.LogConfig getWebviewConfig() {
        return config.webviewConfig;
    }

    public ApmConfig.LogConfig getWebviewErrorConfig() {
        return config.webviewErrorConfig;
    }

    public ApmConfig.LogConfig getCrashConfig() {
        return config.crashConfig;
    }

    public ApmConfig.LogConfig getNetdiagnoConfig() {
        return config.netdiagnoConfig;
    }

    public String getClientIp() {
        return config.clientip;
    }

    public long getServerTime() {
        return config.servertime;
    }

    /**
     * Returns the config's own set without copying.
     */
    public Set<String> getApmApiUrl() {
        return config.apmApiUrl;
    }

    public Set<String> getNetdiagnoDomains() {
        return config.netdiagnoDomains;
    }

    /**
     * 网络诊断间隔(分钟)
     */
    public int getNetdiagnoInterval() {
        // SinaAppAgent.start() only starts diagnosis when this is above 0.
        return config.netdiagnoInterval;
    }

    /**
     * ANR判定时长(秒)
     */
    public int getTimeoutInterval() {
        // ANRWatchDog.startWatch uses 5 seconds when this is 0 or less.
        return config.limitedTime;
    }
}
