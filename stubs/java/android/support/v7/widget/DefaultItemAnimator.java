// Stand-in for recyclerview-v7's DefaultItemAnimator.
package android.support.v7.widget;

/**
 * This RecyclerView stand-in changes items without animation, so the default animator carries no state.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
