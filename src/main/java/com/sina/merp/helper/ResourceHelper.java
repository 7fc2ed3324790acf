/*
 * Reads a string resource and parses it as a float. Non-numeric text throws NumberFormatException.
 */
package com.sina.merp.helper;

import android.content.res.Resources;

public class ResourceHelper {
	public static float getFloat(Resources resources, int id) {
		return Float.parseFloat(resources.getString(id));
	}
}
