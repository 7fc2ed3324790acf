/*
 * Holds static flags and counters with defaults, plus an empty static method.
 */
package com.sina.merp;

public class Test {
    static boolean isLand ;
    static int callTime = 0;
    static int clickTime = 0;
    static int theme = 1;

    public static void test(){
    }
}
