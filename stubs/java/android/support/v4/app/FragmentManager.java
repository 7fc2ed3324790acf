// Stand-in for the support library's FragmentManager: hands on to the activity's platform FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager mPlatform;

    public FragmentManager(android.app.FragmentManager platform) {
        mPlatform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mPlatform.beginTransaction());
    }
}
