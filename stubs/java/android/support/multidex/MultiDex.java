// Stand-in for the support library's MultiDex.
package android.support.multidex;

import android.content.Context;

/**
 * The platform (API 21+) and the JVM host load every dex/class path themselves, so install has nothing left to
 * do.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
