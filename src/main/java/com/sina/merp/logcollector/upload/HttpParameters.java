package com.sina.merp.logcollector.upload;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra form fields sent with every crash-log upload.
 */
public class HttpParameters {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public Map<String, String> getParams() {
		return params;
	}
}
