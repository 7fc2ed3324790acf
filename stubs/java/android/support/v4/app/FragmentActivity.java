// Stand-in for the support library's FragmentActivity: Glide checks activities against it; none of the app's is one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
