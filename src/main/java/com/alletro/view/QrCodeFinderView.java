/*
 * Draws the scan overlay. onSizeChanged() computes a centred square frame and resets the scan
 * line. onDraw() paints a mask around the frame, two bars at each corner and a scan line. The line
 * moves down each draw and wraps to the top, and a redraw of the frame area is scheduled every 16
 * ms, so the line keeps moving while the view is drawn.
 */
package com.alletro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框：框外半透明遮罩，框的四角，框内上下移动的扫描线
 */
public class QrCodeFinderView extends View {

    /**
     * ARGB: 0x60 alpha over black gives a partly transparent dark mask.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int CORNER_COLOR = 0xFF06C1AE;
    /**
     * 16 ms between frames is about 62 redraws per second.
     */
    private static final long ANIMATION_DELAY = 16L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();
    private final float mDensity;
    private int mScanLineTop;

    public QrCodeFinderView(Context context) {
        this(context, null);
    }

    public QrCodeFinderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrCodeFinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 居中的正方形框，边长为宽度的 5/8
        int side = Math.min(w, h) * 5 / 8;
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        mFrame.set(left, top, left + side, top + side);
        mScanLineTop = mFrame.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change the frame is empty; nothing is drawn and no redraw is
        // scheduled.
        if (mFrame.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        mPaint.setColor(MASK_COLOR);
        // Four rectangles cover above, left of, right of and below the frame, leaving its inside
        // unmasked.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        // Converts dp to pixels; at density 3 a corner bar is 66 px long and 6 px thick.
        int length = (int) (22 * mDensity);
        int thick = (int) (2 * mDensity);
        mPaint.setColor(CORNER_COLOR);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + length, mFrame.top + thick, mPaint);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + thick, mFrame.top + length, mPaint);
        canvas.drawRect(mFrame.right - length, mFrame.top, mFrame.right, mFrame.top + thick, mPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.top, mFrame.right, mFrame.top + length, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - thick, mFrame.left + length, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - length, mFrame.left + thick, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - length, mFrame.bottom - thick, mFrame.right, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.bottom - length, mFrame.right, mFrame.bottom, mPaint);

        // 扫描线
        mPaint.setColor(Color.argb(200, Color.red(CORNER_COLOR), Color.green(CORNER_COLOR), Color.blue(CORNER_COLOR)));
        // The line is inset by the corner thickness on both sides and is one thickness tall.
        canvas.drawRect(mFrame.left + thick, mScanLineTop, mFrame.right - thick, mScanLineTop + thick, mPaint);
        mScanLineTop += (int) (3 * mDensity);
        // Wraps before the line reaches the bottom corners. At density 3 it moves 9 px per draw,
        // so a 675 px frame takes about 75 draws, roughly 1.2 s, per sweep.
        if (mScanLineTop >= mFrame.bottom - thick) {
            mScanLineTop = mFrame.top;
        }
        // Only the frame area is invalidated; the mask and corners outside it are unchanged
        // between draws.
        postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
    }
}
