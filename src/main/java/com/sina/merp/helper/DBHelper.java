/*
 * Declares an empty helper class with no fields or methods.
 */
package com.sina.merp.helper;

public class DBHelper {

	
	
}
