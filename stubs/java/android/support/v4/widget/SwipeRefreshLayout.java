// Stand-in for the support library's SwipeRefreshLayout.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pulling its content down past a threshold calls the OnRefreshListener, and a spinning arc in the colour scheme
 * shows while it is refreshing.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = .5f;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private int[] mColors = {Color.BLACK};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private final int mTouchSlop;
    private final float mTriggerDistance;
    private final float mSpinnerSize;
    private float mInitialDownY;
    private boolean mBeingDragged;
    private float mPull;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * density;
        mSpinnerSize = 40 * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) {
            mColors = colors;
        }
        invalidate();
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (!refreshing) {
            // The arc vanishes at once here, where the library animates its spinner away.
            mPull = 0;
        }
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    /**
     * No nested scrolling is handled here, unlike the library, which also pulls in response to a
     * nested-scrolling child's overscroll at the top.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer's Y is read, where the library follows the active pointer
                // id through multi-touch.
                mInitialDownY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mInitialDownY > mTouchSlop) {
                    mBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This stub keeps handling the gesture when the child can still scroll up, unlike the
        // library's onTouchEvent, which returns false then.
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mPull = Math.max(0, (ev.getY() - mInitialDownY) * DRAG_RATE);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean trigger = mPull >= mTriggerDistance;
                mPull = 0;
                mBeingDragged = false;
                if (trigger) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    // A short pull drops back at once, where the library animates the spinner back
                    // to its start.
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPull = 0;
                mBeingDragged = false;
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mRefreshing && mPull <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float top = mRefreshing ? mTriggerDistance / 2 : Math.min(mPull, mTriggerDistance) - mSpinnerSize;
        float r = mSpinnerSize / 2 - mPaint.getStrokeWidth();
        mArc.set(cx - r, top + mSpinnerSize / 2 - r, cx + r, top + mSpinnerSize / 2 + r);
        long now = SystemClock.uptimeMillis();
        float start;
        float sweep;
        if (mRefreshing) {
            start = (now % 1000) * 360f / 1000f;
            sweep = 270f;
            mPaint.setColor(mColors[(int) ((now / 1000) % mColors.length)]);
        } else {
            start = -90f;
            sweep = 300f * Math.min(1f, mPull / mTriggerDistance);
            mPaint.setColor(mColors[0]);
        }
        canvas.drawArc(mArc, start, sweep, false, mPaint);
        if (mRefreshing) {
            postInvalidateOnAnimation();
        }
    }
}
