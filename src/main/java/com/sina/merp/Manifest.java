/*
 * Holds the custom push permission name as a constant.
 */
package com.sina.merp;

public final class Manifest {
    public static final class permission {
        public static final String SINA_PUSH = "com.sina.merp.permission.SINA_PUSH";
    }
}
