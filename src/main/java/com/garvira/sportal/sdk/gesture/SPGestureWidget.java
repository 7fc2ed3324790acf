/*
 * Draws a centered 3x3 grid of rings and records which ones the finger passes over, each at most
 * once. Touch handling and clearWithState share mPath, mState and mLocked. Lifting the finger
 * locks the widget and hands the code to the callback, and input is ignored until clearWithState's
 * delayed task clears the path and unlocks it.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势点阵。手指抬起时把依次经过的点（编号 1~9）组成的字符串交给 GPCallback；
 * clearWithState 以给定状态显示已连的点 ms 毫秒后清空并执行回调。
 */
public class SPGestureWidget extends View {

    public interface GPCallback {
        void OnGestureCode(String password, SPGestureWidget widget);
    }

    private static final int COLOR_NORMAL = 0xFFB0B0B0;
    private static final int COLOR_SELECTED = 0xFF13A0D6;
    private static final int COLOR_WRONG = 0xFFFF4040;
    private static final int COLOR_RIGHT = 0xFF2DB84D;

    private final GPCallback mCallback;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> mPath = new ArrayList<>();
    private int mState = SPGestureControl.POINT_STATE_SELECTED;
    private boolean mLocked = false;
    private float mTouchX, mTouchY;

    public SPGestureWidget(Context context, GPCallback callback) {
        super(context);
        mCallback = callback;
        mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setParentViewGroup(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The side of one square cell, fitted to the shorter side of the view.
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float cx(int i) {
        // Example: a 900x600 view has 200-pixel cells and a 150-pixel left margin, so point 4 sits
        // at (450, 300).
        return (getWidth() - cell() * 3) / 2 + cell() * (i % 3) + cell() / 2;
    }

    private float cy(int i) {
        return (getHeight() - cell() * 3) / 2 + cell() * (i / 3) + cell() / 2;
    }

    private int hit(float x, float y) {
        // The hit radius is a third of a cell, larger than the drawn ring at a quarter, so touches
        // slightly outside a ring still count: with 200-pixel cells that is 66.7 against 50.
        float r = cell() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - cx(i), dy = y - cy(i);
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    private int stateColor() {
        if (mState == SPGestureControl.POINT_STATE_WRONG) return COLOR_WRONG;
        // This is checked after the wrong state; a literal 3 selects the success color, and
        // anything else gives the selected color.
        if (mState == 3) return COLOR_RIGHT;
        return COLOR_SELECTED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = cell() / 4;
        for (int i = 0; i < 9; i++) {
            boolean on = mPath.contains(i);
            mPaint.setColor(on ? stateColor() : COLOR_NORMAL);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx(i), cy(i), r, mPaint);
            if (on) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx(i), cy(i), r / 3, mPaint);
            }
        }
        mPaint.setColor(stateColor());
        for (int k = 1; k < mPath.size(); k++) {
            canvas.drawLine(cx(mPath.get(k - 1)), cy(mPath.get(k - 1)), cx(mPath.get(k)), cy(mPath.get(k)), mPaint);
        }
        // The open segment to the finger is drawn only while tracing; once locked, the path ends
        // at its last point.
        if (!mLocked && !mPath.isEmpty()) {
            int last = mPath.get(mPath.size() - 1);
            canvas.drawLine(cx(last), cy(last), mTouchX, mTouchY, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLocked) return true;
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the earlier path and falls through so that the first point
                // is hit-tested too.
                mPath.clear();
                mState = SPGestureControl.POINT_STATE_SELECTED;
                // fall through
            case MotionEvent.ACTION_MOVE: {
                int i = hit(mTouchX, mTouchY);
                // Points already used are skipped, so passing over point 5 twice records it once.
                if (i >= 0 && !mPath.contains(i)) mPath.add(i);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that crossed no point sends nothing and leaves the widget unlocked.
                if (!mPath.isEmpty()) {
                    mLocked = true;
                    StringBuilder sb = new StringBuilder();
                    // Indices 0 to 8 become digits 1 to 9, so the path 0, 4, 8 gives "159".
                    for (int i : mPath) sb.append(i + 1);
                    mCallback.OnGestureCode(sb.toString(), this);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * @param state 2 错误，3 正确，其他为选中
     */
    public void clearWithState(int state, long ms, final Runnable after) {
        mState = state;
        // Locks input so the result color stays visible for ms milliseconds before clearing.
        mLocked = true;
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mPath.clear();
                mState = SPGestureControl.POINT_STATE_SELECTED;
                mLocked = false;
                invalidate();
                // after runs on the UI thread once the grid has been cleared and unlocked.
                if (after != null) after.run();
            }
        }, ms);
    }
}
