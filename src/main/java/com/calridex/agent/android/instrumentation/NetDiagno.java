/*
 * Holds four text values for one network diagnosis: domain, pingSmall, pingBig and traceroute.
 * They are set through the constructor or the setters. Each getter turns a null field into an
 * empty string and writes it back, so callers never receive null and later reads return that
 * stored empty string until a setter replaces it.
 */
package com.calridex.agent.android.instrumentation;

public class NetDiagno {
    private String domain;
    private String pingSmall;
    private String pingBig;
    private String traceroute;

    public NetDiagno(String domain, String pingSmall, String pingBig, String traceroute) {
        this.domain = domain;
        this.pingSmall = pingSmall;
        this.pingBig = pingBig;
        this.traceroute = traceroute;
    }

    public String getDomain() {
        // The null-to-empty swap changes the field itself, so this getter is not free of side
        // effects on the object's state.
        if (domain == null){
            domain = "";
        }
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPingSmall() {
        if (pingSmall == null){
            pingSmall = "";
        }
        return pingSmall;
    }

    public void setPingSmall(String pingSmall) {
        this.pingSmall = pingSmall;
    }

    public String getPingBig() {
        if (pingBig == null){
            pingBig = "";
        }
        return pingBig;
    }

    public void setPingBig(String pingBig) {
        this.pingBig = pingBig;
    }

    public String getTraceroute() {
        if (traceroute == null){
            traceroute = "";
        }
        return traceroute;
    }

    public void setTraceroute(String traceroute) {
        this.traceroute = traceroute;
    }
}
