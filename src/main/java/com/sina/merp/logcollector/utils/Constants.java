/*
 * Holds a global debug flag that can be changed at runtime and is off by default.
 */
package com.sina.merp.logcollector.utils;

public class Constants {
	
	public static boolean DEBUG = false;
	
}
