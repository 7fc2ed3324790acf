/*
 * Holds the text parts of one ANR report; the constructor sets all six values and only getters
 * read them, so nothing changes an instance afterward.
 */
package com.calridex.agent.android.anr;

public class ANRData {
	private String memoryConsume;
	private String overplusPower;
	private String thread;
	private String syslog;
	private String netrequest;
	private String detail;
	
	/**
	 * Any argument may be an empty string, as ANRHandler passes for fields it does not collect.
	 */
	public ANRData(String memoryConsume, String overplusPower, String thread,
			String syslog, String netrequest, String detail) {
		super();
		this.memoryConsume = memoryConsume;
		this.overplusPower = overplusPower;
		this.thread = thread;
		this.syslog = syslog;
		this.netrequest = netrequest;
		this.detail = detail;
	}

	public String getMemoryConsume() {
		return memoryConsume;
	}
	public String getOverplusPower() {
		return overplusPower;
	}
	public String getThread() {
		return thread;
	}
	public String getSyslog() {
		return syslog;
	}
	public String getNetrequest() {
		return netrequest;
	}
	public String getDetail() {
		return detail;
	}

}
