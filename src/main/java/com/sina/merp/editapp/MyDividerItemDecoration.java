/*
 * Draws a one-line divider between the items of any RecyclerView it is added to. getItemOffsets
 * reserves a gap after each item, and onDraw paints the gap with the line colour. Both choose the
 * gap's side from the layout manager's orientation.
 */
package com.sina.merp.editapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sina.merp.R;

/**
 * A thin line between the items of a list: a vertical line after each item of a horizontal list,
 * a horizontal one under each item of a vertical list.
 */
public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mSize;

    public MyDividerItemDecoration(Context context) {
        mPaint.setColor(context.getResources().getColor(R.color.line));
        // One density-independent pixel, rounded, and never less than one pixel: density 0.75
        // rounds to 1 and density 3.0 gives 3.
        mSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    /**
     * A layout manager that is not a LinearLayoutManager counts as vertical, so its items get a
     * line underneath.
     */
    private boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    /**
     * Every item gets the gap, including the last, so the list ends with a line.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isHorizontal(parent)) {
            outRect.set(0, 0, mSize, 0);
        } else {
            outRect.set(0, 0, 0, mSize);
        }
    }

    /**
     * Runs before the items are drawn and fills only the gaps that getItemOffsets reserved, so the
     * lines never cover item content.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        boolean horizontal = isHorizontal(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (horizontal) {
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + mSize, child.getBottom(), mPaint);
            } else {
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + mSize, mPaint);
            }
        }
    }
}
