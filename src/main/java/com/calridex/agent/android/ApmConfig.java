/*
 * Holds agent monitoring settings as public mutable fields: an overall block, then groups for ANR,
 * webview, webview error, crash and network diagnosis, each with an int switch and a LogConfig of
 * sample rate and rule. Every setter assigns one field and returns this, so a caller can build a
 * whole config in one chained expression. Fields can also be written directly. Nothing is
 * validated or copied. Unset fields keep Java defaults, except the switches, which start at -1.
 */
package com.calridex.agent.android;

import java.util.Set;

public class ApmConfig {

    /**
     * Sample rate and rule pair; the no-arg constructor leaves sampleRate at 0.0 and rule null,
     * and neither value is range-checked.
     */
    public static class LogConfig{
        public double sampleRate;
        public String rule;
        public LogConfig(){
        }
        public LogConfig(double sampleRate,String rule){
            this.sampleRate = sampleRate; this.rule = rule;
        }
        /**
         * Returns this so both values can be chained after the no-arg constructor, e.g. new
         * LogConfig().setSampleRate(0.5).setRule(r).
         */
        public LogConfig setSampleRate(double sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public LogConfig setRule(String rule) {
            this.rule = rule;
            return this;
        }
    }

    /**
     * Starts at -1 rather than Java's default 0, so a value of 0 can only come from an explicit
     * assignment; the other switches follow the same pattern.
     */
    public int apmSwitch = -1;
    public int uploadStepNum;
    public int uploadStepTimeLong;
    /**
     * A long, unlike the int counters above; those counters stay 0 until set.
     */
    public long servertime;
    public String clientip;
    /**
     * Set fields keep the exact reference passed in, so later changes the caller makes to that set
     * show through here.
     */
    public Set<String> apmDomains;
    public Set<String> apmApiUrl;
    /**
     * Stays null until assigned, as does every LogConfig field below.
     */
    public LogConfig networkConfig;
    public LogConfig errorConfig;

    //anr
    public int anrSwitch = -1;
    public int limitedTime;
    public LogConfig anrConfig;

    //webview
    public int webviewSwitch = -1;
    public LogConfig webviewConfig;

    //webview error
    public int webviewErrorSwitch = -1;
    public LogConfig webviewErrorConfig;

    //crash
    public int crashSwitch = -1;
    public LogConfig crashConfig;


    //网络诊断
    public int netdiagnoSwitch = -1;
    public int netdiagnoInterval;
    public Set<String> netdiagnoDomains;
    public LogConfig netdiagnoConfig;


    /**
     * Assigns its field and returns this for chaining, with no range or null checks, like every
     * setter that follows.
     */
    public ApmConfig setApmSwitch(int apmSwitch) {
        this.apmSwitch = apmSwitch;
        return this;
    }

    public ApmConfig setUploadStepNum(int uploadStepNum) {
        this.uploadStepNum = uploadStepNum;
        return this;
    }

    public ApmConfig setUploadStepTimeLong(int uploadStepTimeLong) {
        this.uploadStepTimeLong = uploadStepTimeLong;
        return this;
    }

    public ApmConfig setServertime(long servertime) {
        this.servertime = servertime;
        return this;
    }

    public ApmConfig setClientip(String clientip) {
        this.clientip = clientip;
        return this;
    }

    public ApmConfig setApmDomains(Set<String> apmDomains) {
        this.apmDomains = apmDomains;
        return this;
    }

    public ApmConfig setApmApiUrl(Set<String> apmApiUrl) {
        this.apmApiUrl = apmApiUrl;
        return this;
    }

    public ApmConfig setNetworkConfig(LogConfig networkConfig) {
        this.networkConfig = networkConfig;
        return this;
    }

    public ApmConfig setErrorConfig(LogConfig errorConfig) {
        this.errorConfig = errorConfig;
        return this;
    }

    public ApmConfig setAnrSwitch(int anrSwitch) {
        this.anrSwitch = anrSwitch;
        return this;
    }

    public ApmConfig setLimitedTime(int limitedTime) {
        this.limitedTime = limitedTime;
        return this;
    }

    public ApmConfig setAnrConfig(LogConfig anrConfig) {
        this.anrConfig = anrConfig;
        return this;
    }

    public ApmConfig setWebviewSwitch(int webviewSwitch) {
        this.webviewSwitch = webviewSwitch;
        return this;
    }

    public ApmConfig setWebviewConfig(LogConfig webviewConfig) {
        this.webviewConfig = webviewConfig;
        return this;
    }

    public ApmConfig setWebviewErrorSwitch(int webviewErrorSwitch) {
        this.webviewErrorSwitch = webviewErrorSwitch;
        return this;
    }

    public ApmConfig setWebviewErrorConfig(LogConfig webviewErrorConfig) {
        this.webviewErrorConfig = webviewErrorConfig;
        return this;
    }

    public ApmConfig setCrashSwitch(int crashSwitch) {
        this.crashSwitch = crashSwitch;
        return this;
    }

    public ApmConfig setCrashConfig(LogConfig crashConfig) {
        this.crashConfig = crashConfig;
        return this;
    }

    public ApmConfig setNetdiagnoSwitch(int netdiagnoSwitch) {
        this.netdiagnoSwitch = netdiagnoSwitch;
        return this;
    }

    public ApmConfig setNetdiagnoInterval(int netdiagnoInterval) {
        this.netdiagnoInterval = netdiagnoInterval;
        return this;
    }

    public ApmConfig setNetdiagnoDomains(Set<String> netdiagnoDomains) {
        this.netdiagnoDomains = netdiagnoDomains;
        return this;
    }

    /**
     * A repeated call replaces the earlier LogConfig rather than merging with it.
     */
    public ApmConfig setNetdiagnoConfig(LogConfig netdiagnoConfig) {
        this.netdiagnoConfig = netdiagnoConfig;
        return this;
    }
}
