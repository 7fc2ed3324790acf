// Stand-in for recyclerview-v7's LinearLayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * A RecyclerView lays its items out one per row, vertically or horizontally, and scrolls along that axis.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mOrientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /** reverseLayout is taken for the library's signature; items are always laid out from the start. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    /** Adapter position of the first item in view, or NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null ? getPosition(child) : RecyclerView.NO_POSITION;
    }

    /** Adapter position of the last item in view, or NO_POSITION. */
    public int findLastVisibleItemPosition() {
        View child = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        return child != null ? getPosition(child) : RecyclerView.NO_POSITION;
    }

    /** Shows position's row at offset pixels from the start. */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    int getOrientationInternal() {
        return mOrientation;
    }
}
