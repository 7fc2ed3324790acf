package com.sina.merp.data;

/**
 * A header row of the city list.
 */
public class HeaderBean {

	private String city;

	public String getCity() {
		return city;
	}
}
