package com.sina.merp.view.widget.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items are reordered by dragging. A long press on an item starts the drag and tells
 * the OnMoveListener; the owner then calls getCacheView, which lifts a picture of the item under
 * the finger and hides the item itself. Moving over another cell moves the item there through the
 * adapter's reorderItems. Lifting the finger drops it and reports the final place. A plain tap goes
 * to the adapter's onClickItem, with -1 for a tap beside the items.
 */
public class DragGridView extends GridView {

    /**
     * The adapter of a DragGridView: it moves the data, hides the dragged cell and takes taps.
     */
    public interface DragGridBaseAdapter {
        /**
         * Moves the item at oldPosition to newPosition.
         */
        public void reorderItems(int oldPosition, int newPosition);

        /**
         * Hides the cell at hidePosition; -1 shows every cell.
         */
        public void setHideItem(int hidePosition);

        /**
         * A tap on the cell at position, or -1 beside the cells.
         */
        public void onClickItem(int position);
    }

    /**
     * Told when a dragged item is dropped outside the grid.
     */
    public interface OnDeleteListener {
        public void onDelete(int position);
    }

    public interface OnMoveListener {
        /**
         * A long press picked up the item at position.
         */
        public void startMove(int position);

        /**
         * The drag ended with the item at position.
         */
        public void finishMove(int position);

        /**
         * The drag was cancelled by the system (finishMove follows).
         */
        public void cancleMove();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private final long mLongPressTimeout;

    private OnDeleteListener mOnDeleteListener;
    private OnMoveListener mOnMoveListener;
    /**
     * False keeps the last cell in place: it is not picked up and nothing is dropped on it.
     */
    private boolean mLastClick = true;

    private int mDownX, mDownY;
    private int mMoveX, mMoveY;
    /**
     * Position of the dragged item; follows it as it moves.
     */
    private int mDragPosition = INVALID_POSITION;
    private boolean mMovedBeyondSlop = false;
    private boolean mLongPressed = false;
    private boolean mDragging = false;

    private Bitmap mDragBitmap;
    /**
     * Offset of the touch point inside the dragged cell, so the picture stays under the finger
     * where it was grabbed.
     */
    private int mOffsetX, mOffsetY;

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragPosition == INVALID_POSITION || !canDrag(mDragPosition)) {
                return;
            }
            mLongPressed = true;
            mDragging = true;
            // The grid's own press and scroll handling ends here; the drag takes the touch over.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
            DragGridView.super.onTouchEvent(cancel);
            cancel.recycle();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (mOnMoveListener != null) {
                mOnMoveListener.startMove(mDragPosition);
            } else {
                getCacheView();
            }
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        mOnDeleteListener = listener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        mOnMoveListener = listener;
    }

    public void setLastClick(boolean lastClick) {
        mLastClick = lastClick;
    }

    private boolean canDrag(int position) {
        return mLastClick || position != getCount() - 1;
    }

    private DragGridBaseAdapter getDragAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    /**
     * Takes the picture of the dragged cell and hides the cell. Called by the owner after it has
     * redrawn the picked item, so the picture shows it selected. Does nothing once the drag ended.
     */
    public void getCacheView() {
        if (!mDragging || mDragPosition == INVALID_POSITION) {
            return;
        }
        View child = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (child == null || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        mOffsetX = mDownX - child.getLeft();
        mOffsetY = mDownY - child.getTop();
        DragGridBaseAdapter adapter = getDragAdapter();
        if (adapter != null) {
            adapter.setHideItem(mDragPosition);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a scroll view the height is unbounded and a grid would show one row only, so
        // there it measures to all its rows.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mMoveX = x;
                mMoveY = y;
                mMovedBeyondSlop = false;
                mLongPressed = false;
                mDragging = false;
                mDragPosition = pointToPosition(x, y);
                mHandler.removeCallbacks(mLongPressRunnable);
                if (mDragPosition != INVALID_POSITION) {
                    mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
                }
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    mMoveX = x;
                    mMoveY = y;
                    moveTo(x, y);
                    invalidate();
                    return true;
                }
                if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                    mMovedBeyondSlop = true;
                    mHandler.removeCallbacks(mLongPressRunnable);
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
                mHandler.removeCallbacks(mLongPressRunnable);
                if (mDragging) {
                    boolean outside = x < 0 || y < 0 || x > getWidth() || y > getHeight();
                    int position = mDragPosition;
                    endDrag();
                    if (outside && mOnDeleteListener != null) {
                        mOnDeleteListener.onDelete(position);
                    }
                    if (mOnMoveListener != null) {
                        mOnMoveListener.finishMove(position);
                    }
                    return true;
                }
                boolean handled = super.onTouchEvent(ev);
                if (!mMovedBeyondSlop && !mLongPressed) {
                    DragGridBaseAdapter adapter = getDragAdapter();
                    if (adapter != null) {
                        adapter.onClickItem(pointToPosition(x, y));
                    }
                }
                return handled;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongPressRunnable);
                if (mDragging) {
                    int position = mDragPosition;
                    endDrag();
                    if (mOnMoveListener != null) {
                        mOnMoveListener.cancleMove();
                        mOnMoveListener.finishMove(position);
                    }
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return mDragging || super.onTouchEvent(ev);
        }
    }

    /**
     * Moves the dragged item to the cell under (x, y), if that is another cell that takes drops.
     */
    private void moveTo(int x, int y) {
        int target = pointToPosition(x, y);
        if (target == INVALID_POSITION || target == mDragPosition || !canDrag(target)) {
            return;
        }
        DragGridBaseAdapter adapter = getDragAdapter();
        if (adapter == null) {
            return;
        }
        adapter.reorderItems(mDragPosition, target);
        mDragPosition = target;
        adapter.setHideItem(target);
    }

    private void endDrag() {
        mDragging = false;
        mDragBitmap = null;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        DragGridBaseAdapter adapter = getDragAdapter();
        if (adapter != null) {
            adapter.setHideItem(-1);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mMoveX - mOffsetX, mMoveY - mOffsetY, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mLongPressRunnable);
        super.onDetachedFromWindow();
    }
}
