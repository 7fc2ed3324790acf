// Stand-in for the RoundCornerProgressBar library.
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar with rounded corners filled to progress/max.
 */
public class RoundCornerProgressBar extends View {
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mMax = 100f;
    private float mProgress;

    public RoundCornerProgressBar(Context context) {
        this(context, null);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub the colours are fixed and attrs goes only to View; the library reads its
        // progress and background colours from its XML attributes.
        mBackPaint.setColor(0xFF757575);
        mProgressPaint.setColor(0xFF547DF8);
    }

    public void setMax(float max) {
        if (max >= 0) {
            mMax = max;
        }
        if (mProgress > mMax) {
            mProgress = mMax;
        }
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, radius, radius, mBackPaint);
        if (mMax > 0 && mProgress > 0) {
            mRect.right = getWidth() * (mProgress / mMax);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
