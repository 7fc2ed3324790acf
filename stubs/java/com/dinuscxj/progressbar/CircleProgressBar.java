// Stand-in for the dinuscxj CircleProgressBar: the app only holds one, so it draws the progress ring's track.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setProgressDrawable(null);
        mPaint.setStyle(Paint.Style.STROKE);
        // In this stub the stroke width and colours are fixed and attrs goes only to ProgressBar;
        // the library takes these from its XML attributes.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - mPaint.getStrokeWidth();
        mPaint.setColor(0xFFE0E0E0);
        canvas.drawCircle(cx, cy, r, mPaint);
        if (getMax() > 0 && getProgress() > 0) {
            mPaint.setColor(0xFF2196F3);
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, 360f * getProgress() / getMax(), false, mPaint);
        }
    }
}
