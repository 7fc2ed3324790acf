// Stand-in for the support library's Fragment: Glide's request overloads name it; the app itself uses platform fragments.
package android.support.v4.app;

public class Fragment {
}
