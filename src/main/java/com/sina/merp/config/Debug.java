/*
 * Two global mutable boolean flags, both false by default, shared through static access.
 */
package com.sina.merp.config;

public class Debug {
    public static boolean debug = false;
    public static boolean welcome_hide = false;
}
