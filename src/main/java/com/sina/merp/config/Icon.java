/*
 * Static map from icon key to drawable id, filled once at class load with a single default entry
 * for the launcher icon.
 */
package com.sina.merp.config;

import com.sina.merp.R;

import java.util.HashMap;
import java.util.Map;

public class Icon {
	public static Map<String, Integer> iconMapper;

	static {
		iconMapper = new HashMap<String, Integer>();
		iconMapper.put("default", R.mipmap.ic_launcher);
	}
}
